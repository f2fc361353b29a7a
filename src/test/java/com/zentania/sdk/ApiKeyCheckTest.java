package com.zentania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiKeyCheckTest {
    static class MiniAppActivity extends Activity {
    }

    @Test
    public void withoutAKeyTheMissingKeyNoticeIsPostedAndNothingReachesTheUiService() throws Exception {
        SdkTestSupport.newProcess();
        Application context = RuntimeEnvironment.getApplication();
        SdkTestSupport.declareMiniAppActivity(context, MiniAppActivity.class);
        Zentania zentania = Zentania.getInstance(context);
        long appId = zentania.addMiniApp(new ZentaniaPersistentMiniApp(context, MiniAppActivity.class).setIcon(new byte[]{1}));
        zentania.showMiniApp(appId);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(notifications).getNotification(34050);
        assertEquals("Missing Zentania API key", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(notice.contentIntent.isImmutable());
        assertTrue(shadowOf(context).getBoundServiceConnections().isEmpty());
    }
}
