/*
 * Describes where an install or link came from and turns that into providers to add. The same
 * short keys (t, st, rid, p, m, n) are used in the JSON written by toString and read by fromJson,
 * and in the referrer query read by fromReferrerQuery. getProviders then maps the type and
 * referrerId to zero, one or two ProviderData objects, each marked custom.
 */
package com.zentania.newsflash.common.datasets;

import android.text.TextUtils;

import com.fasterxml.jackson.jr.ob.JSON;
import com.fasterxml.jackson.jr.ob.JSONComposer;
import com.zentania.celebs.R;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.fb.FBUtils;
import com.zentania.newsflash.common.twitter.TwitterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class ReferrerData {

    public String type;
    public String subType;
    public String referrerId;
    public String page;
    public String medium;
    public String name;

    public ReferrerData() {
    }

    /**
     * Missing keys leave fields null; a non-string value fails its cast and fromJson returns null.
     */
    private ReferrerData(Map<String, Object> result) {
        if (result.containsKey("t")) {
            type = (String) result.get("t");
        }
        if (result.containsKey("st")) {
            subType = (String) result.get("st");
        }
        if (result.containsKey("rid")) {
            referrerId = (String) result.get("rid");
        }
        if (result.containsKey("p")) {
            page = (String) result.get("p");
        }
        if (result.containsKey("m")) {
            medium = (String) result.get("m");
        }
        if (result.containsKey("n")) {
            name = (String) result.get("n");
        }
    }

    @Override
    public String toString() {
        // On a write error the empty string is returned and the error is only logged.
        String stringifiedJson = "";
        try {
            stringifiedJson = JSON.std.composeString().startObject()
                    .put("t", type)
                    .put("st", subType)
                    .put("rid", referrerId)
                    .put("p", page)
                    .put("m", medium)
                    .put("n", name)
                    .end().finish();
        } catch (IOException e) {
            log("Error stringifying referrer data");
            e.printStackTrace();
        }
        return stringifiedJson;
    }


    public static ReferrerData fromJson(final String json) {
        ReferrerData referrerData = null;
        try {
            Map result = JSON.std.mapFrom(json);
            referrerData = new ReferrerData(result);

        } catch (Exception e) {
            log("Invalid referrer - returning null");
            ExceptionHandler.logException(e, "Referrer", json);
        }
        return referrerData;
    }

    /**
     * Never returns null: an empty query gives an object with all fields null, and a parse error
     * keeps whatever fields were set before it.
     */
    public static ReferrerData fromReferrerQuery(final String query) {
        ReferrerData data = new ReferrerData();
        if (!TextUtils.isEmpty(query)) {
            try {
                Map<String, String> result = Utils.getHashMapFromQuery(query);

                if (result.containsKey("rid")) {
                    data.referrerId = result.get("rid");
                }

                // Without t, type comes from utm_source with a prefix, so utm_source=store gives
                // "source_store"; with neither, type is "" and getProviders returns nothing.
                if (result.containsKey("t")) {
                    data.type = result.get("t");
                } else {
                    if (result.containsKey("utm_source")) {
                        data.type = "source_" + result.get("utm_source");
                    } else {
                        data.type = "";
                    }
                }

                if (result.containsKey("st")) {
                    data.subType = result.get("st");
                }

                if (result.containsKey("m")) {
                    data.medium = result.get("m");
                }

                if (result.containsKey("p")) {
                    data.page = result.get("p");
                }

                if (result.containsKey("n")) {
                    data.name = result.get("n");
                }


            } catch (Exception e) {
                ExceptionHandler.logException(e, "referrer", query);
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Returns a new list on each call, empty when no branch matches.
     */
    public ArrayList<ProviderData> getProviders(final ApplicationContext context) {

        ArrayList<ProviderData> providers = new ArrayList<>();

        // type "" or a missing referrerId yields nothing; a null type passes this check but
        // matches no branch below, so the list is still empty.
        if (TextUtils.equals(type, "") || TextUtils.isEmpty(referrerId)) {
            return providers;
        }

        // Builds a type 2 provider with subType taken from st; referrerId is both stored in rssUrl
        // and used with subType to build the id.
        if (TextUtils.equals(type, "fb")) {
            ProviderData provider = new ProviderData();
            provider.type = 2;
            // A missing or non-numeric subType names no page, so the list stays empty.
            try {
                provider.subType = Integer.valueOf(subType);
            } catch (NumberFormatException e) {
                return providers;
            }
            provider.id = FBUtils.getInstance().getProviderId(referrerId, provider.subType);
            provider.channelId = provider.id;
            // The category is set by resource id, so its text appears only once getCategoryName is
            // called with a Context.
            provider.setCategory(R.string.social);
            provider.isCustom = true;
            provider.rssUrl = referrerId;
            provider.setProviderName(name);
            providers.add(provider);
        } else if (TextUtils.equals(type, "twitter")) {
            ProviderData provider = new ProviderData();
            // type 3 makes ProviderData.fromJson rebuild this provider as TwitterProviderData
            // after a round trip; the id comes from TwitterUtils.
            provider.type = 3;
            provider.id = TwitterUtils.getInstance().getProviderId(referrerId);
            provider.channelId = provider.id;
            provider.setCategory(R.string.social);
            provider.isCustom = true;
            provider.rssUrl = referrerId;
            provider.setProviderName(name);
            providers.add(provider);
        } else if (TextUtils.equals(type, "feedly")) {
            ProviderData provider = new ProviderData();
            // Here referrerId is treated as a feed URL: it becomes rssUrl and the id is derived
            // from it by FeedlyArticle.getIdByRss.
            provider.type = 0;
            provider.id = FeedlyArticle.getIdByRss(referrerId);
            provider.rssUrl = referrerId;
            provider.channelId = provider.id;
            provider.setCategory(R.string.additional_channels);
            provider.isCustom = true;
            provider.setProviderName(name);
            providers.add(provider);
        } else if (TextUtils.equals(type, "multi") && TextUtils.equals(referrerId, "189064565254")) {
            ProviderData provider = new ProviderData();
            provider.type = 2;
            provider.subType = 1;
            provider.id = FBUtils.getInstance().getProviderId("189064565254", provider.subType);
            provider.channelId = "189064565254";
            provider.setCategory(R.string.social);
            provider.isCustom = true;
            provider.rssUrl = "189064565254";
            provider.setProviderName("Featured Page");
            providers.add(provider);

            ProviderData feedProvider = new ProviderData();
            feedProvider.type = 0;
            feedProvider.id = "http://www.feed.example/feed/";
            feedProvider.channelId = "http://www.feed.example/feed/";
            feedProvider.setCategory(R.string.additional_channels);
            feedProvider.isCustom = true;
            feedProvider.rssUrl = "http://www.feed.example/feed/";
            feedProvider.setProviderName("Featured Feed");
            providers.add(feedProvider);
        }

        return providers;
    }

    private static void log(final String message) {
        Utils.logDebug(message, "ReferrerData");
    }
}
