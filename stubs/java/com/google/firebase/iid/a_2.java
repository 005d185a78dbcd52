// Stand-in for Firebase Instance ID's InstanceIdResult (obfuscated name a_2).
package com.google.firebase.iid;

public interface a_2 {
    /** getToken */
    String a();
}
