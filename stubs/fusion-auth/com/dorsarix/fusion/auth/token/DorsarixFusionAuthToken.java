/*
 * Stand-in for the one-tap login SDK's auth token holder (com.dorsarix.fusion.auth, not served
 * by any registry). It carries the auth token that the app's server issued
 * (users/aliyun/auth-token) into DorsarixFusionBusiness.initWithToken.
 */
package com.dorsarix.fusion.auth.token;

public class DorsarixFusionAuthToken {

    private String authToken;

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
}
