/*
 * A plain search provider record whose setters return this, so id, name and url can be set in one
 * chained expression.
 */
package com.zentania.newsflash.common.datasets;

public class SearchProviderData {

    public int id;
    public String name;
    public String url;

    public SearchProviderData() {
    }

    public SearchProviderData setId(final int id) {
        this.id = id;
        return this;
    }

    public SearchProviderData setName(final String name) {
        this.name = name;
        return this;
    }

    public SearchProviderData setUrl(final String url) {
        this.url = url;
        return this;
    }

}
