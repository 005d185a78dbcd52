// Stand-in for the Facebook SDK's LoginResult: the access token a log-in gave.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }
}
