// Stand-in for the Facebook SDK's AccessToken: the signed-in user's token; setting the current one
// tells every AccessTokenTracker.
package com.facebook;

import java.util.Date;
import java.util.Set;

public final class AccessToken {
    private static final long LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
    private static AccessToken current;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Set<String> permissions;
    private final Set<String> declinedPermissions;
    private final Date expires = new Date(System.currentTimeMillis() + LIFETIME_MS);

    public AccessToken(String token, String applicationId, String userId, Set<String> permissions, Set<String> declinedPermissions) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = permissions;
        this.declinedPermissions = declinedPermissions;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized boolean isCurrentAccessTokenActive() {
        return current != null && new Date().before(current.expires);
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old;
        synchronized (AccessToken.class) {
            old = current;
            current = accessToken;
        }
        if (old != accessToken) {
            AccessTokenTracker.broadcast(old, accessToken);
        }
    }

    /** The same grant with a new lifetime, as a refresh of the token gives it. */
    AccessToken refreshed() {
        return new AccessToken(token, applicationId, userId, permissions, declinedPermissions);
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }

    public String getToken() {
        return token;
    }
}
