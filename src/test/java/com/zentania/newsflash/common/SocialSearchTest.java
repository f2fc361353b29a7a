package com.zentania.newsflash.common;

import static com.zentania.newsflash.common.AppTestUtil.until;
import static org.junit.Assert.assertEquals;

import com.zentania.newsflash.common.datasets.SearchResult;
import com.zentania.newsflash.common.datasets.TwitterSearchResult;
import com.zentania.newsflash.common.fb.FBUtils;
import com.zentania.newsflash.common.twitter.TwitterUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SocialSearchTest {

    @Test
    public void searchesAnswerTheMatchingTwitterUsersPagesAndOpenGroups() {
        SocialAccounts.signIn(true, true);
        ApplicationContext context = ApplicationContext.get(RuntimeEnvironment.getApplication());
        AtomicReference<List<TwitterSearchResult>> users = new AtomicReference<>();
        AtomicReference<List<SearchResult>> pages = new AtomicReference<>(), groups = new AtomicReference<>();

        TwitterUtils.getInstance().searchUsers("tlv", users::set);
        FBUtils.getInstance().searchPages(context, " haifa ", pages::set, 0);
        FBUtils.getInstance().searchGroups(context, "jerusalem", groups::set, 0);
        until(() -> users.get() != null && pages.get() != null && groups.get() != null);

        // Read as the search dialogs read them: link the profile id, id the type, description the picture
        TwitterSearchResult user = users.get().get(0);
        assertEquals(1, users.get().size());
        assertEquals("2002", user.link);
        assertEquals("TLV Tech News", user.title);
        assertEquals("@tlvtech", user.description);
        assertEquals("https://pbs.twimg.com/profile_images/2002/tlv_bigger.png", user.image);

        SearchResult page = pages.get().get(0);
        assertEquals(1, pages.get().size());
        assertEquals("1002", page.link);
        assertEquals(1, page.id);
        assertEquals("Haifa Food Guide", page.title);
        assertEquals("https://scontent.xx.fbcdn.net/v/1002_200x200.jpg", page.image);

        // The closed group is left out; the open one says so
        assertEquals(1, groups.get().size());
        assertEquals("1101", groups.get().get(0).link);
        assertEquals(2, groups.get().get(0).id);
        assertEquals(context.getString(com.zentania.celebs.R.string.open_group), groups.get().get(0).description);
    }
}
