// Stand-in for the Facebook SDK's CallbackManager (obfuscated name k) and its Factory (a_2).
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface k {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class a_2 {
        /** create */
        public static k a() {
            return new CallbackManagerImpl();
        }
    }
}
