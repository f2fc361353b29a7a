package com.zentania.newsflash.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.squareup.picasso.PicassoProvider;
import com.zentania.celebs.R;
import com.zentania.newsflash.MainScreen;
import com.zentania.newsflash.Settings;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.dialogs.ProviderSelection;
import com.zentania.newsflash.common.views.SwitchItem;
import com.zentania.stubs.server.HostsServer;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ApplicationContext app;
    private Api api;

    @Before
    public void setUp() {
        HostsServer.start();
        Robolectric.setupContentProvider(PicassoProvider.class);
        app = ApplicationContext.get(RuntimeEnvironment.getApplication());
        api = Api.getInstance(app);
    }

    @After
    public void tearDown() {
        MainScreenTest.leaveOpened();
    }

    @Test
    public void sourcesAreChosenAndAWebsiteIsAdded() {
        // First run: saving with no source chosen is refused
        MainScreenTest.open(MainScreen.class, null);
        AppTestUtil.until(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog sources = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = sources.findViewById(R.id.listView);
        for (int i = 0; i < list.getCount(); i++) {
            CheckBox check = list.getAdapter().getView(i, null, list).findViewById(R.id.chk);
            if (check != null && check.isChecked()) {
                check.performClick();
            }
        }
        sources.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.choose_at_least_one_provider), ShadowToast.getTextOfLatestToast());
        assertTrue(sources.isShowing());

        for (int i = 0; i < list.getCount(); i++) {
            if ("walla".equals(((ProviderSelection.ListItem) list.getAdapter().getItem(i)).key)) {
                ((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.chk)).performClick();
            }
        }
        sources.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(api.getIsProviderEnabled(api.getProviderId("walla")));
        assertTrue(!api.getIsProviderEnabled(api.getProviderId("mako")));

        // A website found through the Feedly search becomes a custom provider
        Activity settings = MainScreenTest.open(Settings.class, null);
        settings.findViewById(R.id.providers).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ListView kinds = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        kinds.performItemClick(null, indexOf(kinds, app.getString(R.string.websites)), 0);
        idle();
        Dialog search = ShadowDialog.getLatestDialog();
        EditText query = search.findViewById(R.id.searchView);
        query.setText("basketball");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = search.findViewById(R.id.listView);
        AppTestUtil.until(() -> results.getCount() > 0);
        results.getAdapter().getView(0, null, results).performClick();
        AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView articles = preview.findViewById(R.id.listView);
        AppTestUtil.until(() -> articles.getCount() > 0);
        preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ProviderData added = api.getCustomProviders().values().iterator().next();
        assertEquals("Court Side", added.getProviderName());
    }

    @Test
    public void switchesAndChoicesAreStoredAndShownAgain() {
        Activity settings = MainScreenTest.open(Settings.class, null);
        int[] switches = {R.id.notifications, R.id.sound, R.id.override_ringer, R.id.vibrate, R.id.notification_text,
                R.id.floating_bubble, R.id.bubble_badge, R.id.lock_screen, R.id.internal_browser, R.id.article_images,
                R.id.offer_providers};
        BooleanSupplier[] stored = {api::getShouldShowNotifications, api::getShouldSoundNotification,
                api::getShouldOverrideRingerMode, api::getShouldVibrate, api::getShouldShowNotificationText,
                api::getShouldUseZentania, api::getShouldShowBubbleBadge, api::getShouldShowOnLockScreen,
                api::getShouldUseInternalBrowser, api::getShouldShowArticleImages, api::getShouldOfferProviders};
        boolean[] chosen = new boolean[switches.length];
        for (int i = 0; i < switches.length; i++) {
            SwitchItem item = settings.findViewById(switches[i]);
            chosen[i] = !item.isChecked();
            item.findViewById(R.id.btnSwitch).performClick();
            assertEquals(chosen[i], stored[i].getAsBoolean());
        }
        Activity reopened = MainScreenTest.open(Settings.class, null);
        for (int i = 0; i < switches.length; i++) {
            assertEquals(chosen[i], ((SwitchItem) reopened.findViewById(switches[i])).isChecked());
        }

        reopened.findViewById(R.id.sort).performClick();
        choose("2");
        assertEquals(2, api.getArticlesSortType());

        // a stored frequency that no button has stays when Save is pressed with none picked
        api.setNotificationFrequency(60000L);
        reopened.findViewById(R.id.frequency).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(60000L, api.getNotificationFrequency());
        reopened.findViewById(R.id.frequency).performClick();
        choose("900000");
        assertEquals(900000L, api.getNotificationFrequency());

        reopened.findViewById(R.id.bubble_properties).performClick();
        AlertDialog bubble = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) bubble.findViewById(R.id.sizeSeekBar)).setProgress(80);
        ((SeekBar) bubble.findViewById(R.id.transparencySeekBar)).setProgress(50);
        bubble.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(80, api.getBubbleSize());
        assertEquals(128, api.getIconOpacity());
    }

    @Test
    public void aPickedAlertToneIsWhatAnAlertPlays() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AtomicReference<MediaPlayer> player = new AtomicReference<>();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player.set(mediaPlayer));
        Activity settings = MainScreenTest.open(Settings.class, null);

        settings.findViewById(R.id.alert_sound).performClick();
        Intent picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));

        api.setShouldOverrideRingerMode(true);
        api.startAlarmSound();
        AppTestUtil.runStartedService(AlarmPlayer.class);
        assertEquals(DataSource.toDataSource(app, tone), shadowOf(player.get()).getDataSource());
    }

    /** Checks the radio button of the latest dialog whose tag is the value, and saves. */
    private static void choose(String value) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        radio(dialog.getWindow().getDecorView(), value).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static RadioButton radio(View view, String tag) {
        if (view instanceof RadioButton && tag.equals(view.getTag())) {
            return (RadioButton) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RadioButton found = radio(((ViewGroup) view).getChildAt(i), tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int indexOf(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).equals(title)) {
                return i;
            }
        }
        throw new AssertionError(title + " is not listed");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
