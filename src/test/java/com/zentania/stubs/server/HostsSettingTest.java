package com.zentania.stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// Under Robolectric, as the app runs; a plain Application, since only the JVM's HTTP stack is looked at
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HostsSettingTest {
    @Test
    public void theAppsHttpStackReachesTheReplacementServer() throws Exception {
        HostsServer.start();

        // OkHttp 2, the app's own client, over TLS with the certificate the build made
        Response search = new OkHttpClient().newCall(new Request.Builder()
                .url("https://cloud.feedly.com/v3/search/feeds?count=30&query=walla").build()).execute();
        assertEquals(200, search.code());
        assertTrue(search.body().string().contains("\"feedId\":\"feed/http://rss.walla.co.il/feed/3600\""));

        // HttpURLConnection, OkHttp underneath as on Android: a GET in streaming mode, as the Facebook SDK sends
        HttpURLConnection graph = (HttpURLConnection) new URL("https://graph.facebook.com/v8.0/1001?fields=id,name").openConnection();
        graph.setChunkedStreamingMode(0);
        assertEquals(200, graph.getResponseCode());
        try (InputStream in = graph.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"name\":\"Tel Aviv Music Scene\""));
        }
    }
}
