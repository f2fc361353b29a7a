package com.zentania.newsflash.common;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import com.zentania.celebs.R;
import com.zentania.newsflash.common.dialogs.AppPromoDialog;
import com.zentania.newsflash.common.dialogs.BubblePropertiesDialog;
import com.zentania.newsflash.common.dialogs.NotificationFrequencySelection;
import com.zentania.newsflash.common.dialogs.ProviderSelection;
import com.zentania.newsflash.common.dialogs.SortSelection;
import com.zentania.newsflash.common.fb.FBUtils;
import com.zentania.newsflash.common.twitter.TwitterUtils;
import com.zentania.newsflash.common.views.SwitchItem;

/**
 * The settings screen: a switch for each alert and reading setting that Api stores, and buttons
 * for the sources, sort, notification frequency, bubble and alert sound choices. The extra
 * "providers" (AddProvidersBroadcastReceiver) opens the source list at once.
 */
public class InternalSettings extends AppCompatActivity {

    private static final int REQUEST_PICK_SOUND = 1;
    private static final int REQUEST_OVERLAY_PERMISSION = 2;

    private static boolean shown = false;

    private ApplicationContext app;
    private Api api;

    public static boolean isShown() {
        return shown;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = ApplicationContext.get(this);
        api = Api.getInstance(app);
        setContentView(R.layout.settings);

        bindSwitch(R.id.notifications, api.getShouldShowNotifications());
        bindSwitch(R.id.sound, api.getShouldSoundNotification());
        bindSwitch(R.id.override_ringer, api.getShouldOverrideRingerMode());
        bindSwitch(R.id.vibrate, api.getShouldVibrate());
        bindSwitch(R.id.notification_text, api.getShouldShowNotificationText());
        bindSwitch(R.id.floating_bubble, api.getShouldUseZentania());
        bindSwitch(R.id.bubble_badge, api.getShouldShowBubbleBadge());
        bindSwitch(R.id.lock_screen, api.getShouldShowOnLockScreen());
        bindSwitch(R.id.internal_browser, api.getShouldUseInternalBrowser());
        bindSwitch(R.id.article_images, api.getShouldShowArticleImages());
        bindSwitch(R.id.offer_providers, api.getShouldOfferProviders());

        int[] buttons = {R.id.providers, R.id.sort, R.id.frequency, R.id.alert_sound, R.id.bubble_properties,
                R.id.test_alert, R.id.app_promo};
        for (final int id : buttons) {
            findViewById(id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClicked(id);
                }
            });
        }

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        shown = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        shown = false;
    }

    private void handleIntent(Intent intent) {
        if (intent.getBooleanExtra("providers", false)) {
            new ProviderSelection(this, false, intent.getBooleanExtra("addChannels", false)).showDlg();
        }
    }

    private void bindSwitch(final int id, boolean checked) {
        SwitchItem item = findViewById(id);
        item.setChecked(checked);
        item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onSwitchChanged(id, isChecked);
            }
        });
    }

    private void onSwitchChanged(int id, boolean checked) {
        switch (id) {
            case R.id.notifications:
                api.setShouldShowNotifications(checked);
                break;
            case R.id.sound:
                api.setShouldSoundNotification(checked);
                break;
            case R.id.override_ringer:
                api.setShouldOverrideRingerMode(checked);
                break;
            case R.id.vibrate:
                api.setShouldVibrate(checked);
                break;
            case R.id.notification_text:
                api.setShouldShowNotificationText(checked);
                break;
            case R.id.floating_bubble:
                api.setShouldUseZentania(checked);
                if (checked) {
                    Common.showEnableFloatingNotificationsDialog(this, REQUEST_OVERLAY_PERMISSION, null);
                }
                break;
            case R.id.bubble_badge:
                api.setShouldShowBubbleBadge(checked);
                break;
            case R.id.lock_screen:
                api.setShouldShowOnLockScreen(checked);
                break;
            case R.id.internal_browser:
                api.setShouldUseInternalBrowser(checked);
                break;
            case R.id.article_images:
                api.setShouldShowArticleImages(checked);
                break;
            case R.id.offer_providers:
                api.setShouldOfferProviders(checked);
                break;
        }
    }

    private void onButtonClicked(int id) {
        switch (id) {
            case R.id.providers:
                new ProviderSelection(this, false, true).showDlg();
                break;
            case R.id.sort:
                new SortSelection(this).showDlg();
                break;
            case R.id.frequency:
                new NotificationFrequencySelection(this).showDlg();
                break;
            case R.id.alert_sound:
                api.pickSound(this);
                break;
            case R.id.bubble_properties:
                new BubblePropertiesDialog(this).showDlg();
                break;
            case R.id.test_alert:
                Common.generateTestArticle(app);
                break;
            case R.id.app_promo:
                new AppPromoDialog(this).showDlg();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // a Facebook or Twitter sign-in started from the source dialogs reports here
        FBUtils.getInstance().onActivityResult(requestCode, resultCode, data);
        TwitterUtils.getInstance().onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_SOUND && resultCode == RESULT_OK && data != null) {
            Uri sound = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (sound != null) {
                api.setCustomSound(sound);
                api.setSoundCode(5);
            }
        }
    }
}
