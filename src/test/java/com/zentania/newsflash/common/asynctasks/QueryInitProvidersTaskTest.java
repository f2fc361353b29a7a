package com.zentania.newsflash.common.asynctasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.AppTestUtil;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.stubs.server.HostsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class QueryInitProvidersTaskTest {

    @Test
    public void theFirstRunFindsTheCountryAndPicksTheDefaultChannels() {
        HostsServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ApplicationContext context = ApplicationContext.get(app);
        // the Court Side scores app is installed
        Shadows.shadowOf(app.getPackageManager()).installPackage(packageInfo("com.courtside.scores"));

        AtomicReference<String> country = new AtomicReference<>();
        List<ProviderData> enabled = new ArrayList<>();
        new QueryInitProvidersTask(context, (c, local, enabledChannels) -> {
            enabled.addAll(enabledChannels);
            country.set(c);
        }).run();
        AppTestUtil.until(() -> country.get() != null);

        // no Play services here: the country comes from the web
        assertEquals("il", country.get());
        Api api = Api.getInstance(context);
        assertEquals("il", api.getUserCountry());
        assertEquals(1, enabled.size());
        assertEquals("Court Side, Basketball", enabled.get(0).getProviderName());
        // the catalogue's default channel for Hebrew readers
        assertEquals(1, api.getCustomProviders().size());
        assertTrue(api.getCustomProviders().values().iterator().next().rssUrl.endsWith("/tech.xml"));
    }

    private static android.content.pm.PackageInfo packageInfo(String packageName) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        return info;
    }
}
