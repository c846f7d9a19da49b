/*
 * Stand-in (Facebook SDK): the token a successful sign-in returns, under ACCESS_TOKEN_KEY in its result.
 */
package com.facebook;

public final class AccessToken {

    public static final String ACCESS_TOKEN_KEY = "access_token";

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
