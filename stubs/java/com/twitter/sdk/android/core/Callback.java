// Stand-in for Twitter Kit's callback (Twitter Kit is not served by a registry): answers one API call
// or sign-in with success(Result) or failure(TwitterException), on the main thread.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
