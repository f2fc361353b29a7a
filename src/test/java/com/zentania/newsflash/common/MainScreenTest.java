package com.zentania.newsflash.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.PicassoProvider;
import com.zentania.celebs.R;
import com.zentania.newsflash.MainScreen;
import com.zentania.newsflash.ReaderActivity;
import com.zentania.newsflash.Settings;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.dialogs.ProviderSelection;
import com.zentania.newsflash.common.views.ExtendedImageView;
import com.zentania.newsflash.common.views.ExtendedSwipeRefreshLayout;
import com.zentania.stubs.server.HostsServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final String LINK = "https://www.maariv.co.il/news/1";

    private ApplicationContext app;
    private Api api;

    @Before
    public void setUp() {
        HostsServer.start();
        // Android installs the manifest's content providers with the application; Robolectric doesn't
        Robolectric.setupContentProvider(PicassoProvider.class);
        app = ApplicationContext.get(RuntimeEnvironment.getApplication());
        api = Api.getInstance(app);
        api.setIsFirstRun(false);
        api.setShouldShowRateRequest(false);
        ShadowSettings.setCanDrawOverlays(true);
        api.setIsProviderEnabled(api.getProviderId("walla"), true);
    }

    @After
    public void tearDown() {
        leaveOpened();
    }

    @Test
    public void showsStoredArticlesNewestFirstAndAddsRefreshedAndPushedOnes() throws Exception {
        long now = System.currentTimeMillis();
        api.saveArticle(article("1", "Older", now - 3 * DAY));
        api.saveArticle(article("2", "Newest", now - DAY));
        api.saveArticle(article("3", "Middle", now - 2 * DAY));
        MainScreen screen = open(MainScreen.class, null);
        ListView list = find(screen.getWindow().getDecorView(), ListView.class);
        assertEquals(Arrays.asList("Newest", "Middle", "Older"), titles(list));
        assertTrue(list.getChildAt(0) instanceof ArticleCardViewItem);
        assertEquals("Newest", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

        pullToRefresh(find(screen.getWindow().getDecorView(), ExtendedSwipeRefreshLayout.class));
        AppTestUtil.until(() -> titles(list).contains("הזמרת יעל שחר הודיעה על סיבוב הופעות"));

        PushHandlerService.handleArticle(article("push-1", "Pushed", now).toString(), app);
        AppTestUtil.until(() -> titles(list).contains("Pushed"));
    }

    @Test
    public void aTapReadsTheArticleInTheReaderOrInTheBrowser() {
        api.saveArticle(article("1", "First", System.currentTimeMillis()));
        MainScreen screen = open(MainScreen.class, null);
        ListView list = find(screen.getWindow().getDecorView(), ListView.class);

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent reader = shadowOf(app).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        ReaderActivity activity = open(ReaderActivity.class, reader);
        WebView webView = find(activity.getWindow().getDecorView(), WebView.class);
        assertEquals(reader.getStringExtra("url"), shadowOf(webView).getLastLoadedUrl());
        assertEquals("First", activity.getTitle().toString());
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "The article's page");
        assertEquals("The article's page", activity.getTitle().toString());

        api.setShouldUseInternalBrowser(false);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(LINK, browser.getDataString());
    }

    @Test
    public void articleMenuCopiesSharesAndOpensTheArticle() {
        Article first = article("1", "First", System.currentTimeMillis());
        first.imageUrl = "http://www.maariv.co.il/images/801.jpg";
        api.saveArticle(first);
        MainScreen screen = open(MainScreen.class, null);
        ListView list = find(screen.getWindow().getDecorView(), ListView.class);

        chooseFromArticleMenu(list, R.string.copy_text);
        ClipboardManager clipboard = screen.getSystemService(ClipboardManager.class);
        assertEquals("First", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        chooseFromArticleMenu(list, R.string.share_article);
        Intent[] share = new Intent[1];
        AppTestUtil.until(() -> (share[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, share[0].getAction());
        assertTrue(share[0].getStringExtra(Intent.EXTRA_TEXT).startsWith("First\nhttps://newsflash.page.link/"));
        // the link's timeout thread ends
        AppTestUtil.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> !threads.contains(t) && t.getName().startsWith("pool-")));

        // the picture is saved to the media store and shared from there; Picasso holds its target
        // weakly, so a collection meanwhile must not lose the share
        chooseFromArticleMenu(list, R.string.share_image);
        AppTestUtil.until(() -> {
            System.gc();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return (share[0] = shadowOf(app).getNextStartedActivity()) != null;
        });
        assertEquals(Intent.ACTION_SEND, share[0].getAction());
        assertEquals("image/*", share[0].getType());
        assertEquals("content", share[0].<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getScheme());

        chooseFromArticleMenu(list, R.string.view_in_external_browser);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(LINK, browser.getDataString());
    }

    @Test
    public void aTweetCardRefilledBeforeItsNewSizeIsHandledShowsTheNextTweetsPicture() {
        api.saveArticle(tweet("1", 1200, 800));
        MainScreen screen = open(MainScreen.class, null);
        ListView list = find(screen.getWindow().getDecorView(), ListView.class);
        ArticleCardViewItem card = (ArticleCardViewItem) list.getChildAt(0);
        ExtendedImageView image = card.findViewById(R.id.image);

        // the picture's view changes size; before that is handled, the card takes a tweet whose
        // picture size is unknown
        image.layout(0, 0, image.getWidth() + 10, image.getHeight());
        Article unsized = tweet("2", 0, 0);
        ((ArticleListAdapter) list.getAdapter()).update(unsized, card, 0, true);
        AppTestUtil.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return unsized.imageUrl.equals(image.getTag(R.id.url_tag));
        });
    }

    @Test
    public void optionsMenuOpensFacebookTheDialogsAndSettings() {
        MainScreen screen = open(MainScreen.class, null);

        shadowOf(screen).clickMenuItem(R.id.facebook);
        Intent facebook = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertTrue(facebook.getDataString().startsWith("https://www.facebook.com/"));

        shadowOf(screen).clickMenuItem(R.id.providers);
        assertEquals("Choose Sources", dialogTitle());
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(screen).clickMenuItem(R.id.sort);
        assertEquals("Sort Articles", dialogTitle());

        shadowOf(screen).clickMenuItem(R.id.settings);
        assertEquals(Settings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstRunOpensTheSourcesWithTheDefaultsChosen() {
        api.setIsFirstRun(true);
        open(MainScreen.class, null);
        AppTestUtil.until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Choose Sources", dialogTitle());

        ListAdapter sources = ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).getAdapter();
        int checked = 0;
        for (int i = 0; i < sources.getCount(); i++) {
            if (sources.getItem(i) instanceof ProviderSelection.ListItem && ((ProviderSelection.ListItem) sources.getItem(i)).checked) {
                checked++;
            }
        }
        assertTrue(checked > 0);
    }

    @Test
    public void theBubbleOpensTheArticleList() {
        api.saveArticle(article("1", "First", System.currentTimeMillis()));
        // The intent the sdk starts when the bubble is tapped (MiniAppManager.startMiniAppActivity)
        Intent bubble = new Intent(app, FloatingMainActivity.class).setFlags(276889600)
                .putExtra("com.zentania.sdk.p1", 1L).putExtra("com.zentania.sdk.p36", true);
        Activity floating = open(FloatingMainActivity.class, bubble);

        assertEquals(Arrays.asList("First"), titles(find(floating.getWindow().getDecorView(), ListView.class)));
    }

    @Test
    public void anUpgradePushForANewerVersionShowsTheUpdateNoticeOnTheNextStart() {
        FirebaseMessagingServiceExt push = Robolectric.buildService(FirebaseMessagingServiceExt.class).create().get();
        String notice = app.getString(R.string.update_available, app.getString(R.string.app_name));

        push.onMessageReceived(new RemoteMessage(Map.of("payload", "{\"type\": \"upgrade\", \"data\": {\"version\": \"1.9\"}}")));
        open(MainScreen.class, null);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> notice.equals(dialogMessage(dialog))));

        push.onMessageReceived(new RemoteMessage(Map.of("payload", "{\"type\": \"upgrade\", \"data\": {\"version\": \"2.1\"}}")));
        open(MainScreen.class, null);
        assertEquals(notice, dialogMessage(ShadowDialog.getLatestDialog()));
    }

    /** The screens a test opens; it leaves them when it ends, so that their shown state ends with it. */
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        OPENED.add(controller);
        return controller.get();
    }

    static void leaveOpened() {
        for (ActivityController<?> controller : OPENED) {
            controller.pause().stop();
        }
        OPENED.clear();
    }

    private static Article article(String id, String title, long date) {
        return Article.fromJson("{\"id\":\"" + id + "\",\"date\":" + date + ",\"title\":\"" + title + "\",\"link\":\"" + LINK
                + "\",\"provider\":{\"id\":\"walla\",\"name\":\"Walla\"}}");
    }

    private static Article tweet(String id, int pictureWidth, int pictureHeight) {
        return Article.fromJson("{\"id\":\"" + id + "\",\"type\":2,\"date\":" + System.currentTimeMillis() + ",\"title\":\"Tweet\",\"link\":\""
                + LINK + "\",\"imgUrl\":\"http://www.maariv.co.il/images/" + id + ".jpg\",\"imageWidth\":" + pictureWidth
                + ",\"imageHeight\":" + pictureHeight + ",\"provider\":{\"id\":\"walla\",\"name\":\"Walla\"}}");
    }

    private static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static String dialogMessage(android.app.Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((Article) list.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    private void chooseFromArticleMenu(ListView list, int option) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = menu.getListView();
        for (int i = 0; i < options.getCount(); i++) {
            if (options.getAdapter().getItem(i).toString().equals(app.getString(option))) {
                options.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pull to refresh ends in the layout's refresh listener, once its spinner has animated into
     * place; the spinner's animation doesn't run under Robolectric, so the listener is called.
     */
    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
