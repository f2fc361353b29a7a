package com.zentania.newsflash.common.twitter;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.models.User;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Retrofit interface for the Twitter REST endpoints the SDK's stock services lack. Each method is
 * asynchronous and reports through its Callback, never through a return value.
 */
public interface CustomTweeterService {

    @GET("/1.1/users/search.json")
    void searchUsers(
            @Query("include_entities") boolean includeEntities,
            @Query("q") String query,
            Callback<List<User>> cb);

    /**
     * Takes either user_id or screen_name. user_id may hold a comma-separated list, as built in
     * getFollowedUsers, e.g. "12,34,56".
     */
    @GET("/1.1/users/lookup.json")
    void getUsers(
            @Query("include_entities") boolean includeEntities,
            @Query("user_id") String userId,
            @Query("screen_name") String screenName,
            Callback<List<User>> cb);

    /**
     * Has no user parameter, so the ids returned are for whoever owns the session the client was
     * built with.
     */
    @GET("/1.1/friends/ids.json")
    void getFriendIds(
            @Query("count") Integer count,
            Callback<FriendsResult> cb);

    /**
     * @param userId          The ID of the user for whom to return results.
     * @param screenName      The screen name of the user for whom to return results.
     * @param count           The number of tweets to try and retrieve.
     * @param sinceId         Returns results with an ID greater than (that is, more recent than) the specified ID.
     * @param maxId           Returns results with an ID less than (that is, older than) or equal to the specified ID.
     * @param trimUser        When set to true, each tweet returned in a timeline will include a user object including only the status authors numerical ID. Omit this parameter to receive the complete user object.
     * @param excludeReplies  This parameter will prevent replies from appearing in the returned timeline.
     * @param contributorDetails This parameter enhances the contributors element of the status response to include the screen_name of the contributor. By default only the user_id of the contributor is included.
     * @param includeRetweets    When set to true, retweets will be included in the timeline.
     * @param cb              The callback for handling a successful response or a failure
     */
    @GET("/1.1/statuses/user_timeline.json?tweet_mode=extended")
    void userTimeline(
            @Query("user_id") Long userId,
            @Query("screen_name") String screenName,
            @Query("count") Integer count,
            @Query("since_id") Long sinceId,
            @Query("max_id") Long maxId,
            @Query("trim_user") Boolean trimUser,
            @Query("exclude_replies") Boolean excludeReplies,
            @Query("contributor_details") Boolean contributorDetails,
            @Query("include_rts") Boolean includeRetweets,
            Callback<List<ExtendedTweet>> cb);
}
