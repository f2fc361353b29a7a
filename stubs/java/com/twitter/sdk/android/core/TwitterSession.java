// Stand-in for Twitter Kit's user session: the signed-in account and the token its requests carry.
// Sign-in is a Twitter service that is not rebuilt (see identity.TwitterAuthClient), so a session
// exists only when a caller makes one and sets it active on the SessionManager.
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final String authToken;
    private final long userId;
    private final String userName;

    public TwitterSession(String authToken, long userId, String userName) {
        this.authToken = authToken;
        this.userId = userId;
        this.userName = userName;
    }

    public String getAuthToken() {
        return authToken;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
