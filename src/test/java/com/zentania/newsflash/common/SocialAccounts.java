package com.zentania.newsflash.common;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.zentania.stubs.server.HostsServer;

import java.util.Arrays;

/**
 * Sign-in for the social tests, through the services' own calls (sign-in itself is not rebuilt):
 * the replacement server's Facebook user and Twitter account. Both stay set from test to test, as
 * accounts outlive a process, so each test sets both before the app reads them.
 */
final class SocialAccounts {

    private SocialAccounts() {
    }

    static void signIn(boolean facebook, boolean twitter) {
        HostsServer.start();
        AccessToken.setCurrentAccessToken(facebook ? new AccessToken("fb-token", FacebookSdk.getApplicationId(), "5001",
                Arrays.asList("public_profile", "user_likes"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                null, null, null) : null);
        SessionManager<TwitterSession> sessions = TwitterCore.getInstance().getSessionManager();
        if (twitter) {
            sessions.setActiveSession(new TwitterSession("tw-token", 2003, "noamiz"));
        } else {
            sessions.clearActiveSession();
        }
    }
}
