// Stand-in for Twitter Kit's URL entity model: a t.co link in a tweet and what it stands for.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class UrlEntity {
    @SerializedName("url")
    public String url;
    @SerializedName("expanded_url")
    public String expandedUrl;
    @SerializedName("display_url")
    public String displayUrl;
}
