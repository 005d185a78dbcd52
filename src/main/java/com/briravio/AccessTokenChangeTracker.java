/*
 * Forwards every Facebook access-token change to the activity held by the FacebookHelper, without
 * passing the old or new token along.
 */
package com.briravio;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;

class AccessTokenChangeTracker extends AccessTokenTracker {

    final FacebookHelper facebookHelper;

    AccessTokenChangeTracker(FacebookHelper _facebookHelper)
    {
        facebookHelper = _facebookHelper;
    }

    @Override
    protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken)
    {
        facebookHelper.activity.dispatchFacebookAccessTokenChanged();
    }
}
