package com.zentania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;

import com.zentania.stubs.server.HostsServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsHitsTest {
    static class MiniAppActivity extends Activity {
    }

    @Test
    public void removingAMiniAppPostsAnEventHit() throws Exception {
        HostsServer.start();
        SdkTestSupport.newProcess();
        Application context = RuntimeEnvironment.getApplication();
        SdkTestSupport.declareMiniAppActivity(context, MiniAppActivity.class);
        Zentania zentania = Zentania.getInstance(context);
        AnalyticsTracker.getZentaniaInstance(context).setTrackerId("UA-4-1");
        zentania.removeMiniApp(zentania.addMiniApp(new ZentaniaPersistentMiniApp(context, MiniAppActivity.class).setIcon(new byte[]{1})));

        Map<String, String> hit = waitForHit("UA-4-1", "Remove MiniApp");
        assertEquals(HitParams.HitType.EVENT, hit.get(HitParams.HIT_TYPE));
        assertEquals("Developer", hit.get(HitParams.EVENT_CATEGORY));
        assertEquals("3", hit.get(HitParams.EVENT_LABEL));
        assertEquals(ZentaniaSDKInfo.ZENTANIA_SDK_VERSION, hit.get(HitParams.APP_VERSION));
        assertEquals("1", hit.get(HitParams.PROTOCOL_VERSION));
        assertNotNull(hit.get(HitParams.CLIENT_ID));
    }

    @Test
    public void aSettingsEventKeepsItsLabelAndAWideScreenIsLandscape() throws Exception {
        HostsServer.start();
        SdkTestSupport.newProcess();
        AnalyticsTracker tracker = AnalyticsTracker.getZentaniaInstance(RuntimeEnvironment.getApplication());
        tracker.setTrackerId("UA-4-2");
        tracker.updateOrientationBySize(800, 400);
        tracker.sendEventAndFirst("Settings", "Change bubble size", "2", true);

        Map<String, String> hit = waitForHit("UA-4-2", "Change bubble size");
        assertEquals("2", hit.get(HitParams.EVENT_LABEL));
        assertEquals("Landscape", hit.get(HitParams.CUSTOM_DIMENSION_1));
    }

    /** Hits go out in batches, 5 s after the first one is queued. */
    private static Map<String, String> waitForHit(String trackingId, String action) throws InterruptedException {
        for (int wait = 0; wait < 100; wait++) {
            Thread.sleep(100);
            for (Map<String, String> received : HostsServer.analyticsHits()) {
                if (trackingId.equals(received.get(HitParams.TRACKING_ID)) && action.equals(received.get(HitParams.EVENT_ACTION))) {
                    return received;
                }
            }
        }
        throw new AssertionError("no hit for " + trackingId);
    }
}
