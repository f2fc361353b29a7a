/*
 * Builds a settings panel from a SettingsLayout and swaps named placeholder views for
 * BaseSwitchButton instances. Each switch writes its setting to SettingsStore and logs analytics
 * on every click. The bubble-size row only cycles a local value, which is saved and reported when
 * the view detaches from the window. The text-balloon row starts hidden and is shown on first
 * attach if a flag in the "uprf" preferences is set. The version row opens a web page and notifies
 * the FooterListener.
 */
package com.zentania.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.TextView;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Settings panel with the full screen and text balloon switches, the bubble size row and the version row.
 */
class FooterView extends ZentaniaContainer {
    /**
     * onUrlOpened fires only after startActivity succeeds. onDetached fires after any bubble-size
     * change has been saved.
     */
    interface FooterListener {
        void onUrlOpened();

        void onDetached();
    }

    private static final String VERSION_INFO_URL = "http://sdk-info.example/version";
    /**
     * Maps each bubble size to its display label, with -1 for the default. The keys also define
     * the cycling order used in nextBubbleSize.
     */
    private final Hashtable<Integer, String> bubbleSizeLabels;
    private PrefStore uiPrefs;
    private int bubbleSize;
    private BaseSwitchButton fullScreenSwitch;
    private BaseSwitchButton hideBalloonSwitch;
    private SettingsStore settings;
    private Context context;
    private SettingsLayout settingsLayout;
    private View hideBalloonRow;
    /**
     * Makes sure the hidden row is revealed at most once, even across repeated attaches.
     */
    private boolean rowShown = false;
    private AnalyticsTracker analytics;
    private FooterListener listener;

    public FooterView(Context context, AnalyticsTracker tracker) {
        super(context);
        this.context = context;
        this.analytics = tracker;
        settings = SettingsStore.from(this.context);
        uiPrefs = new PrefStore("uprf", this.context);
        bubbleSizeLabels = new Hashtable<Integer, String>();
        bubbleSizeLabels.put(-1, CommonUtils.getStringResourceOrDefault("tlp_settings_default_bubble_size", "Default", this.context));
        bubbleSizeLabels.put(20, CommonUtils.getStringResourceOrDefault("tlp_settings_xsmall_bubble_size", "Extra Small", this.context));
        bubbleSizeLabels.put(25, CommonUtils.getStringResourceOrDefault("tlp_settings_small_bubble_size", "Small", this.context));
        bubbleSizeLabels.put(30, CommonUtils.getStringResourceOrDefault("tlp_settings_medium_bubble_size", "Medium", this.context));
        bubbleSizeLabels.put(35, CommonUtils.getStringResourceOrDefault("tlp_settings_large_bubble_size", "Large", this.context));
        bubbleSizeLabels.put(40, CommonUtils.getStringResourceOrDefault("tlp_settings_xlarge_bubble_size", "Extra Large", this.context));
        // Must run after the label table is filled, because buildViews reads labels for the stored
        // size.
        buildViews();
    }

    private void buildViews() {
        this.settingsLayout = new SettingsLayout(this.context, this);
        addView(this.settingsLayout);
        this.fullScreenSwitch = new BaseSwitchButton(this.context);
        CommonUtils.replaceViewWithView(this.settingsLayout.findViewByName("tglFullScreen"), this.fullScreenSwitch);
        // The initial state is set before the listener is attached, and setSwitch never calls it,
        // so setup neither writes settings nor logs events.
        this.fullScreenSwitch.setSwitch(this.settings.isFullScreenEnabled());
        this.fullScreenSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The switch has already toggled at this point, so isSwitchedOn() is the value the
                // user just chose.
                logEvent("<447>" + fullScreenSwitch.isSwitchedOn());
                FooterView.this.settings.setFullScreenEnabled(fullScreenSwitch.isSwitchedOn());
                // Log the event.
                FooterView.this.analytics.sendEventAndFirst("Settings", "Toggle full screen", String.valueOf(fullScreenSwitch.isSwitchedOn()), true);
            }
        });
        // The layout's own text stays unless the string resource exists.
        String keepBubbleInFullScreen = CommonUtils.getStringResource("tlp_settings_keep_bubble_in_full_screen", context);
        if (keepBubbleInFullScreen != null) {
            ((TextView) settingsLayout.findViewByName("tvFullScreen")).setText(keepBubbleInFullScreen);
        }
        final View bubbleSizeRow = this.settingsLayout.findViewByName("rowBubbleSize");
        final TextView bubbleSizeText = (TextView) this.settingsLayout.findViewByName("txtBblSize");
        bubbleSize = settings.getBubbleSize();
        bubbleSizeText.setText(bubbleSizeLabels.get(bubbleSize));
        bubbleSizeRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Changes only the in-memory value. It is saved in onDetachedFromWindow.
                bubbleSize = nextBubbleSize(bubbleSize);
                bubbleSizeText.setText(bubbleSizeLabels.get(bubbleSize));
            }
        });
        String selectBubbleSize = CommonUtils.getStringResource("tlp_settings_select_bubble_size", context);
        if (selectBubbleSize != null) {
            ((TextView) settingsLayout.findViewByName("tvSelectBubbleSize")).setText(selectBubbleSize);
        }
        setTouchHighlight(bubbleSizeRow);
        this.hideBalloonSwitch = new BaseSwitchButton(this.context);
        CommonUtils.replaceViewWithView(this.settingsLayout.findViewByName("tglHideBalloon"), this.hideBalloonSwitch);
        this.hideBalloonSwitch.setSwitch(this.settings.isHideBalloon());
        this.hideBalloonSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                logEvent("<447>" + hideBalloonSwitch.isSwitchedOn());
                FooterView.this.settings.setHideBalloon(hideBalloonSwitch.isSwitchedOn());
                // Log the event.
                FooterView.this.analytics.sendEventAndFirst("Settings", "Toggle prevent text balloon", String.valueOf(hideBalloonSwitch.isSwitchedOn()), true);
            }
        });
        String showTextBalloons = CommonUtils.getStringResource("tlp_settings_show_text_balloons", context);
        if (showTextBalloons != null) {
            ((TextView) settingsLayout.findViewByName("tvHideBalloon")).setText(showTextBalloons);
        }
        hideBalloonRow = this.settingsLayout.findViewByName("rowHideBalloon");
        // Stays hidden until onAttachedToWindow finds the preference flag.
        hideBalloonRow.setVisibility(View.GONE);
        final View versionRow = this.settingsLayout.findViewByName("rowVersion");
        TextView versionLabel = (TextView) this.settingsLayout.findViewByName("tvVersion");
        versionLabel.setText(this.settings.getVersionName());
        versionRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(VERSION_INFO_URL));
                // Needed because the context passed in may not be an Activity.
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // If no app can handle the URL, the exception is swallowed and the listener is not
                // notified. The analytics event below is still sent.
                try {
                    FooterView.this.context.startActivity(browserIntent);
                    if (FooterView.this.listener != null) {
                        FooterView.this.listener.onUrlOpened();
                    }
                } catch (ActivityNotFoundException e) {
                    // do nothing
                }
                // Log the event.
                FooterView.this.analytics.sendEventFlagged("Settings", "Sdk Version Click", true);
            }
        });
        // Returning true consumes the long press, so the normal click (opening the URL) does not
        // also run.
        versionRow.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ((TextView) settingsLayout.findViewByName("lblVersion")).setText(context.getPackageName());
                return true;
            }
        });
        setTouchHighlight(versionRow);
    }

    private void setTouchHighlight(final View view) {
        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // DOWN turns the row yellow. UP plays the click sound and then falls through to
                // CANCEL, and both restore the white background.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setBackgroundColor(0xfff1c40f);
                        break;

                    case MotionEvent.ACTION_UP:
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        // Falls through to restore the background.
                    case MotionEvent.ACTION_CANCEL:
                        view.setBackgroundColor(0xffffffff);
                }
                // Returning false leaves the event unconsumed, so the row's click listener still
                // fires.
                return false;
            }
        });
    }

    /**
     * Returns the smallest key larger than bubbleSize, or wraps around to the smallest key. With
     * keys -1, 20, 25, 30, 35, 40: from 30 it returns 35, from 40 it returns -1, and from an
     * unlisted 27 it returns 30.
     */
    private int nextBubbleSize(int bubbleSize) {
        Enumeration<Integer> en = bubbleSizeLabels.keys();
        int smallest = Integer.MAX_VALUE;
        int next = Integer.MAX_VALUE;
        while (en.hasMoreElements()) {
            int key = en.nextElement();
            if (key < smallest) {
                smallest = key;
            }
            if (key > bubbleSize && key < next) {
                next = key;
            }

        }
        return next == Integer.MAX_VALUE ? smallest : next;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The flag is read on each attach until the row has been shown once.
        if (!rowShown && uiPrefs.getBoolean("uiprf5", false)) {
            rowShown = true;
            hideBalloonRow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Compares against the stored value, so cycling back to the original size writes nothing
        // and sends no event.
        if (bubbleSize != settings.getBubbleSize()) {
            settings.setBubbleSize(bubbleSize);
            analytics.sendEventAndFirst("Settings", "Change bubble size", String.valueOf(bubbleSize), true);
        }
        if (listener != null) {
            listener.onDetached();
        }
    }

    private void logEvent(String message) {
        CommonUtils.logDebugTagged("<448>", message);
    }

    public void setListener(FooterListener listener) {
        this.listener = listener;
    }
}
