/*
 * Wraps the Facebook SDK in one shared instance that handles login, Graph API queries for liked
 * pages, profile searches and posts, and turns their JSON replies into SearchResult and FbArticle
 * objects. Call initialize first: it starts the SDK, reads the picture size used in every picture
 * field request, and obtains the Api used to rename or drop providers. Login only completes if the
 * host activity forwards its results to onActivityResult, which hands them to the shared
 * CallbackManager. Every Graph callback runs handleResponseErrors before parsing, and parsing
 * stops quietly at the first bad field. Posts for many profiles can be collected through
 * BatchPostsRequest, which sends them in groups of 50 and merges the results.
 */
package com.zentania.newsflash.common.fb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.R;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.Common;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.TaskRunner;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.asynctasks.OnActionListener;
import com.zentania.newsflash.common.datasets.FbArticle;
import com.zentania.newsflash.common.datasets.SearchResult;
import com.zentania.newsflash.common.dialogs.SocialConnectDialog;
import com.zentania.newsflash.common.dialogs.SocialConnectFailedDialog;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton. Its fields hold the picture size, the login behavior, the callback
 * manager and the Api that all calls share.
 */
public class FBUtils {
    /**
     * Monitor guarding the lazy creation of instance in getInstance.
     */
    private static final Object lock = new Object();
    private static FBUtils instance;
    /**
     * Picture size in pixels put into the picture.width/height parts of Graph field strings. It
     * stays 200 unless initialize reads the notification large icon size from resources.
     */
    private int pictureHeight = 200;
    private int pictureWidth = 200;
    private boolean loginInProgress = false;
    /**
     * Created once in the constructor and reused by every login, so onActivityResult must go
     * through this same instance for login callbacks to fire.
     */
    private CallbackManager callbackManager;
    /**
     * Behavior applied to LoginManager before each login. With WEB_ONLY, login also takes the
     * WebView timer reset path.
     */
    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
    private Api api = null;
    /**
     * Parses created_time values such as an ISO date with a numeric zone offset. The one instance
     * is shared by parseLikedPages and parsePosts.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);

    private FBUtils() {
        callbackManager = CallbackManager.Factory.create();
    }

    /**
     * Creates the instance under lock on first use. Later calls return the same object, so all
     * state below is global to the app.
     */
    public static FBUtils getInstance() {
        synchronized (lock) {
            if (instance == null)
                instance = new FBUtils();
        }
        return instance;
    }

    /**
     * Does nothing when Common.isFbSupported is false. In that case api stays null and the
     * pictures keep the 200 pixel default.
     */
    public void initialize(Context context) {
        if (Common.isFbSupported()) {
            FacebookSdk.sdkInitialize(context);
            try {
                // Resources are read only on API 11 and later. Any exception here is swallowed, so
                // the previous size is kept.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    pictureHeight = context.getResources().getDimensionPixelSize(R.dimen.notification_large_icon_height);
                    pictureWidth = context.getResources().getDimensionPixelSize(R.dimen.notification_large_icon_width);
                }
            } catch (Exception ignored) {
            }
            // Needed by getPostsRequest and handleResponseErrors to remove or rename custom
            // providers.
            api = Api.getInstance(ApplicationContext.get(context));
        }
    }

    /**
     * Same as the three argument form with no listener, so the caller gets no login or cancel
     * callback.
     */
    public void showLoginDialog(final Activity activity, final String featureName) {
        showLoginDialog(activity, featureName, null);
    }

    /**
     * Chains three TaskRunner tasks: a connect prompt, the login itself, then a failure dialog
     * when login did not succeed. When Facebook is unsupported or a token already exists, no
     * dialog is shown and the listener, if given, gets onLogin(null) at once.
     */
    public void showLoginDialog(final Activity activity, final String featureName,
                                final OnLoginListener listener) {
        if (Common.isFbSupported() && !isLoggedIn()) {
            // Values pass between the tasks through putData/getData keys. p1 is the login outcome,
            // p2 the failure message, p3 the third failure dialog argument, and p4 the login task
            // itself.
            TaskRunner taskRunner = new TaskRunner();
            taskRunner.addTask(new TaskRunner.Task() {
                @Override
                public void run() {
                    // Prompt shown before login. Its confirm button is the only shown way this
                    // first task reaches onFinish.
                    SocialConnectDialog socialConnectDialog = new SocialConnectDialog(activity, featureName, 2);
                    socialConnectDialog.setOnSelectionListener(new SocialConnectDialog.ActionSelection() {
                        @Override
                        public void onConfirm() {
                            onFinish();
                        }
                    });
                    socialConnectDialog.showDlg();
                }
            });
            taskRunner.addTask(new TaskRunner.Task() {
                @Override
                public void run() {
                    // Saves this login task under p4 so the failure dialog's retry button can hand
                    // it back to the runner.
                    putData("p4", getTask());
                    // Asks for public_profile and user_likes, the same pair getLikedPages checks
                    // for.
                    login(activity, Arrays.asList("public_profile", "user_likes"), new OnLoginListener() {
                        @Override
                        public void onLogin(Set<String> deniedPermissions) {
                            // Only a successful login notifies the outer listener here. Error and
                            // cancel end the task and leave the decision to the failure dialog.
                            putData("p1", true);
                            onFinish();
                            if (listener != null)
                                listener.onLogin(deniedPermissions);
                        }

                        @Override
                        public void onError() {
                            putData("p1", false);
                            // The error message depends on whether Facebook is supported. Only the
                            // unsupported case sets p3 to false.
                            if (Common.isFbSupported()) {
                                putData("p2", activity.getString(com.zentania.celebs.R.string.fb_connect_error));
                            } else {
                                putData("p2", activity.getString(com.zentania.celebs.R.string.fb_connect_not_supported));
                                putData("p3", false);
                            }
                            onFinish();
                        }

                        @Override
                        public void onCancel() {
                            super.onCancel();
                            putData("p1", false);
                            // With a feature name the cancel message names that feature. Otherwise
                            // a general connect request text is used.
                            String confirmError = !TextUtils.isEmpty(featureName) ?
                                    activity.getString(com.zentania.celebs.R.string.facebook_connect_request, featureName) :
                                    activity.getString(com.zentania.celebs.R.string.facebook_general_connect_request);
                            putData("p2", confirmError);
                            onFinish();
                        }
                    });
                }
            });
            // Runs after the login task finishes. If p1 was never written, its default of true
            // means no failure dialog appears.
            taskRunner.addTask(new TaskRunner.Task() {
                @Override
                public void run() {
                    // p1 is true only after a successful onLogin. Both the error and cancel paths
                    // store false.
                    boolean loginFailed = !(Boolean) getData("p1", true);
                    if (loginFailed) {
                        // p2 defaults to an empty message and p3 to true when they were not
                        // stored.
                        SocialConnectFailedDialog socialConnectFailedDialog = new SocialConnectFailedDialog(activity, (String) getData("p2", ""), (Boolean) getData("p3", true));
                        socialConnectFailedDialog.setOnSelectionListener(new SocialConnectFailedDialog.ActionSelection() {
                            @Override
                            public void onRetry() {
                                // Passes the saved login task from p4 to onFinish instead of
                                // simply finishing.
                                onFinish((TaskRunner.Task) getData("p4"));
                            }

                            @Override
                            public void onCancel() {
                                // Only this cancel button in the failure dialog reports onCancel
                                // to the outer listener.
                                onFinish();
                                if (listener != null)
                                    listener.onCancel();
                            }
                        });
                        socialConnectFailedDialog.showDlg();
                    }
                }
            });
            taskRunner.run();
        } else if (listener != null) {
            listener.onLogin(null);
        }
    }

    /**
     * Reports to the listener exactly once per call in every shown path. That call is onLogin when
     * the token already has all permissions, onError when Facebook is unsupported or there is no
     * network, and otherwise the result of the SDK login arriving through callbackManager.
     */
    public void login(Activity activity, final List<String> permissions, final OnLoginListener listener) {
        if (Common.isFbSupported()) {
            // Already logged in means a current, unexpired token that grants every requested
            // permission. The listener then gets that token's declined permissions.
            if (isLoggedIn(permissions)) {
                logDebug("already logged in");
                listener.onLogin(AccessToken.getCurrentAccessToken().getDeclinedPermissions());
            } else {
                if (Utils.isNetworkAvailable(activity)) {
                    loginInProgress = true;
                    // Runs only when login is forced web-only or the package com.facebook.katana
                    // is not installed. A throwaway WebView is created and destroyed just to
                    // resume WebView timers first.
                    if (loginBehavior == LoginBehavior.WEB_ONLY || !Utils.isPackageInstalled("com.facebook.katana", activity)) {
                        WebView webView = new WebView(activity);
                        webView.resumeTimers(); /*reset webview timers*/
                        webView.destroy();
                    }
                    // The behavior must be set before logInWithReadPermissions starts the login
                    // flow.
                    LoginManager.getInstance().setLoginBehavior(loginBehavior);
                    LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
                    // The callback is registered after the login starts. This still works because
                    // the result arrives later, through onActivityResult into callbackManager.
                    LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            logDebug("login onSuccess");
                            loginInProgress = false;
                            // Passes only the permissions denied in this login, not all declined
                            // permissions of the token.
                            listener.onLogin(loginResult.getRecentlyDeniedPermissions());
                            Answers.getInstance().logLogin(new LoginEvent()
                                    .putMethod("facebook")
                                    .putSuccess(true));
                        }

                        @Override
                        public void onCancel() {
                            logDebug("login onCancel");
                            loginInProgress = false;
                            listener.onCancel();
                            Answers.getInstance().logLogin(new LoginEvent()
                                    .putMethod("facebook")
                                    .putSuccess(false)
                                    .putCustomAttribute("reason", "cancel"));
                        }

                        @Override
                        public void onError(FacebookException error) {
                            logDebug("login onError");
                            loginInProgress = false;
                            ExceptionHandler.logException(error);
                            error.printStackTrace();
                            listener.onError();
                            Answers.getInstance().logLogin(new LoginEvent()
                                    .putMethod("facebook")
                                    .putSuccess(false)
                                    .putCustomAttribute("reason", "error"));
                        }
                    });
                } else {
                    // No login is attempted without a network, and the failure is logged to
                    // Answers with the reason "no network".
                    logDebug("Network not available");
                    listener.onError();
                    Answers.getInstance().logLogin(new LoginEvent()
                            .putMethod("facebook")
                            .putSuccess(false)
                            .putCustomAttribute("reason", "no network"));
                }
            }
        } else {
            logDebug("Facebook not supported");
            listener.onError();
        }
    }

    /**
     * Returns true only when Facebook is supported, a current token exists, the token is not
     * expired and, when permissions is not null, every listed permission is granted. A null list
     * skips the permission check. An empty list is always contained.
     */
    public boolean isLoggedIn(List<String> permissions) {
        if (Common.isFbSupported()) {
            AccessToken token = AccessToken.getCurrentAccessToken();
            return token != null && (permissions == null || token.getPermissions().containsAll(permissions)) && !token.isExpired();
        }
        return false;
    }

    public boolean isLoggedIn() {
        return isLoggedIn(null);
    }

    /**
     * Uses a default of 50 liked pages.
     */
    public GraphRequestAsyncTask getLikedPages(final OnActionListener<List<SearchResult>> listener) {
        return getLikedPages(listener, 50);
    }

    /**
     * Throws RuntimeException unless the token grants public_profile and user_likes. The listener
     * is called on completion even when the response carries an error, so it may receive an empty
     * list.
     */
    public GraphRequestAsyncTask getLikedPages(final OnActionListener<List<SearchResult>> listener, int limit) {
        if (isLoggedIn(Arrays.asList("public_profile", "user_likes"))) {
            GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            logDebug("got like list results");
                            handleResponseErrors(response);
                            listener.onComplete(parseLikedPages(object));
                        }
                    });
            Bundle bundle = new Bundle();
            // With limit 50 and the 200 pixel default this asks for
            // likes.limit(50){id,name,created_time,picture.width(200).height(200){url}}.
            bundle.putString("fields", "likes.limit(" + limit + "){id,name,created_time,picture.width(" +
                    pictureWidth + ").height(" + pictureHeight + "){url}}");
            request.setParameters(bundle);
            return request.executeAsync();
        } else {
            throw new RuntimeException("Not logged in to facebook");
        }
    }

    /**
     * Never returns null. A null object or missing likes.data gives an empty list. An exception,
     * such as a created_time the date format cannot parse, ends the loop, is logged, and keeps the
     * items parsed so far.
     */
    private List<SearchResult> parseLikedPages(JSONObject likeObject) {
        List<SearchResult> result = new ArrayList<>();
        if (likeObject != null) {
            try {
                if (likeObject.has("likes") && likeObject.getJSONObject("likes").has("data")) {
                    JSONArray data = likeObject.getJSONObject("likes").getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject objectItem = data.getJSONObject(i);
                        // Entries without both id and name are skipped. The page id becomes the
                        // link and the name becomes the title.
                        if (objectItem.has("id") && objectItem.has("name")) {
                            SearchResult searchResult = new SearchResult();
                            searchResult.link = objectItem.getString("id");
                            searchResult.title = objectItem.getString("name");
                            // Marks the result with type 1, the same code searchProfiles uses for
                            // pages.
                            searchResult.id = 1;
                            if (objectItem.has("created_time")) {
                                searchResult.timestamp = dateFormat.parse((objectItem.getString("created_time"))).getTime();
                            }
                            if (objectItem.has("picture")
                                    && objectItem.getJSONObject("picture").has("data")) {
                                JSONObject pictureObject = objectItem.getJSONObject("picture").getJSONObject("data");
                                if (pictureObject.has("url")) {
                                    searchResult.image = pictureObject.getString("url");
                                }
                            }
                            result.add(searchResult);
                        }
                    }
                }
            } catch (Exception e) {
                // Swallowing the error here means the caller gets a partial list instead of an
                // exception.
                ExceptionHandler.logException(e);
            }
        }
        return result;
    }

    /**
     * Type 1 in searchProfiles selects pages.
     */
    public GraphRequestAsyncTask searchPages(final ApplicationContext context,
                                             final String keywords,
                                             final OnActionListener<List<SearchResult>> listener,
                                             int limit) {
        return searchProfiles(context, keywords, listener, 1, limit);
    }

    /**
     * Type 2 in searchProfiles selects groups.
     */
    public GraphRequestAsyncTask searchGroups(final ApplicationContext context,
                                              final String keywords,
                                              final OnActionListener<List<SearchResult>> listener,
                                              int limit) {
        return searchProfiles(context, keywords, listener, 2, limit);
    }

    /**
     * Runs a /search Graph query. profileType 1, 2 or 3 selects page, group or user, and any other
     * value sends an empty type. Throws RuntimeException when there is no valid token. The
     * listener always receives the parsed list, which may be empty.
     */
    public GraphRequestAsyncTask searchProfiles(final ApplicationContext context,
                                                final String keywords,
                                                final OnActionListener<List<SearchResult>> listener,
                                                final int profileType, int limit) {
        if (isLoggedIn()) {
            GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(),
                    "/search", new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            logDebug("got search results for " +
                                    response.getRequest().getParameters().getString("q"));
                            handleResponseErrors(response);
                            // profileType is passed through so the parser can stamp each result
                            // with it and apply the group privacy rules.
                            listener.onComplete(parseSearchResults(response.getJSONObject(), profileType, context));
                        }
                    });
            String profileTypeString;
            switch (profileType) {
                case 1:
                    profileTypeString = "page";
                    break;
                case 2:
                    profileTypeString = "group";
                    break;
                case 3:
                    profileTypeString = "user";
                    break;
                default:
                    profileTypeString = "";
            }
            Bundle bundle = new Bundle();
            // Keywords are trimmed before they are sent as the q parameter.
            bundle.putString("q", keywords.trim());
            bundle.putString("type", profileTypeString);
            bundle.putString("fields", "id," + "name" + ",privacy,picture.width(" + pictureWidth + ").length(" + pictureWidth + "){url}");
            // A limit of zero or less leaves the limit to the Graph API default.
            if (limit > 0)
                bundle.putString("limit", String.valueOf(limit));
            request.setParameters(bundle);
            return request.executeAsync();
        } else {
            throw new RuntimeException("Not logged in to facebook");
        }
    }

    /**
     * Never returns null. Each item needs both id and name, and its id field is set to
     * profileType. Any exception ends parsing, is logged, and keeps what was collected.
     */
    private List<SearchResult> parseSearchResults(JSONObject searchObject, int profileType, ApplicationContext context) {
        List<SearchResult> result = new ArrayList<>();
        if (searchObject != null) {
            try {
                if (searchObject.has("data")) {
                    JSONArray dataArray = searchObject.getJSONArray("data");
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject objectItem = dataArray.getJSONObject(i);
                        if (objectItem.has("id") && objectItem.has("name")) {
                            SearchResult searchResult = new SearchResult();
                            searchResult.id = profileType;
                            searchResult.link = objectItem.getString("id");
                            searchResult.title = objectItem.getString("name");
                            String privacy = null;
                            // Privacy is read only for groups, so for pages and users it stays
                            // null and the item is always kept. OPEN and CLOSED get a localized
                            // description, and other values get none.
                            if (profileType == 2 && objectItem.has("privacy")) {
                                privacy = objectItem.getString("privacy");
                                if (TextUtils.equals(privacy, "OPEN")) {
                                    searchResult.description = context.getString(com.zentania.celebs.R.string.open_group);
                                } else if (TextUtils.equals(privacy, "CLOSED")) {
                                    searchResult.description = context.getString(com.zentania.celebs.R.string.closed_group);
                                }
                            }
                            // The image is taken from picture.data.url when every level is
                            // present. Otherwise image is left unset.
                            if (objectItem.has("picture")) {
                                JSONObject pictureObject = objectItem.getJSONObject("picture");
                                if (pictureObject.has("data")) {
                                    JSONObject picture = pictureObject.getJSONObject("data");
                                    if (picture.has("url")) {
                                        searchResult.image = picture.getString("url");
                                    }
                                }
                            }
                            /*closed groups are left out of the search results*/
                            if (!TextUtils.equals(privacy, "CLOSED"))
                                result.add(searchResult);
                        }
                    }
                }
            } catch (Exception e) {
                ExceptionHandler.logException(e);
            }
        }

        return result;
    }

    /**
     * Builds a posts request for one profile without sending it. It does not check login, and both
     * getPosts and BatchRequest.execute rely on this. The callback runs error handling, removes
     * the provider when the profile is gone or not permitted, and passes the parsed posts to the
     * listener when one is given.
     */
    GraphRequest getPostsRequest(final ApplicationContext context, final String profileId, final String name,
                                 final long arrivalDate, final OnActionListener<List<FbArticle>> listener, int limit, final int profileType) {
        logDebug("Fetching posts for " + profileId + ": " + name + " | since " + arrivalDate + " | profileType " + profileType);

        // A limit of zero or less falls back to 30. getPosts already substitutes 50, so the
        // fallback only applies to batch requests.
        int defaultLimit = limit > 0 ? limit : 30;
        GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(),
                profileId, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse graphResponse) {
                        logDebug("got posts for " + profileId + ": " + name);
                        handleResponseErrors(graphResponse);
                        // This message means the profile cannot be read any more, so its provider
                        // id (prefix plus id hash) is removed through api.
                        if (graphResponse != null && graphResponse.getError() != null
                                && graphResponse.getError().getErrorMessage().contains("does not exist, cannot be loaded due to missing permissions")) {
                            logDebug("Removing provider " + profileId);
                            api.removeCustomProvider(getProviderId(profileId, profileType));
                        }
                        JSONObject postsObject = null;
                        if (graphResponse != null) {
                            postsObject = graphResponse.getJSONObject();
                        }
                        if (listener != null) {
                            listener.onComplete(parsePosts(postsObject, profileId, name, profileType));
                        }
                    }
                });
        String resourceName;
        // Pages (1) and users (3) read the posts edge. Every other type reads feed, and parsePosts
        // must pick the same key to find the data.
        if (profileType == 1 || profileType == 3) {
            resourceName = "posts";
        } else {
            resourceName = "feed";
        }
        // Attachment images are requested as squares as wide as the device screen.
        int attachmentSize = Utils.getDeviceWidth(context);
        Bundle bundle = new Bundle();
        // since takes seconds while arrivalDate is in milliseconds. For example, 90000 ms becomes
        // since(90).
        bundle.putString("fields", resourceName + ".limit(" + defaultLimit + ").since(" + arrivalDate / 1000 +
                "){message,story,type,created_time,id,link,caption,description,from{name,picture.width(" + pictureWidth +
                ").height(" + pictureHeight + "){url}},attachments{title,media{image.width(" + attachmentSize +
                ").height(" + attachmentSize + "){src,width,height}},subattachments{media{image.width(" + attachmentSize +
                ").height(" + attachmentSize + "){src,width,height}}}}}");
        // Post text is requested in the device language.
        bundle.putString("locale", getFBLocale());
        request.setParameters(bundle);
        return request;
    }

    /**
     * Java reports Hebrew with the legacy code "iw", so it is mapped to "he". Other languages pass
     * through unchanged.
     */
    private String getFBLocale() {
        String fbLocale = Locale.getDefault().getLanguage();
        if (TextUtils.equals(fbLocale, "iw")) {
            return "he";
        }
        return fbLocale;
    }

    /**
     * Returns a new, empty batch bound to this context. Add requests with addGetPostsRequest, then
     * call execute.
     */
    public BatchPostsRequest prepareBatchPostsRequest(final ApplicationContext context) {
        return new BatchPostsRequest(context);
    }

    /**
     * Throws RuntimeException when there is no valid token. A limit of zero or less becomes 50
     * before the request is built and sent at once.
     */
    public GraphRequestAsyncTask getPosts(final ApplicationContext context, final String profileId, final String name,
                                          final long arrivalDate, final OnActionListener<List<FbArticle>> listener, int limit, final int profileType) {
        if (isLoggedIn()) {
            return getPostsRequest(context, profileId, name, arrivalDate, listener, limit > 0 ? limit : 50, profileType).executeAsync();
        } else {
            throw new RuntimeException("Not logged in to facebook");
        }
    }

    /**
     * Never returns null. The key must match the edge chosen in getPostsRequest. Each item needs
     * an id, and a missing created_time, type or from.picture.data.url throws, which ends the loop
     * and drops that item and all later ones.
     */
    private List<FbArticle> parsePosts(JSONObject postsObject, String profileId, String name, int profileType) {
        List<FbArticle> fbArticles = new ArrayList<>();
        String postTag;
        if (profileType == 1 || profileType == 3) {
            postTag = "posts";
        } else {
            postTag = "feed";
        }
        try {
            if (postsObject != null && postsObject.has(postTag)
                    && postsObject.getJSONObject(postTag).has("data")) {
                JSONArray dataArray = postsObject.getJSONObject(postTag).getJSONArray("data");
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject item = dataArray.getJSONObject(i);
                    if (item.has("id")) {
                        FbArticle article = new FbArticle();
                        // The provider id is the type prefix followed by the decimal hashCode of
                        // profileId, so it can contain a minus sign. An unknown type gives no
                        // prefix.
                        article.providerId = getProviderId(profileId, profileType);
                        article.channel = article.providerId;
                        // arrivalDate is the local parse time, not the since value used in the
                        // request.
                        article.arrivalDate = System.currentTimeMillis();
                        article.providerName = name;
                        article.date = dateFormat.parse((item.getString("created_time"))).getTime();
                        article.postType = item.getString("type");
                        article.articleId = item.getString("id");
                        article.link = article.getPostLink();
                        article.profileType = profileType;

                        // A story line wins as the title. Without one, the author name from
                        // from.name is used.
                        if (item.has("story")) {
                            article.title = item.getString("story");
                        } else {
                            article.title = item.getJSONObject("from").getString("name");
                        }
                        if (item.has("message"))
                            article.content = item.getString("message");

                        if (item.has("link")) {
                            /*For photo posts and facebook video posts the link is the post itself*/
                            if (TextUtils.equals(article.postType, "photo") || (TextUtils.equals(article.postType, "video") && item.getString("link").contains("www.facebook.com"))) {
                                article.attachmentLink = article.link;
                            } else {
                                article.attachmentLink = item.getString("link");
                            }
                        }
                        if (item.has("caption")) {
                            article.attachmentSourceName = item.getString("caption");
                        }

                        if (item.has("description"))
                            article.attachmentText = item.getString("description");

                        if (item.has("attachments")) {
                            // Only the first attachment is read. A present attachments object
                            // without a data array throws and ends parsing.
                            JSONObject attachmentsData = item.getJSONObject("attachments").getJSONArray("data").getJSONObject(0);
                            if (attachmentsData.has("title")) {
                                /*photo posts take no attachment title*/
                                if (!TextUtils.equals(article.postType, "photo"))
                                    article.attachmentTitle = attachmentsData.getString("title");
                            }
                            // The first subattachment is tried first. The main attachment media is
                            // used only when that gave no image URL.
                            if (attachmentsData.has("subattachments")) {
                                extractAttachment(article, attachmentsData.getJSONObject("subattachments").getJSONArray("data").getJSONObject(0));
                            }
                            if (TextUtils.isEmpty(article.imageUrl)) {
                                extractAttachment(article, attachmentsData);
                            }
                        }

                        // Required for every post. A missing from picture ends parsing through the
                        // catch below.
                        article.profilePic = item.getJSONObject("from").getJSONObject("picture").getJSONObject("data").getString("url");
                        fbArticles.add(article);
                    }
                }
            }
        } catch (Exception e) {
            // Posts parsed before the failure are still returned.
            ExceptionHandler.logException(e);
        }
        return fbArticles;
    }

    /**
     * Copies the image width and height when both are present. The source URL is kept only when
     * both sizes are positive and at least one exceeds 100. When a first call stores sizes but
     * rejects the URL, a second call may overwrite those sizes.
     */
    private void extractAttachment(FbArticle article, JSONObject attachment) throws JSONException {
        if (attachment.has("media") && attachment.getJSONObject("media").has("image")) {
            JSONObject image = attachment.getJSONObject("media").getJSONObject("image");
            if (image.has("width") && image.has("height")) {
                article.imageWidth = image.getInt("width");
                article.imageHeight = image.getInt("height");
            }
            // Examples: 80x120 is accepted, 100x100 is rejected, and 0x500 is rejected because one
            // side is zero.
            if ((article.imageHeight > 100 || article.imageWidth > 100) && article.imageHeight > 0 && article.imageWidth > 0 && image.has("src")) {
                article.imageUrl = image.getString("src");
            }
        }
    }

    /**
     * Type prefix plus profileId.hashCode(). getPostsRequest uses the same value when it removes a
     * provider, and parsePosts uses it as providerId.
     */
    public String getProviderId(String profileId, int profileType) {
        return getProviderIdPrefix(profileType) + profileId.hashCode();
    }

    /**
     * Clears the SDK login, so isLoggedIn returns false afterwards.
     */
    public void logout() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Logs and reacts to a Graph reply, and never throws for a reported error. A null reply is
     * reported as an empty response. Network or request failures are only logged locally.
     * Invalidated sessions also log the user out. A migrated page id is replaced through api.
     * Anything else goes to ExceptionHandler with the request text.
     */
    private void handleResponseErrors(GraphResponse response) {
        if (response == null) {
            ExceptionHandler.logException(new RuntimeException("Got empty response from facebook"));
        } else {
            if (response.getError() != null) {
                Exception exception = new RuntimeException(response.getError().getErrorMessage());
                // The SDK's own exception, when present, replaces the plain message wrapper, so
                // the message checks below read its text.
                if (response.getError().getException() != null)
                    exception = response.getError().getException();
                logDebug("Got exception from facebook: " + response.getError());
                /*REQUEST ERROR / INCOMPLETE REQUEST / UNSUPPORTED REQUEST TYPE*/
                if (response.getError().getRequestStatusCode() == -1 ||
                        exception.getMessage().contains("Unsupported get request. Please read the Graph API documentation") ||
                        exception.getMessage().contains("could not construct request body") ||
                        exception.getMessage().contains("No address associated with hostname") ||
                        exception.getMessage().contains("error during system call, Connection reset by peer") ||
                        exception.getMessage().contains("error during system call, Broken pipe") ||
                        exception.getMessage().contains("SocketTimeoutException: failed to connect to graph.facebook.com")) {
                    logDebug(response.getRequest().toString());
                    logError(exception);
                } else if (exception.getMessage().contains("The session has been invalidated because the user has changed the password") ||
                        exception.getMessage().contains("Session does not match current stored session") ||
                        exception.getMessage().contains("The user has not authorized application")) {

                    // The token can no longer be used, so logging out makes later isLoggedIn
                    // checks fail instead of repeating the same error.
                    logout();
                    logDebug(response.getRequest().toString());
                    logError(exception);
                } else if (exception.getMessage().contains("Please update your API calls to the new ID")) {

                    String oldProfileId = null, newProfileId = null;
                    // Example: the message "Page ID 111 was migrated to page ID 222" yields old id
                    // 111 and new id 222.
                    Pattern patternProfileId = Pattern.compile("Page ID (\\d+) was migrated to page ID (\\d+)");
                    Matcher matcher = patternProfileId.matcher(exception.getMessage());
                    if (matcher.find()) {
                        oldProfileId = matcher.group(1);
                        newProfileId = matcher.group(2);
                    }

                    // The rename is skipped when the message did not match or initialize never set
                    // api.
                    if (oldProfileId != null && newProfileId != null && api != null) {
                        logDebug("replacing id from " + oldProfileId + " to " + newProfileId);
                        api.replaceFbProviderId(oldProfileId, newProfileId);
                    }
                    logDebug(response.getRequest().toString());
                    logError(exception);
                } else {
                    // Only errors that fit none of the known cases are sent to the exception
                    // reporter with the request attached.
                    ExceptionHandler.logException(exception, "FB_Request", response.getRequest().toString());
                }
            }
        }
    }

    /**
     * Must be called from the host activity's onActivityResult. Without it, the callback
     * registered in login never receives a login result. Exceptions from the SDK are logged, not
     * thrown.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Common.isFbSupported()) {
            try {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                ExceptionHandler.logException(e);
            }
        }
    }

    public boolean isFacebookUrl(String url) {
        boolean isFbUrl = false;
        try {
            URI uri = new URI(url);
            isFbUrl = uri.getHost() != null && uri.getHost().startsWith("www.facebook.com");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return isFbUrl;
    }

    private void logDebug(String s) {
        Utils.d(s, "FBUtils");
    }

    private void logError(Exception e) {
        Utils.e(e, "FBUtils");
    }

    /**
     * Maps 1, 2 and 3 to the fbp_, fbg_ and fbu_ prefixes. Any other type gives an empty prefix.
     */
    private String getProviderIdPrefix(int profileType) {
        String type = "";
        switch (profileType) {
            case 1:
                type = "fbp_";
                break;
            case 2:
                type = "fbg_";
                break;
            case 3:
                type = "fbu_";
                break;
        }
        return type;
    }

    /**
     * Inner class, so it checks login through the outer singleton. Collects GraphRequests and
     * sends them in groups of at most 50 on the main thread. When a listener is given,
     * onBatchComplete runs once after the last group finishes.
     */
    public class BatchRequest<T> {
        /**
         * Filled through addRequest and shuffled by execute, so requests are not sent in the order
         * they were added.
         */
        private ArrayList<GraphRequest> requests = new ArrayList<>();
        ApplicationContext context;
        /**
         * Set by execute and read by subclasses in onBatchComplete to cap the merged results.
         */
        int limit = 0;

        BatchRequest(ApplicationContext context) {
            this.context = context;
        }

        final void addRequest(GraphRequest request) {
            requests.add(request);
        }

        /**
         * Throws RuntimeException without a valid token. Each group is posted to the main looper
         * as its own Runnable. The completed table holds true for every group still pending and
         * false once it finishes, and the listener is called when no true entry remains.
         */
        public void execute(final OnActionListener<List<T>> listener, int limit) {
            if (!isLoggedIn()) {
                throw new RuntimeException("Not logged in to facebook");
            }
            this.limit = limit;

            /*requests are sent in batches of at most 50*/
            Collections.shuffle(requests);
            // The group count is derived from this size after the shuffle.
            int requestCount = requests.size();
            // Always one more than the whole number of fifties. For example, 120 requests give 3
            // groups covering 0–49, 50–99 and 100–119. Exactly 50 requests give 2 groups, where
            // the second is empty.
            int batchCount = requestCount / 50 + 1;

            // Groups are built and sent from the main thread. Their completion callbacks update
            // the shared completed table.
            Handler handler = new Handler(Looper.getMainLooper());
            // Every group is marked pending in this loop before any posted Runnable can clear its
            // mark on this looper.
            final Hashtable<Integer, Boolean> completed = new Hashtable<>();
            for (int r = 1; r <= batchCount; r++) {
                completed.put(r, true);
                final int batchNumber = r;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        logDebug("Sending " + batchNumber + " batch request");
                        // The subList ends at the request count, so the last group may be short or
                        // empty.
                        ArrayList<GraphRequest> currentBatch = new ArrayList<>(requests.subList((batchNumber - 1) * 50, Math.min(requests.size(), (batchNumber) * 50)));
                        if (!currentBatch.isEmpty()) {
                            GraphRequestBatch batch = new GraphRequestBatch(currentBatch);
                            if (listener != null) {
                                batch.addCallback(new GraphRequestBatch.Callback() {
                                    @Override
                                    public void onBatchCompleted(GraphRequestBatch graphRequests) {
                                        // Marks this group done. All values are then scanned, so
                                        // only the last group to finish triggers onBatchComplete.
                                        completed.put(batchNumber, false);
                                        boolean allCompleted = true;
                                        for (Boolean batchCompleted : completed.values()) {
                                            if (batchCompleted) {
                                                allCompleted = false;
                                                break;
                                            }
                                        }
                                        // Runs once, when the last pending group completes.
                                        // Without a listener no completion is tracked.
                                        if (allCompleted) {
                                            onBatchComplete(listener);
                                        }
                                    }
                                });
                            }
                            // The group is sent asynchronously. The callbacks of the individual
                            // requests handle their own parsing.
                            batch.executeAsync();
                        } else if (listener != null) {
                            /*an empty batch has nothing to wait for*/
                            completed.put(batchNumber, false);
                            if (!completed.containsValue(true)) {
                                onBatchComplete(listener);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Number of requests added so far. execute does not change it.
         */
        public int size() {
            return requests.size();
        }

        /**
         * The base version reports completion with null data. Subclasses override it to deliver
         * the merged results.
         */
        protected void onBatchComplete(OnActionListener<List<T>> listener) {
            listener.onComplete(null);
        }
    }

    /**
     * Gathers posts from many profiles into one list. Requests added without their own listener
     * feed the shared articles list, and onBatchComplete sorts, caps and delivers that list.
     */
    public class BatchPostsRequest extends BatchRequest<FbArticle> {
        /**
         * Only filled by requests added without a listener. Posts sent to a caller's own listener
         * never reach onBatchComplete.
         */
        private ArrayList<FbArticle> articles = new ArrayList<>();

        BatchPostsRequest(ApplicationContext context) {
            super(context);
        }

        /**
         * Builds the request with getPostsRequest, so a limit of zero or less means 30 posts for
         * this profile. Returns this so calls can be chained.
         */
        public BatchPostsRequest addGetPostsRequest(String profileId, String name, final long arrivalDate,
                                                    OnActionListener<List<FbArticle>> listener, int limit, final int providerType) {
            /*without a listener the results are collected for onBatchComplete*/
            if (listener == null) {
                listener = new OnActionListener<List<FbArticle>>() {
                    @Override
                    public void onComplete(List<FbArticle> data) {
                        articles.addAll(data);
                    }
                };
            }
            // Goes through getInstance(), the same singleton that owns this inner object.
            addRequest(getInstance().getPostsRequest(context, profileId, name, arrivalDate, listener, limit, providerType));
            return this;
        }

        @Override
        public void execute(final OnActionListener<List<FbArticle>> listener, int limit) {
            super.execute(listener, limit);
        }

        @Override
        protected void onBatchComplete(OnActionListener<List<FbArticle>> listener) {
            // Sorting with mode 2 happens before the cap, so the cap keeps the first entries in
            // that sorted order.
            Common.sortArticles(2, articles);

            // A limit of zero or less keeps every article. For example, a limit of 20 with 35
            // articles keeps 20, and a limit of 20 with 12 keeps all 12.
            if (this.limit > 0) {
                articles = new ArrayList<>(articles.subList(0, Math.min(limit, articles.size())));
            }
            // The list is reversed after the cap, so the delivered order is the opposite of the
            // sorted order.
            Collections.reverse(articles);
            listener.onComplete(articles);
        }
    }
}
