package com.zentania.newsflash.common.asynctasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.squareup.okhttp.Interceptor;
import com.zentania.newsflash.Providers;
import com.zentania.newsflash.common.AppTestUtil;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.stubs.server.HostsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RssTaskTest {

    private static List<Article> fetch(String providerId) {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AtomicReference<List<Article>> result = new AtomicReference<>();
        new RssTask(activity, providerId, providerId, null, result::set).run(Providers.providersByKey.get(providerId).rssUrl);
        AppTestUtil.until(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void aBuiltInFeedGivesItsArticlesWithTheirPictures() {
        HostsServer.start();

        // nrg: windows-1255, its own date form, the picture from the description made larger; it
        // is asked past caches
        List<String> asked = new CopyOnWriteArrayList<>();
        Interceptor record = chain -> {
            asked.add(chain.request().urlString());
            return chain.proceed(chain.request());
        };
        Utils.getOkHttpClient().interceptors().add(record);
        List<Article> articles = fetch("nrg");
        Utils.getOkHttpClient().interceptors().remove(record);
        assertTrue(asked.get(0), asked.get(0).contains("?cbstrtlp="));
        assertEquals(2, articles.size());
        Article first = articles.get(1);
        assertEquals("השחקנית מיכל לוי בתפקיד חדש", first.title);
        assertEquals("http://rss.nrg.co.il/online/47/ART1/001.html", first.link);
        assertEquals(1733821200000L, first.date);
        assertEquals("http://rss.nrg.co.il/images/001_465x349.jpg", first.imageUrl);
        assertEquals("nrg", first.providerId);
        assertEquals("nrg", first.providerName);

        // maariv: any picture source, but not its placeholder
        articles = fetch("maariv");
        assertEquals("http://www.maariv.co.il/images/801.jpg", articles.get(1).imageUrl);
        assertNull(articles.get(0).imageUrl);
    }
}
