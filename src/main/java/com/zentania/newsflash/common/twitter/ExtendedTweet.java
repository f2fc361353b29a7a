package com.zentania.newsflash.common.twitter;

import com.google.gson.annotations.SerializedName;
import com.twitter.sdk.android.core.models.MediaEntity;
import com.twitter.sdk.android.core.models.UrlEntity;
import com.twitter.sdk.android.core.models.User;

import java.util.List;

/**
 * Gson target for a tweet of statuses/user_timeline in extended mode, where the whole text comes
 * in "full_text". Only the fields extractTweet reads are kept.
 */
public class ExtendedTweet {

    @SerializedName("created_at")
    public String createdAt;

    @SerializedName("id_str")
    public String idStr;

    @SerializedName("full_text")
    public String fullText;

    @SerializedName("user")
    public User user;

    @SerializedName("entities")
    public Entities entities;

    @SerializedName("extended_entities")
    public Entities extendedEntities;

    @SerializedName("quoted_status")
    public ExtendedTweet quotedStatus;

    @SerializedName("retweeted_status")
    public ExtendedTweet retweetedStatus;

    public static class Entities {

        @SerializedName("urls")
        public List<UrlEntity> urls;

        @SerializedName("media")
        public List<MediaEntity> media;
    }
}
