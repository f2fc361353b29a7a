package com.zentania.newsflash.common.datasets;

import android.text.TextUtils;

/**
 * Search results compare equal by link alone; hashCode is not overridden to match.
 */
public class SearchResult {
    public int id;
    public String link;
    public String title;
    public String description;
    public long timestamp;
    public String image;

    @Override
    public boolean equals(final Object result) {
        // Casts without a type check, so comparing with an object of another class throws
        // ClassCastException.
        return TextUtils.equals(((SearchResult) result).link, link);
    }

}
