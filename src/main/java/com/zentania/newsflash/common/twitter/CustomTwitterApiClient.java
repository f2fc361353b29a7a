/*
 * Twitter API client bound to one session, exposing the extra CustomTweeterService endpoints
 * through the client's Retrofit service factory.
 */
package com.zentania.newsflash.common.twitter;

import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterSession;

class CustomTwitterApiClient extends TwitterApiClient {

    CustomTwitterApiClient(TwitterSession session) {
        super(session);
    }

    CustomTweeterService getCustomService() {
        return getService(CustomTweeterService.class);
    }
}
