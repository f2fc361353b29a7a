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
        AnalyticsTracker.getInstance2(context).setTrackerId("UA-4-1");
        zentania.removeMiniApp(zentania.addMiniApp(new ZentaniaPersistentMiniApp(context, MiniAppActivity.class).setIcon(new byte[]{1})));

        // Hits go out in batches, 5 s after the first one is queued.
        Map<String, String> hit = null;
        for (int wait = 0; wait < 100 && hit == null; wait++) {
            Thread.sleep(100);
            for (Map<String, String> received : HostsServer.analyticsHits()) {
                if ("UA-4-1".equals(received.get(HitParams.TRACKING_ID))) {
                    hit = received;
                }
            }
        }
        assertNotNull(hit);
        assertEquals(HitParams.HitType.EVENT, hit.get(HitParams.HIT_TYPE));
        assertEquals("Developer", hit.get(HitParams.EVENT_CATEGORY));
        assertEquals("Remove MiniApp", hit.get(HitParams.EVENT_ACTION));
        assertEquals("3", hit.get(HitParams.EVENT_LABEL));
        assertEquals(ZentaniaSDKInfo.ZENTANIA_SDK_VERSION, hit.get(HitParams.APP_VERSION));
        assertEquals("1", hit.get(HitParams.PROTOCOL_VERSION));
        assertNotNull(hit.get(HitParams.CLIENT_ID));
    }
}
