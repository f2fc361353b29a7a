/*
 * Extends Article with tweet-specific fields and keeps the article type fixed at 2. The map
 * constructor lets Article read the shared keys first, then reads the tweet keys. toString appends
 * the same tweet keys to the composer returned by Article's composeString and closes it, so the
 * keys written match the keys read.
 */
package com.zentania.newsflash.common.datasets;

import com.fasterxml.jackson.jr.ob.JSONComposer;
import com.fasterxml.jackson.jr.ob.comp.ObjectComposer;
import com.zentania.newsflash.R;
import com.zentania.newsflash.common.Utils;

import java.io.IOException;
import java.util.Map;

public class TwitterArticle extends Article {

    public String tweetType;
    public String profilePic;
    public int imageWidth;
    public int imageHeight;
    public String screenName;
    public String attachmentLink;
    public String twitterId;
    public String caption;
    public boolean usePlaceholder;
    public String body;

    public TwitterArticle() {
        // 2 is the Twitter article type
        type = 2;
    }

    /**
     * Package-private, so only code in this package builds articles from parsed maps; type is set
     * after super so it ends up 2 whatever the base constructor assigned.
     */
    TwitterArticle(Map<String, Object> result) {
        super(result);
        type = 2;
        if (result.containsKey("tweetType")) {
            tweetType = (String) result.get("tweetType");
        }
        if (result.containsKey("profilePic")) {
            profilePic = (String) result.get("profilePic");
        }
        // Dimensions must arrive as JSON integers; a missing key leaves 0.
        if (result.containsKey("imageWidth")) {
            imageWidth = (int) result.get("imageWidth");
        }
        if (result.containsKey("imageHeight")) {
            imageHeight = (int) result.get("imageHeight");
        }
        if (result.containsKey("screenName")) {
            screenName = (String) result.get("screenName");
        }
        if (result.containsKey("attachmentLink")) {
            attachmentLink = (String) result.get("attachmentLink");
        }
        if (result.containsKey("twitterId")) {
            twitterId = (String) result.get("twitterId");
        }
        if (result.containsKey("usePlaceholder")) {
            usePlaceholder = (boolean) result.get("usePlaceholder");
        }
    }

    @Override
    public String toString() {
        String stringifiedJson = "";
        try {
            ObjectComposer<JSONComposer<String>> composer = composeString();
            if (composer != null) {
                // caption and body are neither read nor written, so they are lost on a round trip.
                stringifiedJson = composer
                        .put("tweetType", tweetType)
                        .put("profilePic", profilePic)
                        .put("imageWidth", imageWidth)
                        .put("imageHeight", imageHeight)
                        .put("screenName", screenName)
                        .put("attachmentLink", attachmentLink)
                        .put("twitterId", twitterId)
                        .put("usePlaceholder", usePlaceholder)
                        .end().finish();
            }
        } catch (IOException e) {
            log("JSON Stringify Error: " + e);
            e.printStackTrace();
        }

        return stringifiedJson;
    }

    /**
     * Vine URLs get the Vine drawable; any other image URL, including null, gets the Twitter one.
     */
    public int getPlaceholder() {
        if (imageUrl != null && imageUrl.startsWith("https://vine.co/v/")) {
            return R.drawable.vine;
        }
        return R.drawable.twitter;
    }

    private static void log(final String message) {
        Utils.logDebug(message, "TwitterArticle");
    }

}
