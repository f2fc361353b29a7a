/*
 * Search result with a handle and verified flag; equality still compares link.
 */
package com.zentania.newsflash.common.datasets;

public class TwitterSearchResult extends SearchResult {
    public String handle;
    public boolean verified;
}
