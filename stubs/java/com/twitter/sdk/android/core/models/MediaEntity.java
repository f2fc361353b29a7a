// Stand-in for Twitter Kit's media entity model: a photo or video of a tweet, under the names the
// project reads (c and sizes.a are its own names for media_url_https and sizes.medium).
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class MediaEntity extends UrlEntity {
    @SerializedName("type")
    public String type;
    @SerializedName("media_url_https")
    public String c;
    @SerializedName("sizes")
    public Sizes sizes;

    public static class Sizes {
        @SerializedName("medium")
        public Size a;
    }

    public static class Size {
        @SerializedName("w")
        public int w;
        @SerializedName("h")
        public int h;
    }
}
