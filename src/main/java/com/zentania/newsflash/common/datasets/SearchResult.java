package com.zentania.newsflash.common.datasets;

import android.text.TextUtils;

/**
 * Search results compare equal by link alone, and hash by it to match.
 */
public class SearchResult {
    public int id;
    public String link;
    public String title;
    public String image;
    public long timestamp;
    public String description;

    @Override
    public boolean equals(final Object result) {
        return result instanceof SearchResult && TextUtils.equals(((SearchResult) result).link, link);
    }

    @Override
    public int hashCode() {
        return link == null ? 0 : link.hashCode();
    }

}
