package com.zentania.newsflash.common.asynctasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zentania.newsflash.common.AppTestUtil;
import com.zentania.newsflash.common.datasets.SearchResult;
import com.zentania.stubs.server.HostsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RssSearchTaskTest {

    private static List<SearchResult> search(String query) {
        AtomicReference<List<SearchResult>> result = new AtomicReference<>();
        new RssSearchTask(0, result::set).run(query);
        AppTestUtil.until(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void aKeywordFindsTheFeedsThatMatchIt() {
        HostsServer.start();

        List<SearchResult> results = search(" gadget ");
        assertEquals(1, results.size());
        assertEquals("http://feeds.example.com/tech.xml", results.get(0).link);
        assertEquals("Gadget Weekly", results.get(0).title);
        assertEquals("http://feeds.example.com/images/gadget-weekly.png", results.get(0).image);

        assertTrue(search("no such feed").isEmpty());
    }
}
