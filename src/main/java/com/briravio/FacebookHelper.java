/*
 * Wraps the Facebook SDK for MainActivity. start() initializes the SDK and creates the
 * CallbackManager, the token and profile trackers, the login callback and the share dialog. The
 * other methods read token state or launch login, logout, sharing and Graph requests.
 * showShareDialog and handleActivityResult do nothing until start() has filled the fields they
 * check. Token getters return empty strings or arrays, not null, when there is no active token.
 */
package com.briravio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;

public class FacebookHelper {
    final MainActivity activity;
    private CallbackManager callbackManager = null;
    private AccessTokenTracker accessTokenTracker = null;
    private ProfileTracker profileTracker = null;
    private ShareDialog shareDialog = null;

    public FacebookHelper(MainActivity activity)
    {
        this.activity = activity;
    }

    public void bumpAccessToken() {
        Log.d("FacebookHelper", "bumpAccessToken");

        // Builds a request for the current user's id and name; the response goes to
        // GraphRequestCallback, which receives this helper.
        GraphRequest request = GraphRequest
                .newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequestCallback(this));

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id, name");
        request.setParameters(parameters);

        // Runs asynchronously, so this method returns before any response arrives.
        request.executeAsync();
    }

    public void showShareDialog(String link) {
        Log.d("FacebookHelper", "showShareDialog: " + link);
        // shareDialog is set only in start(), so calls made before start() are logged and dropped.
        if (shareDialog == null) {
            Log.e("FacebookHelper", "showShareDialog: not initialized");
            return;
        }
        if (!ShareDialog.canShow(ShareLinkContent.class)) {
            Log.d("FacebookHelper", "showShareDialog: can't show");
            return;
        }

        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
        builder.setContentUrl(Uri.parse(link));
        ShareLinkContent shareLinkContent = builder.build();

        ShareDialog.show(activity, shareLinkContent);
    }

    public void logIn(String[] permissions) {
        Log.d("FacebookHelper", "logIn");
        if (permissions == null) {
            Log.e("FacebookHelper", "logIn: permissions are null -> ignore");
            return;
        }
        // The outcome arrives through the FacebookLoginCallback registered in start(), once
        // handleActivityResult passes the activity result to callbackManager.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(permissions));
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Before start() there is no callbackManager, so the result is reported as not handled.
        if (callbackManager == null) {
            return false;
        }
        return callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public String getUserId()
    {
        // A missing or expired token yields an empty string instead of null.
        if (!AccessToken.isCurrentAccessTokenActive()) {
            return "";
        }
        return AccessToken.getCurrentAccessToken().getUserId();
    }

    public String getAccessToken()
    {
        // Returns an empty string, not null, when there is no current token.
        if (!AccessToken.isCurrentAccessTokenActive()) {
            return "";
        }
        return AccessToken.getCurrentAccessToken().getToken();
    }

    public String getApplicationId()
    {
        final String applicationId = FacebookSdk.getApplicationId();
        return applicationId != null ? applicationId : "";
    }

    public String getSdkVersion()
    {
        return FacebookSdk.getSdkVersion();
    }

    public String[] getPermissions()
    {
        // Copies the token's permission set into an array; with no active token the result is an
        // empty array.
        if (!AccessToken.isCurrentAccessTokenActive()) {
            return new String[0];
        }
        return AccessToken.getCurrentAccessToken().getPermissions().toArray(new String[0]);
    }

    public String[] getDeclinedPermissions()
    {
        if (!AccessToken.isCurrentAccessTokenActive()) {
            return new String[0];
        }
        return AccessToken.getCurrentAccessToken().getDeclinedPermissions().toArray(new String[0]);
    }

    public void logOut() {
        Log.d("FacebookHelper", "logOut");
        LoginManager.getInstance().logOut();
    }

    public void stopTracking() {
        if (callbackManager == null) {
            return;
        }
        // Only the login callback is unregistered; the trackers created in start() keep their
        // references.
        LoginManager.getInstance().unregisterCallback(callbackManager);
    }

    public void start()
    {
        Log.d("FacebookHelper", "start");

        // The SDK flags are set and the SDK fully initialized before the trackers, callbacks and
        // dialog that depend on it are created.
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.fullyInitialize();
        FacebookSdk.setAutoLogAppEventsEnabled(true);
        FacebookSdk.setAdvertiserIDCollectionEnabled(true);

        callbackManager = CallbackManager.Factory.create();

        accessTokenTracker = new AccessTokenChangeTracker(this);

        profileTracker = new ProfileChangeTracker(this);

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookLoginCallback(this));

        shareDialog = new ShareDialog(activity);
        // Share results use the same callbackManager as login, so a single handleActivityResult
        // path serves both.
        shareDialog.registerCallback(callbackManager, new FacebookShareCallback(this));
    }
}
