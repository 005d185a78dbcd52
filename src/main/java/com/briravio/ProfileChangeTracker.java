/*
 * Forwards every Facebook profile change to the activity held by the FacebookHelper, without
 * passing the old or new profile.
 */
package com.briravio;

import com.facebook.Profile;
import com.facebook.ProfileTracker;

class ProfileChangeTracker extends ProfileTracker {

    final FacebookHelper facebookHelper;

    ProfileChangeTracker(FacebookHelper _facebookHelper)
    {
        facebookHelper = _facebookHelper;
    }

    @Override
    protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile)
    {
        facebookHelper.activity.dispatchFacebookProfileChanged();
    }
}
