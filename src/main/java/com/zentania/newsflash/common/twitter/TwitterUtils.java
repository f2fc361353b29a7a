/*
 * Wraps the Twitter Kit session and a custom Retrofit service to log users in, look up accounts
 * and turn timeline tweets into TwitterArticle objects for the article feed. A lazily created
 * singleton holds the session, which login replaces and each request reads through a fresh
 * CustomTwitterApiClient; the search and followed-user calls throw unless isLoggedIn is true. Each
 * request reports through an OnActionListener, which gets an empty list when a request fails.
 * extractTweet maps one tweet, recursing into a quoted tweet, and BatchRequest runs getTweets per
 * provider while storing the newest tweet id so the next fetch asks only for newer tweets.
 * Authorization started by login completes only after the host activity forwards its result to
 * onActivityResult.
 */
package com.zentania.newsflash.common.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.UrlQuerySanitizer;
import android.text.Html;
import android.text.TextUtils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.zentania.celebs.R;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.BatchArticlesRequest;
import com.zentania.newsflash.common.Common;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.TaskRunner;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.asynctasks.OnActionListener;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.datasets.TwitterArticle;
import com.zentania.newsflash.common.datasets.TwitterSearchResult;
import com.zentania.newsflash.common.dialogs.SocialConnectDialog;
import com.zentania.newsflash.common.dialogs.SocialConnectFailedDialog;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.models.MediaEntity;
import com.twitter.sdk.android.core.models.UrlEntity;
import com.twitter.sdk.android.core.models.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TwitterUtils {

    /**
     * Guards the lazy creation in getInstance so concurrent first calls build only one instance.
     */
    private static final Object lock = new Object();
    private static TwitterUtils instance;
    /**
     * Kept from the authorize call in login until onActivityResult forwards the activity result to
     * it and then clears it.
     */
    TwitterAuthClient authClient;
    /**
     * Matches the created_at layout of weekday, month name, day, time, zone offset and year;
     * Locale.ENGLISH keeps the month and day names parsing on devices set to other languages. One
     * instance is shared by every extractTweet call.
     */
    SimpleDateFormat dateFormat;
    /**
     * Null until an active session is found at construction or login succeeds; every request
     * method builds its client from this value.
     */
    private TwitterSession session;

    private TwitterUtils() {

        // When Twitter is unsupported the session stays null, so isLoggedIn reports false.
        if (Common.isTwitterSupported()) {
            session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        }
        dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
    }

    public static TwitterUtils getInstance() {

        // The first call reads the active session once; later calls reuse that instance, so
        // afterwards the session field changes only through login.
        synchronized (lock) {

            if (instance == null)
                instance = new TwitterUtils();
        }
        return instance;
    }

    /**
     * Queues three tasks: a prompt dialog, the login itself and a failure dialog that offers retry
     * or cancel; when already logged in none of them run and success is reported at once.
     */
    public void showLoginDialog(final Activity activity, final String message, final OnLoginListener loginListener) {

        if (!Common.isTwitterSupported() && loginListener != null)
            loginListener.onFailure();

        if (!isLoggedIn()) {

            TaskRunner taskRunner = new TaskRunner();
            taskRunner.addTask(new TaskRunner.Task() {
                @Override
                public void run() {

                    // Confirming the prompt calls onFinish to end this task.
                    SocialConnectDialog dlg = new SocialConnectDialog(activity, message, 3);
                    dlg.setOnSelectionListener(new SocialConnectDialog.ActionSelection() {
                        @Override
                        public void onConfirm() {
                            onFinish();
                        }
                    });
                    dlg.showDlg();
                }
            });
            taskRunner.addTask(new TaskRunner.Task() {
                @Override
                public void run() {

                    // The login task stores itself under "p4" so the failure dialog's retry can
                    // pass it to onFinish.
                    putData("p4", getTask());

                    login(activity, new OnLoginListener() {
                        @Override
                        public void onSuccess() {
                            // "p1" is set to true on success and false on failure.
                            putData("p1", true);

                            if (loginListener != null)
                                loginListener.onSuccess();

                            onFinish();
                        }

                        @Override
                        public void onFailure() {
                            putData("p1", false);

                            // The text stored under "p2" is the message the failure dialog shows.
                            putData("p2", activity.getString(R.string.twitter_connect_error));
                            onFinish();
                        }
                    });
                }
            });
            taskRunner.addTask(new TaskRunner.Task() {
                @Override
                public void run() {

                    // "p1" defaults to success, so no error dialog is shown when it was never set.
                    boolean error = !(boolean) getData("p1", true);

                    if (error) {

                        // "p3" is never stored in this method, so its default of true is what the
                        // dialog receives.
                        SocialConnectFailedDialog dlg = new SocialConnectFailedDialog(activity, (String) getData("p2", ""), (boolean) getData("p3", true));
                        dlg.setOnSelectionListener(new SocialConnectFailedDialog.ActionSelection() {
                            @Override
                            public void onRetry() {

                                onFinish((TaskRunner.Task) getData("p4"));
                            }

                            @Override
                            public void onCancel() {

                                // Cancel ends the run and reports failure to the caller; success
                                // was already reported from the login task.
                                onFinish();

                                if (loginListener != null)
                                    loginListener.onFailure();
                            }
                        });
                        dlg.showDlg();
                    }
                }
            });
            taskRunner.run();
        } else if (loginListener != null) {
            loginListener.onSuccess();
        }
    }

    /**
     * Throws RuntimeException when not logged in; otherwise queries user search without entities
     * and always hands the listener a list, empty when the request fails or finds nobody.
     */
    public void searchUsers(final String query, final OnActionListener<List<TwitterSearchResult>> listener) {

        if (!isLoggedIn()) {
            throw new RuntimeException("Not logged in to twitter");
        }

        CustomTwitterApiClient client = new CustomTwitterApiClient(session);
        client.getCustomService().searchUsers(false, query, new Callback<List<User>>() {
            @Override
            public void success(Result<List<User>> result) {

                // Only logs; the data is still parsed below even when the HTTP response was not
                // successful.
                handleResponseError(result);
                List<TwitterSearchResult> users = new ArrayList<>();
                if (result != null && result.data != null && !result.data.isEmpty()) {
                    users = parseUsersList(result.data);
                }

                listener.onComplete(users);
            }

            @Override
            public void failure(TwitterException ex) {
                logDebug("Failed searching users: " + query);

                ExceptionHandler.logException(ex, "RequestType", "searchUsers");
                listener.onComplete(new ArrayList<TwitterSearchResult>());
            }
        });
    }

    public void getUserByScreenName(final String screenName, final OnActionListener<List<TwitterSearchResult>> listener) {

        if (!isLoggedIn())
            throw new RuntimeException("Not logged in to twitter");

        CustomTwitterApiClient client = new CustomTwitterApiClient(session);
        // user_id is null, so Retrofit leaves that parameter out and the lookup goes by
        // screen_name alone.
        client.getCustomService().getUsers(false, null, screenName, new Callback<List<User>>() {
            @Override
            public void success(Result<List<User>> result) {

                handleResponseError(result, false);
                List<TwitterSearchResult> users = new ArrayList<>();
                if (result != null && result.data != null && !result.data.isEmpty()) {
                    users = parseUsersList(result.data);
                }

                listener.onComplete(users);
            }

            @Override
            public void failure(TwitterException ex) {
                logDebug("Failed get user with screen name " + screenName);

                ExceptionHandler.logException(ex, "RequestType", "searchUsers");
                listener.onComplete(new ArrayList<TwitterSearchResult>());
            }
        });
    }

    /**
     * Requests up to 50 friend ids.
     */
    public void getFollowedUsers(final OnActionListener<List<TwitterSearchResult>> listener) {

        getFollowedUsers(listener, 50);
    }

    /**
     * Chains two requests: the friend id list first, then a user lookup for those ids; a failure
     * at either step ends with an empty list for the listener.
     */
    public void getFollowedUsers(final OnActionListener<List<TwitterSearchResult>> listener, int count) {

        if (!isLoggedIn()) {
            throw new RuntimeException("Not logged in to twitter");
        }

        final CustomTwitterApiClient client = new CustomTwitterApiClient(session);
        client.getCustomService().getFriendIds(count, new Callback<FriendsResult>() {
            @Override
            public void success(Result<FriendsResult> result) {

                handleResponseError(result);
                if (result != null && result.data != null && result.data.friendIds.length > 0) {

                    // Joins the ids with commas, e.g. ids 12, 34 and 56 become "12,34,56" for the
                    // lookup's user_id parameter.
                    boolean isFirst = true;
                    StringBuilder builder = new StringBuilder();
                    for (long l : result.data.friendIds) {
                        if (isFirst) {
                            isFirst = false;
                        } else {
                            builder.append(",");
                        }
                        builder.append(l);
                    }
                    // screen_name is null here, so the lookup goes by the joined ids only.
                    client.getCustomService().getUsers(false, builder.toString(), null, new Callback<List<User>>() {
                        @Override
                        public void success(Result<List<User>> result) {

                            handleResponseError(result);
                            List<TwitterSearchResult> users = new ArrayList<>();
                            if (result != null && result.data != null && !result.data.isEmpty()) {
                                users = parseUsersList(result.data);
                            }
                            listener.onComplete(users);
                        }

                        @Override
                        public void failure(TwitterException ex) {
                            logDebug("Failed getting users");

                            ExceptionHandler.logException(ex, "RequestType", "getUsers");
                            listener.onComplete(new ArrayList<TwitterSearchResult>());
                        }
                    });
                } else {
                    // No ids or no data ends here with an empty list and no second request.
                    listener.onComplete(new ArrayList<TwitterSearchResult>());
                }
            }

            @Override
            public void failure(TwitterException ex) {

                logDebug("Failed getting friends ids");
                ExceptionHandler.logException(ex, "RequestType", "GetFriendsIds");
                listener.onComplete(new ArrayList<TwitterSearchResult>());
            }
        });
    }

    private List<TwitterSearchResult> parseUsersList(List<User> users) {

        ArrayList<TwitterSearchResult> result = new ArrayList<>();
        for (User user : users) {

            TwitterSearchResult twitterUser = new TwitterSearchResult();
            twitterUser.link = user.idStr;
            twitterUser.title = user.name;
            if (!TextUtils.isEmpty(user.profileImageUrl))
                twitterUser.image = user.profileImageUrlHttps.replace("_normal", "_bigger");
            twitterUser.verified = user.verified;
            twitterUser.handle = user.screenName;
            twitterUser.description = "@" + user.screenName;
            result.add(twitterUser);
        }
        return result;
    }

    /**
     * The provider's rssUrl is passed on as the numeric Twitter user id.
     */
    public void getTweets(final ProviderData p, final String sinceId, final OnActionListener<List<TwitterArticle>> listener, int count) {
        getTweets(p.rssUrl, p.getProviderName(), sinceId, listener, count);
    }

    /**
     * Does not check isLoggedIn and uses the session as it is; Long.valueOf(userId) below throws
     * NumberFormatException before any request when the id is not numeric.
     */
    public void getTweets(final String userId, final String providerName, final String sinceId, final OnActionListener<List<TwitterArticle>> listener, int count) {

        logDebug("Fetching tweets for " + userId + ": " + providerName + " | since " + sinceId);

        CustomTwitterApiClient client = new CustomTwitterApiClient(session);

        // A zero or negative count falls back to 50, e.g. count -1 requests 50 tweets.
        if (count <= 0)
            count = 50;

        // sinceId "12345" sends since_id=12345; a null or unparseable value stays 0, becomes null
        // below and leaves since_id out, so the latest tweets come back with no lower bound.
        long sinceIdLong = 0;
        if (sinceId != null) {
            try {
                sinceIdLong = Long.valueOf(sinceId);
            } catch (Exception ex) {
                ExceptionHandler.logException(ex);
            }
        }

        // In order: no screen name, no max_id, trim_user false so extractTweet gets full user
        // objects, then exclude_replies, contributor_details and include_rts all true.
        client.getCustomService().userTimeline(Long.valueOf(userId), null, count, sinceIdLong > 0 ? sinceIdLong : null, null, false, true, true, true, new Callback<List<ExtendedTweet>>() {
            @Override
            public void success(Result<List<ExtendedTweet>> result) {

                logDebug("Got tweets for " + userId + ": " + providerName);

                handleResponseError(result);
                // A parse failure in any tweet is caught here, and the listener then gets an empty
                // list, as on a failed request.
                try {

                    ArrayList<TwitterArticle> posts = new ArrayList<>();
                    if (result != null && result.data != null && !result.data.isEmpty()) {

                        // Posts keep the timeline's order, newest first, which BatchRequest relies
                        // on when storing the latest id.
                        for (ExtendedTweet tweet : result.data) {
                            TwitterArticle post = extractTweet(tweet, userId);
                            posts.add(post);
                        }
                    }

                    listener.onComplete(posts);

                } catch (Exception ex) {
                    logError("error getting posts for " + userId + ": " + providerName);
                    ExceptionHandler.logException(ex);
                    listener.onComplete(new ArrayList<TwitterArticle>());
                }
            }

            @Override
            public void failure(TwitterException ex) {

                logDebug("Failed getting user posts");
                // Empty messages and the two connection messages go only to the local error log;
                // other failures are reported with a request type tag.
                if (TextUtils.isEmpty(ex.getMessage()) || ex.getMessage().contains("No address associated with hostname") || ex.getMessage().contains("failed to connect to api.twitter.com"))
                    logError(ex);
                else
                    ExceptionHandler.logException(ex, "Request_Type", "getPosts");

                listener.onComplete(new ArrayList<TwitterArticle>());
            }
        });
    }

    /**
     * A ParseException from created_at propagates to the caller, and getTweets turns it into an
     * empty list for its listener.
     */
    public TwitterArticle extractTweet(ExtendedTweet tweet, String userId) throws ParseException {
    	
        TwitterArticle tp = new TwitterArticle();
        // e.g. userId "42" gives providerId "tw_42", and the same text as channel.
        tp.providerId = getProviderId(userId);
        tp.channel = tp.providerId + "";
        // arrivalDate is the fetch time, while date below is the tweet's own creation time.
        tp.arrivalDate = System.currentTimeMillis();
        tp.providerName = tweet.user.name;
        tp.date = dateFormat.parse(tweet.createdAt).getTime();
        tp.articleId = tweet.idStr; // rest api ids
        tp.twitterId = tweet.idStr; // rest api ids
        // The link is built from the author's screen name and the tweet id.
        tp.link = getTweetLink(tweet.user.screenName, tweet.idStr);

        // urlTokens are the links scanned for attachments, urls collects short links to strip from
        // the text, and urlParsed maps each short link to its display text.
        ArrayList<UrlEntity> urlTokens = new ArrayList<>();
        ArrayList<String> urls = new ArrayList<>();
        MediaEntity mediaEntity = null;
        HashMap<String, String> urlParsed = new HashMap<>();
        // Extended entities take priority: their first media item and their links are used first.
        if (tweet.extendedEntities != null) {

            if (tweet.extendedEntities.media != null && !tweet.extendedEntities.media.isEmpty())
                mediaEntity = tweet.extendedEntities.media.get(0);

            if (tweet.extendedEntities.urls != null && !tweet.extendedEntities.urls.isEmpty()) {

                urlTokens.addAll(tweet.extendedEntities.urls);
                for (UrlEntity ue : tweet.extendedEntities.urls) {
                    urlParsed.put(ue.url, ue.displayUrl);
                }
            }
        }
        if (tweet.entities != null) {

            // Plain entities fill in media and link tokens only when the extended ones gave none,
            // but urlParsed merges both lists, plain entries overwriting equal keys.
            if (mediaEntity == null && tweet.entities.media != null && !tweet.entities.media.isEmpty())
                mediaEntity = tweet.entities.media.get(0);

            if (tweet.entities.urls != null && !tweet.entities.urls.isEmpty()) {

                if (urlTokens.isEmpty())
                    urlTokens.addAll(tweet.entities.urls);

                for (UrlEntity ue : tweet.entities.urls) {
                    urlParsed.put(ue.url, ue.displayUrl);
                }
            }
        }
        if (!urlTokens.isEmpty()) {

            String videoId;
            // Each link is checked against Vine or amp.twimg video links, YouTube watch links and
            // youtu.be links, each setting video type, thumbnail and size.
            for (UrlEntity ue : urlTokens) {

                // Only these video links are stripped from the text and marked for a placeholder;
                // the image URL is the link itself at 640x480.
                if (ue.expandedUrl.startsWith("https://vine.co/v/") || ue.expandedUrl.contains("amp.twimg.com/v/")) {
                    tp.tweetType = "video";
                    tp.imageUrl = ue.expandedUrl;
                    tp.imageWidth = 640;
                    tp.imageHeight = 480;
                    tp.attachmentLink = ue.expandedUrl;
                    tp.usePlaceholder = true;
                    urls.add(ue.url);
                } else if (ue.expandedUrl.startsWith("https://www.youtube.com") || ue.expandedUrl.startsWith("http://www.youtube.com")) {

                    UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
                    sanitizer.registerParameter("v", UrlQuerySanitizer.getAllButNulLegal());
                    sanitizer.parseUrl(ue.expandedUrl);

                    videoId = sanitizer.getValue("v");
                    if (!TextUtils.isEmpty(videoId)) {
                        tp.imageUrl = "http://img.youtube.com/vi/" + videoId + "/mqdefault.jpg";
                        tp.tweetType = "video";
                        tp.imageWidth = 320;
                        tp.imageHeight = 180;
                        tp.attachmentLink = ue.expandedUrl;
                    }
                } else if (ue.expandedUrl.startsWith("http://youtu.be/") || ue.expandedUrl.startsWith("https://youtu.be/")) {

                    if (ue.expandedUrl.contains("?"))
                        videoId = ue.expandedUrl.substring(ue.expandedUrl.indexOf("youtu.be/") + 9, ue.expandedUrl.indexOf("?"));
                    else
                        videoId = ue.expandedUrl.substring(ue.expandedUrl.indexOf("youtu.be/") + 9);

                    // An empty id or one containing "/" sets no thumbnail.
                    if (!TextUtils.isEmpty(videoId) && !videoId.contains("/")) {
                        tp.imageUrl = "http://img.youtube.com/vi/" + videoId + "/mqdefault.jpg";
                        tp.tweetType = "video";
                        tp.imageWidth = 320;
                        tp.imageHeight = 180;
                        tp.attachmentLink = ue.expandedUrl;
                    }
                }

                // The first URL that gives an attachmentLink keeps it. Later tokens only overwrite
                // image fields when they match one of the video branches.
                if (TextUtils.isEmpty(tp.attachmentLink))
                    tp.attachmentLink = ue.expandedUrl;

            }
        }
        // A media item overrides tweetType with its own type even after a video link matched
        // above.
        if (mediaEntity != null) {

            tp.tweetType = mediaEntity.type;
            if (mediaEntity.sizes != null) {

                tp.imageWidth = mediaEntity.sizes.medium.w;
                tp.imageHeight = mediaEntity.sizes.medium.h;
                // Both sides must be positive and one must exceed 100: 600x400 takes the ":medium"
                // image, 80x60 does not, though tweetType and size are still set.
                if ((tp.imageHeight > 100 || tp.imageWidth > 100) && (tp.imageHeight > 0 && tp.imageWidth > 0)) {

                    tp.imageUrl = mediaEntity.mediaUrlHttps + ":medium";
                    if (TextUtils.isEmpty(tp.attachmentLink))
                        tp.attachmentLink = mediaEntity.expandedUrl;
                }
                // The media short link is stripped from the text whenever sizes are present,
                // whether or not the image was taken.
                urls.add(mediaEntity.url);
            }
        }
        // An attachment link is kept only alongside an image, e.g. a tweet with one article link
        // and no media ends with attachmentLink null.
        if (TextUtils.isEmpty(tp.imageUrl))
            tp.attachmentLink = null;

        if (tweet.quotedStatus != null) {

            // The quoted tweet is parsed with the same provider id. Its media only fills in when
            // this tweet ended up with no attachmentLink.
            TwitterArticle retweet = extractTweet(tweet.quotedStatus, userId);
            // body carries the quoted tweet's cleaned text and caption its author's screen name.
            tp.body = retweet.content;
            tp.caption = retweet.screenName;
            
            // set media details if not set
            if (TextUtils.isEmpty(tp.attachmentLink)){
            	tp.attachmentLink = retweet.attachmentLink;
            	tp.imageUrl = retweet.imageUrl;
            	tp.imageWidth = retweet.imageWidth;
            	tp.imageHeight = retweet.imageHeight;
            }
        }
        // For a retweet, title becomes e.g. "Alice Retweeted Bob" and the text, screen name and
        // avatar come from the original tweet.
        if (tweet.retweetedStatus == null) {

            tp.title = tweet.user.name;
            tp.content = tweet.fullText;
            tp.screenName = tweet.user.screenName;
            tp.profilePic = tweet.user.profileImageUrlHttps.replace("_normal", "_bigger");
        } else {
            tp.title = tweet.user.name + " Retweeted " + tweet.retweetedStatus.user.name;
            tp.content = tweet.retweetedStatus.fullText;
            tp.screenName = tweet.retweetedStatus.user.screenName;
            tp.profilePic = tweet.retweetedStatus.user.profileImageUrlHttps.replace("_normal", "_bigger");
        }
        
        for (String eUrl : urls) {
            tp.content = tp.content.replace(eUrl, "");
        }
        for (Map.Entry<String, String> eUrlE : urlParsed.entrySet()) {
        	tp.content = tp.content.replace(eUrlE.getKey(), eUrlE.getValue());
        }
        
        // Newlines become <br/> before Html.fromHtml, which also decodes entities such as &amp; in
        // the tweet text.
        tp.content = tp.content.trim().replace("\n", "<br/>");
        // The result is plain text; Html.fromHtml turns each <br/> back into a line break.
        tp.content = Html.fromHtml(tp.content).toString();

        return tp;
    }

    public String getTweetLink(String userId, String tweetId) {
        return "http://twitter.com/" + userId + "/status/" + tweetId;
    }

    private void handleResponseError(Result result) {
        handleResponseError(result, true);
    }

    /**
     * Only logs a non-successful response or a missing result; it never throws, so callers go on
     * to parse whatever data came back.
     */
    private void handleResponseError(Result result, boolean logEmpty) {

        if (result != null && result.response != null) {

            if (!result.response.isSuccessful())
                logError("Got invalid response from twitter: " + result.response.message());

        } else {
            ExceptionHandler.logException(new RuntimeException("Got empty result from twitter"));
        }
    }

    /**
     * Fails at once when offline or Twitter is unsupported; otherwise starts Twitter
     * authorization, whose result arrives through onActivityResult, and reports success straight
     * away when a session already exists.
     */
    public void login(final Activity a, final OnLoginListener loginListener) {

        if (!Common.isTwitterSupported() || !Utils.isNetworkAvailable(a)) {
            if (loginListener != null)
                loginListener.onFailure();
            return;
        }

        if (!isLoggedIn()) {

            this.authClient = new TwitterAuthClient();
            this.authClient.authorize(a, new Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> result) {

                    logDebug("login onSuccess");
                    // From here isLoggedIn is true and later requests use this session.
                    session = result.data;
                    if (loginListener != null)
                        loginListener.onSuccess();
                    // Records an Answers login event with method "twitter" and the success flag.
                    Answers.getInstance().logLogin(new LoginEvent().putMethod("twitter").putSuccess(true));
                }

                @Override
                public void failure(TwitterException ex) {

                    logDebug("login onError");
                    // A cancelled authorization goes only to the local log; other failures are
                    // reported.
                    if (ex.getMessage().contains("Authorization failed, request was canceled"))
                        logError(ex);
                    else
                        ExceptionHandler.logException(ex);

                    ex.printStackTrace();

                    if (loginListener != null)
                        loginListener.onFailure();
                    Answers.getInstance().logLogin(new LoginEvent().putMethod("twitter").putSuccess(false));
                }
            });

        } else if (loginListener != null) {
            loginListener.onSuccess();
        }
    }

    /**
     * Must be called from the host activity's onActivityResult while a login is pending; the
     * result is forwarded once and authClient cleared, so results arriving with no pending login
     * are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (authClient != null) {
            try {
                authClient.onActivityResult(requestCode, resultCode, data);
            } catch (Exception ex) {
                ExceptionHandler.logException(ex);
            }
            authClient = null;
        }
    }

    /**
     * False when Twitter is unsupported, no session exists or its user id is 0.
     */
    public boolean isLoggedIn() {

        return !Common.isTwitterSupported() || (session == null || session.getUserId() == 0) ? false : true;
    }

    /**
     * e.g. "42" gives "tw_42", the same id extractTweet stores on each article.
     */
    public String getProviderId(String userId) {
        return "tw_" + userId;
    }

    public BatchRequest prepareBatchRequest(ApplicationContext applicationContext) {
        return new BatchRequest(applicationContext);
    }

    /**
     * Per-provider fetch step for BatchArticlesRequest, built through prepareBatchRequest.
     */
    public class BatchRequest extends BatchArticlesRequest {

        private ApplicationContext applicationContext;

        BatchRequest(ApplicationContext context) {
            super(context);
            this.applicationContext = context;
        }

        @Override
        public void runSingleRequest(final ProviderData p, final OnRequestCompleteListener listener) {

            logDebug("Fetching articles for " + p.id + " : " + p.getProviderName());
            // The stored last tweet id is passed as sinceId, so only newer tweets come back, up to
            // 50 per provider.
            TwitterUtils.getInstance().getTweets(p, Api.getInstance(applicationContext).getLastTwitterIdForProvider(p.id), new OnActionListener<List<TwitterArticle>>() {
                @Override
                public void onComplete(List<TwitterArticle> list) {

                    // update latest id
                    if (list != null && !list.isEmpty())
                        Api.getInstance(applicationContext).setLastTwitterIdForProvider(p.id, list.get(0).twitterId);

                    // Every outcome, including an empty list after a failure, is passed on to the
                    // batch listener.
                    listener.onRequestComplete(list, p);
                }
            }, 50);
        }
    }

    /**
     * Log helpers tag every message with the class's simple name.
     */
    private void logDebug(String message) {
        Utils.d(message, TwitterUtils.class.getSimpleName());
    }

    private void logError(String message) {
        Utils.e(message, TwitterUtils.class.getSimpleName());
    }

    private void logError(Exception ex) {
        Utils.e(ex, TwitterUtils.class.getSimpleName());
    }
}
