// Stand-in for the Facebook SDK's LoginManager: starts the login screen for a result; an accepted
// log-in becomes the current access token (the asked permissions, less those the screen's result
// lists as declined) and profile.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {
    /** Request extra: the asked permissions. */
    public static final String EXTRA_PERMISSIONS = "permissions";
    /** Result extra: the asked permissions the user declined. */
    public static final String EXTRA_DECLINED_PERMISSIONS = "declined_permissions";

    private static LoginManager instance;

    private final SecureRandom random = new SecureRandom();
    private Collection<String> pendingPermissions = Collections.emptySet();

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        pendingPermissions = permissions;
        CallbackManagerImpl.startScreen(activity,
                new Intent().putExtra(EXTRA_PERMISSIONS, permissions.toArray(new String[0])),
                CallbackManagerImpl.REQUEST_CODE_LOGIN);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.REQUEST_CODE_LOGIN,
                (resultCode, data) -> CallbackManagerImpl.deliver(resultCode, data, callback, () -> logIn(data)));
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        ((CallbackManagerImpl) callbackManager).unregisterCallback(CallbackManagerImpl.REQUEST_CODE_LOGIN);
    }

    private LoginResult logIn(Intent data) {
        String[] declinedByUser = data == null ? null : data.getStringArrayExtra(EXTRA_DECLINED_PERMISSIONS);
        Set<String> declined = new HashSet<>(declinedByUser == null ? Collections.<String>emptyList() : Arrays.asList(declinedByUser));
        declined.retainAll(pendingPermissions);
        Set<String> granted = new HashSet<>(pendingPermissions);
        granted.removeAll(declined);
        String userId = Long.toString(1000000000L + random.nextInt(Integer.MAX_VALUE));
        AccessToken accessToken = new AccessToken(UUID.randomUUID().toString(), FacebookSdk.getApplicationId(), userId, granted, declined);
        AccessToken.setCurrentAccessToken(accessToken);
        Profile.setCurrentProfile(new Profile(userId));
        return new LoginResult(accessToken);
    }
}
