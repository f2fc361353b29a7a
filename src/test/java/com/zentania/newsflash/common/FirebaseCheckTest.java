package com.zentania.newsflash.common;

import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FirebaseCheckTest {

    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void theTopicCheckAlarmRenewsAnOldSubscription() throws Exception {
        // the check runs below O, on a device whose topics were never subscribed
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("prf10", Context.MODE_PRIVATE).edit().clear().commit();
        String token = FirebaseInstanceId.getInstance().getToken();

        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if ("com.zentania.celebs.prs1".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarm.operation.send();
            }
        }
        AppTestUtil.runStartedService(FirebaseCheckService.class);
        FirebaseRefreshTokenService refresh = AppTestUtil.runStartedService(FirebaseRefreshTokenService.class).get();
        AppTestUtil.until(() -> shadowOf(refresh).isStoppedBySelf());

        assertNotEquals(token, FirebaseInstanceId.getInstance().getToken());

        // Firebase hands the new token on; the next check finds the topics fresh, and stops too
        Robolectric.buildService(FirebaseMessagingServiceExt.class).create().get().onNewToken(FirebaseInstanceId.getInstance().getToken());
        FirebaseCheckService check = Robolectric.buildService(FirebaseCheckService.class).create().startCommand(0, 2).get();
        AppTestUtil.until(() -> shadowOf(check).isStoppedBySelf());
    }
}
