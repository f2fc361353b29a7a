package com.zentania.newsflash.common;

import static com.zentania.newsflash.common.AppTestUtil.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zentania.newsflash.common.asynctasks.OnActionListener;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.datasets.TwitterArticle;
import com.zentania.newsflash.common.datasets.TwitterProviderData;
import com.zentania.newsflash.common.twitter.TwitterUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TwitterProvidersTest {

    static ProviderData twitterUser(String userId, String name) {
        TwitterProviderData provider = new TwitterProviderData();
        provider.id = TwitterUtils.getInstance().getProviderId(userId);
        provider.channelId = provider.id;
        provider.rssUrl = userId;
        provider.type = 3;
        provider.isCustom = true;
        provider.setProviderName(name);
        return provider;
    }

    static Map<String, TwitterArticle> byId(List<? extends Article> articles) {
        Map<String, TwitterArticle> tweets = new HashMap<>();
        for (Article article : articles) {
            tweets.put(article.articleId, (TwitterArticle) article);
        }
        return tweets;
    }

    @Test
    public void polledTwitterUsersTweetsAreStoredAsArticles() {
        SocialAccounts.signIn(false, true);
        Application app = RuntimeEnvironment.getApplication();
        final Api api = Api.getInstance(ApplicationContext.get(app));
        api.setCustomProviders(Arrays.asList(twitterUser("2001", "Dana Levi"), twitterUser("2002", "TLV Tech News")));

        new CommonBroadcastReceiver().onReceive(app, new Intent("com.zentania.celebs.evt1"));
        AppTestUtil.runStartedService(CustomProvidersService.class);
        until(() -> api.getAllArticles().size() == 4);

        Map<String, TwitterArticle> tweets = byId(api.getAllArticles());
        // The reply is left out; t.co links give way to their display form; the photo is the medium size
        TwitterArticle photo = tweets.get("9002");
        assertEquals("Rehearsal night & new songs", photo.content);
        assertEquals("Dana Levi", photo.title);
        assertEquals("tw_2001", photo.channel);
        assertEquals("https://pbs.twimg.com/profile_images/2001/dana_bigger.jpg", photo.profilePic);
        assertEquals("https://pbs.twimg.com/media/rehearsal.jpg:medium", photo.imageUrl);
        assertEquals("photo", photo.tweetType);
        assertEquals(1200, photo.imageWidth);
        assertEquals("http://twitter.com/danalevi/status/9002/photo/1", photo.attachmentLink);
        assertEquals("Summer tour dates are out! rss.walla.co.il/item/3001", tweets.get("9001").content);
        assertNull(tweets.get("9001").imageUrl);
        assertEquals("TLV Tech News Retweeted Dana Levi", tweets.get("9004").title);
        assertEquals("danalevi", tweets.get("9004").screenName);
        assertEquals("9004", api.getLastTwitterIdForProvider("tw_2002"));
    }

    @Test
    public void aBatchReportsOnceWithTheQuotedTweetsWhenEveryUserAnswered() {
        SocialAccounts.signIn(false, true);
        TwitterUtils.BatchRequest batch = TwitterUtils.getInstance().prepareBatchRequest(ApplicationContext.get(RuntimeEnvironment.getApplication()));
        batch.addRequest(twitterUser("2001", "Dana Levi"));
        batch.addRequest(twitterUser("2002", "TLV Tech News"));
        final List<List<? extends Article>> reports = new ArrayList<>();
        OnActionListener<List<? extends Article>> listener = reports::add;
        batch.execute(listener);
        until(() -> !reports.isEmpty() && reports.get(reports.size() - 1).size() == 4);
        // Until every user has answered there is nothing to report

        assertEquals(1, reports.size());
        TwitterArticle quote = byId(reports.get(0)).get("9003");
        assertEquals("Summer tour dates are out! rss.walla.co.il/item/3001", quote.body);
        assertEquals("danalevi", quote.caption);

        // a user whose tweet has a date of another form answers no tweets, and the batch still reports
        batch = TwitterUtils.getInstance().prepareBatchRequest(ApplicationContext.get(RuntimeEnvironment.getApplication()));
        batch.addRequest(twitterUser("2004", "Old Port Archive"));
        reports.clear();
        batch.execute(listener);
        until(() -> !reports.isEmpty());
        assertEquals(0, reports.get(0).size());
    }
}
