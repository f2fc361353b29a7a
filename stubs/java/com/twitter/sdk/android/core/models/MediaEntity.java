// Stand-in for Twitter Kit's media entity model: a photo or video of a tweet, with the fields the
// project reads, under Twitter Kit's names for them.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class MediaEntity extends UrlEntity {
    @SerializedName("type")
    public String type;
    @SerializedName("media_url_https")
    public String mediaUrlHttps;
    @SerializedName("sizes")
    public Sizes sizes;

    public static class Sizes {
        @SerializedName("medium")
        public Size medium;
    }

    public static class Size {
        @SerializedName("w")
        public int w;
        @SerializedName("h")
        public int h;
    }
}
