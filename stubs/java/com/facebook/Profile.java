// Stand-in for the Facebook SDK's Profile: the signed-in user's profile; setting the current one
// tells every ProfileTracker.
package com.facebook;

public final class Profile {
    private static Profile current;

    final String id;

    public Profile(String id) {
        this.id = id;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old;
        synchronized (Profile.class) {
            old = current;
            current = profile;
        }
        if (old != profile) {
            ProfileTracker.broadcast(old, profile);
        }
    }
}
