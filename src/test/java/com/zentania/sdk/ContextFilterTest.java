package com.zentania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContextFilterTest {
    static class MiniAppActivity extends Activity {
    }

    private Application context;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.newProcess();
        context = RuntimeEnvironment.getApplication();
        SdkTestSupport.declareMiniAppActivity(context, MiniAppActivity.class);
    }

    private void setForegroundApp(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private String contextPackage(long appId) {
        return Zentania.getInstance(context).getMiniApp(appId).getContentIntent().getStringExtra(Zentania.Consts.CONTEXT_PACKAGE);
    }

    @Test
    public void whiteListedMiniAppShowsOnlyInFrontOfItsApp() {
        setForegroundApp("com.example.launcher");
        ZentaniaPersistentMiniApp app = new ZentaniaPersistentMiniApp(context, MiniAppActivity.class);
        app.setIcon(new byte[]{1});
        ZentaniaApplicationFilterList.WhiteList whiteList = new ZentaniaApplicationFilterList.WhiteList();
        whiteList.addFilter("com.example.other");
        app.setFilterList(whiteList);
        long appId = Zentania.getInstance(context).addMiniApp(app);

        Intent command;
        do {
            command = shadowOf(context).getNextStartedService();
        } while (!command.getComponent().getClassName().equals(ZentaniaContextService.class.getName()));
        Robolectric.buildService(ZentaniaContextService.class, command).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(contextPackage(appId));

        setForegroundApp("com.example.other");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("com.example.other", contextPackage(appId));
    }
}
