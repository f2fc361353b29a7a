package com.zentania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MiniAppActivityTest {
    public static class MiniAppActivity extends ZentaniaActivities.AppCompatActivity {
    }

    @Test
    public void miniAppActivityReportsFocusAndUnfocus() throws Exception {
        SdkTestSupport.newProcess();
        Application context = RuntimeEnvironment.getApplication();
        SdkTestSupport.declareMiniAppActivity(context, MiniAppActivity.class);
        Zentania zentania = Zentania.getInstance(context);
        long appId = zentania.addMiniApp(new ZentaniaPersistentMiniApp(context, MiniAppActivity.class).setIcon(new byte[]{1}));

        // The UI service's reply when the bubble is tapped, then the app service that starts the activity.
        Message tap = Message.obtain();
        tap.what = 2;
        Bundle data = new Bundle();
        data.putLong(SdkConstants.ExtraKeys.EXTRA_P1, appId);
        tap.setData(data);
        MiniAppManager.getInstance(context).new ReplyHandler(Looper.getMainLooper()).handleMessage(tap);
        Robolectric.buildService(ZentaniaAppService.class).create();

        ActivityController<MiniAppActivity> activity =
                Robolectric.buildActivity(MiniAppActivity.class, shadowOf(context).getNextStartedActivity()).setup();
        assertEquals(appId, zentania.getVisibleAppId());
        activity.pause().stop();
        assertEquals(0, zentania.getVisibleAppId());
    }

    @Test
    public void theProxyWithoutATargetIntentFinishes() throws Exception {
        SdkTestSupport.newProcess();
        Intent proxy = new Intent(RuntimeEnvironment.getApplication(), ZentaniaProxyActivity.class)
                .putExtra(SdkConstants.PushPrefKeys.PUSH_PREF_KEY_2, 1);
        assertTrue(Robolectric.buildActivity(ZentaniaProxyActivity.class, proxy).setup().get().isFinishing());
    }
}
