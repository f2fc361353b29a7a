/*
 * Article subtype with a sort key; ids come from an RSS URL's string hash.
 */
package com.zentania.newsflash.common.datasets;

public class FeedlyArticle extends Article {

    public long sortKey;

    public static String getIdByRss(String rss){
        return String.valueOf(rss.hashCode());
    }
}
