package com.zentania.newsflash.common;

import static com.zentania.newsflash.common.AppTestUtil.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.FbArticle;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.fb.FBUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacebookProvidersTest {

    static ProviderData facebookProfile(String profileId, int profileType, String name) {
        ProviderData provider = new ProviderData();
        provider.id = FBUtils.getInstance().getProviderId(profileId, profileType);
        provider.channelId = provider.id;
        provider.rssUrl = profileId;
        provider.type = 2;
        provider.subType = profileType;
        provider.isCustom = true;
        provider.setProviderName(name);
        return provider;
    }

    @Test
    public void polledPagesAndGroupsPostsAreStoredAsArticles() {
        SocialAccounts.signIn(true, false);
        Application app = RuntimeEnvironment.getApplication();
        final Api api = Api.getInstance(ApplicationContext.get(app));
        ProviderData page = facebookProfile("1001", 1, "Tel Aviv Music Scene"), group = facebookProfile("1101", 2, "Jerusalem Runners");
        api.setCustomProviders(Arrays.asList(page, group));
        // Last crawled before the replacement's posts were made
        FbArticle crawled = new FbArticle();
        crawled.providerId = page.id;
        crawled.date = 1733011200000L; // 2024-12-01
        api.setLatestProviderCrawledTime(Arrays.asList(crawled), true);
        crawled.providerId = group.id;
        api.setLatestProviderCrawledTime(Arrays.asList(crawled), true);

        Robolectric.buildService(CustomProvidersService.class).create().startCommand(0, 1);
        until(() -> api.getAllArticles().size() == 3);

        Map<String, FbArticle> posts = new HashMap<>();
        for (Article article : api.getAllArticles()) {
            posts.put(article.articleId, (FbArticle) article);
        }
        FbArticle link = posts.get("1001_501");
        assertEquals("Tickets for the winter festival are on sale.", link.content);
        assertEquals("Summer tour announced", link.attachmentTitle);
        assertEquals("http://rss.walla.co.il/item/3001", link.attachmentLink);
        assertEquals("https://scontent.xx.fbcdn.net/v/501_720x405.jpg", link.imageUrl);
        assertEquals("https://www.facebook.com/1001_501", link.link);
        assertEquals(page.id, link.channel);
        // A photo post: no attachment title, the link is the post, the picture from the subattachment
        FbArticle photo = posts.get("1001_502");
        assertNull(photo.attachmentTitle);
        assertEquals(photo.link, photo.attachmentLink);
        assertEquals("https://scontent.xx.fbcdn.net/v/502_960x640.jpg", photo.imageUrl);
        assertEquals("Friday's run starts at the old station, 6:30.", posts.get("1101_701").content);
    }
}
