package com.zentania.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MiniAppRegistryTest {
    static class MiniAppActivity extends Activity {
    }

    private Context context;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.newProcess();
        context = RuntimeEnvironment.getApplication();
        SdkTestSupport.declareMiniAppActivity(context, MiniAppActivity.class);
    }

    private ZentaniaPersistentMiniApp miniApp(String text) {
        ZentaniaPersistentMiniApp app = new ZentaniaPersistentMiniApp(context, new Intent(context, MiniAppActivity.class));
        app.setIcon(new byte[]{1, 2, 3});
        app.notificationBadgeNumber = 4;
        app.contentText = text;
        app.vibrationPattern = new long[0];
        return app;
    }

    @Test
    public void miniAppsAreStoredAndRestoredUntilRemoved() throws Exception {
        long first = Zentania.getInstance(context).addMiniApp(miniApp("first"));
        long second = Zentania.getInstance(context).addMiniApp(miniApp("second"));
        ZentaniaMiniApp update = Zentania.getInstance(context).getMiniApp(second);
        update.notificationBadgeNumber = 5;
        assertTrue(Zentania.getInstance(context).updateMiniApp(second, update));

        SdkTestSupport.newProcess();
        Zentania zentania = Zentania.getInstance(context);
        ZentaniaMiniApp restored = zentania.getMiniApp(first);
        assertTrue(restored instanceof ZentaniaPersistentMiniApp);
        assertArrayEquals(new byte[]{1, 2, 3}, restored.icon);
        assertEquals(4, restored.notificationBadgeNumber);
        assertEquals("first", restored.contentText.toString());
        assertEquals(0, restored.vibrationPattern.length);
        assertEquals(5, zentania.getMiniAppNotificationBadge(second));

        zentania.removeMiniApp(first);
        assertNull(zentania.getMiniApp(first));
        zentania.removeAllMiniApps();
        assertTrue(zentania.getAllMiniApps().isEmpty());
        SdkTestSupport.newProcess();
        assertTrue(Zentania.getInstance(context).getAllMiniApps().isEmpty());
    }

    @Test
    public void aBaseKindMiniAppIsAddedAndRestored() throws Exception {
        long id = Zentania.getInstance(context).addMiniApp(new ZentaniaMiniApp(context, MiniAppActivity.class, 0).setIcon(new byte[]{1}));
        SdkTestSupport.newProcess();
        assertEquals(0, Zentania.getInstance(context).getMiniApp(id).kind);
    }

    @Test
    public void aVersion6DatabaseIsRecreatedOnUpgrade() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("ZentaniaDatabase"), null);
        db.execSQL("CREATE TABLE MiniApps(APP_ID NUMERIC PRIMARY KEY,CLASS_NAME TEXT,ICON BLOB)");
        db.setVersion(6);
        db.close();
        long id = Zentania.getInstance(context).addMiniApp(miniApp("kept"));
        SdkTestSupport.newProcess();
        assertEquals("kept", Zentania.getInstance(context).getMiniApp(id).contentText.toString());
    }

    @Test
    public void handlersOfTwoKindsAreBothKept() throws Exception {
        long id = Zentania.getInstance(context).addMiniApp(miniApp("handled"));
        Handler closed = new Handler(Looper.getMainLooper());
        MiniAppManager.getInstance(context).registerHandler(id, 4, closed);
        MiniAppManager.getInstance(context).registerHandler(id, 2, new Handler(Looper.getMainLooper()));
        Zentania.getInstance(context).removeMiniApp(id);
        assertTrue(closed.hasMessages(4));
    }

    @Test
    public void bootKeepsOnlyPersistentAndHomeMiniApps() throws Exception {
        long persistent = Zentania.getInstance(context).addMiniApp(miniApp("persistent"));
        long launcher = Zentania.getInstance(context).addMiniApp(new MiniAppLauncher(context, new Intent(context, MiniAppActivity.class)).setIcon(new byte[]{1}));
        long home = Zentania.getInstance(context).addMiniApp(new ZentaniaHomeMiniApp(context, new Intent(context, MiniAppActivity.class)).setIcon(new byte[]{1}));

        SdkTestSupport.newProcess();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        SdkTestSupport.newProcess();
        Zentania zentania = Zentania.getInstance(context);
        assertEquals("persistent", zentania.getMiniApp(persistent).contentText.toString());
        assertTrue(zentania.getMiniApp(home) instanceof ZentaniaHomeMiniApp);
        assertNull(zentania.getMiniApp(launcher));
        assertEquals(2, zentania.getAllMiniApps().size());
    }
}
