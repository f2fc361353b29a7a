/*
 * Holds one news provider's settings and converts them to and from a flat JSON object. The
 * convenience constructors chain down to the ten-argument one, which derives id from channelId and
 * locale. fromJson parses a string into a map and hands it to the protected map constructor, or to
 * TwitterProviderData's when type is 3. composeString writes the shared fields into an open JSON
 * object that toString closes, and subclasses append their own keys before closing it. Display
 * names for the provider and its category are resolved lazily from Android string resources and
 * cached in the private fields.
 */
package com.zentania.newsflash.common.datasets;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.fasterxml.jackson.jr.ob.JSON;
import com.fasterxml.jackson.jr.ob.JSONComposer;
import com.fasterxml.jackson.jr.ob.comp.ObjectComposer;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.Utils;

import java.io.IOException;
import java.util.Map;

public class ProviderData {

    public int type;
    public int subType;
    public String channelId;
    public String locale;
    public String rssUrl;
    public String encoding;
    public boolean useCb;
    public boolean isDefault;
    public Map<String, String> extras;
    public String id;
    public boolean isCustom = false;
    public String image;
    public String coverImageId;
    public String location;
    /**
     * These start as the shared empty array so they are non-null by default; the chained
     * constructor replaces keywords only when given a non-null array.
     */
    public String[] countries = EMPTY;
    public String[] languages = EMPTY;
    public String[] keywords = EMPTY;
    public String label;

    /**
     * Either category holds the text directly or categoryResId names a string resource, with 0
     * meaning none; getCategoryName fills category from the resource on first use.
     */
    private String category;
    private int categoryResId;
    private static final String[] EMPTY = new String[0];

    /**
     * A null providerName makes getProviderName(Context) look up a string resource named by
     * channelId; an empty selectionName falls back to the provider name.
     */
    private String providerName;
    private String selectionName;

    public ProviderData() {
    }

    /**
     * id is derived, not passed: channelId "bbc" with locale "en" gives "bbc-en", and a null
     * locale gives just "bbc".
     */
    public ProviderData(final String channelId, final String locale, final boolean isDefault, final String rssUrl, final String encoding, final boolean useCb,
                        final String[] keywords, final String providerName, final Map<String, String> extras, String category) {
        this.channelId = channelId;
        this.locale = locale;
        this.isDefault = isDefault;
        this.rssUrl = rssUrl;
        this.encoding = encoding;
        this.useCb = useCb;
        this.extras = extras;
        if (keywords != null) {
            this.keywords = keywords;
        }
        this.providerName = providerName;
        if (this.locale != null) {
            id = this.channelId + "-" + this.locale;
        } else {
            id = this.channelId;
        }
        this.category = category;
    }

    public ProviderData(final String channelId, final String locale, final boolean isDefault, final String rssUrl,
                        final String encoding, final boolean useCb,
                        final String[] keywords, final String providerName, final Map<String, String> extras) {
        this(channelId, locale, isDefault, rssUrl, encoding, useCb, keywords, providerName, extras, null);
    }

    public ProviderData(final String channelId, final String locale, final boolean isDefault, final String rssUrl,
                        final String encoding, final boolean useCb, final String[] keywords, String providerName) {
        this(channelId, locale, isDefault, rssUrl, encoding, useCb, keywords, providerName, null);
    }

    public ProviderData(final String channelId, final String locale, final boolean isDefault, final String rssUrl,
                        final String encoding, final boolean useCb, final String[] keywords) {
        this(channelId, locale, isDefault, rssUrl, encoding, useCb, keywords, null);
    }

    public ProviderData(final String channelId, final String locale, final boolean isDefault, final String rssUrl,
                        final String encoding, final boolean useCb) {
        this(channelId, locale, isDefault, rssUrl, encoding, useCb, null);
    }

    public ProviderData(final String channelId, final String locale, final boolean isDefault, final String rssUrl,
                        final String encoding) {
        this(channelId, locale, isDefault, rssUrl, encoding, false);
    }

    /**
     * Reads only the keys present, so missing keys keep field defaults; a value of the wrong JSON
     * type fails its cast, is logged and rethrown, and fromJson turns that into a null result.
     * Unlike the chained constructors, id is taken as stored rather than derived.
     */
    protected ProviderData(Map<String, Object> result) {
        try {
            id = (String) result.get("id");
            rssUrl = (String) result.get("rss_url");
            providerName = (String) result.get("name");
            if (result.containsKey("selection_name")) {
                selectionName = (String) result.get("selection_name");
            }
            // A missing or empty channel_id falls back to id, so channelId is set whenever id is.
            if (result.containsKey("channel_id") && !TextUtils.isEmpty((String) result.get("channel_id"))) {
                channelId = (String) result.get("channel_id");
            } else {
                channelId = id;
            }
            if (result.containsKey("image")) {
                image = (String) result.get("image");
            }
            if (result.containsKey("locale")) {
                locale = (String) result.get("locale");
            }
            if (result.containsKey("is_default")) {
                isDefault = (boolean) result.get("is_default");
            }
            if (result.containsKey("encoding")) {
                encoding = (String) result.get("encoding");
            }
            if (result.containsKey("use_cb")) {
                useCb = (boolean) result.get("use_cb");
            }
            if (result.containsKey("category")) {
                category = (String) result.get("category");
            }
            if (result.containsKey("is_custom")) {
                isCustom = (boolean) result.get("is_custom");
            }
            if (result.containsKey("location")) {
                location = (String) result.get("location");
            }
            if (result.containsKey("type")) {
                type = (int) result.get("type");
            }
            if (result.containsKey("subType")) {
                subType = (int) result.get("subType");
            }
            if (result.containsKey("cover_image_id")) {
                coverImageId = (String) result.get("cover_image_id");
            }
        } catch (Exception e) {
            log("JSON Parse Error: " + e);
            throw e;
        }
    }

    /**
     * Setters return this so calls can be chained.
     */
    public ProviderData setProviderName(final String providerName) {
        this.providerName = providerName;
        return this;
    }

    public ProviderData setProviderSelectionName(final String selectionName) {
        this.selectionName = selectionName;
        return this;
    }

    public String getProviderName() {
        return getProviderName(null);
    }

    /**
     * Falls back to the stored provider name without a resource lookup, since no Context is
     * passed.
     */
    public String getProviderSelectionName() {
        if (TextUtils.isEmpty(selectionName)) {
            return getProviderName(null);
        }
        return selectionName;
    }

    /**
     * Looks up a string resource whose name equals channelId and caches it. An unknown name makes
     * getIdentifier return 0, getString then throws, and the method returns null without caching,
     * so a later call tries again. With a null context the stored name, possibly null, is
     * returned.
     */
    public String getProviderName(final Context context) {
        if (providerName == null && context != null) {
            try {
                providerName = context.getString(context.getResources().getIdentifier(channelId, "string", context.getPackageName()));
            } catch (Resources.NotFoundException e) {
                ExceptionHandler.logException(e, "Resource not found", id);
                return null;
            }
        }
        return providerName;
    }

    public ProviderData setCategory(String category) {
        this.category = category;
        return this;
    }

    /**
     * Stores only a resource id; the text is resolved by getCategoryName, and a string already set
     * through the other overload takes precedence.
     */
    public ProviderData setCategory(int id) {
        this.categoryResId = id;
        return this;
    }

    /**
     * context is needed only when category is null and a resource id is set; a failed lookup is
     * logged and returns null, leaving category unset.
     */
    public String getCategoryName(final Context context) {
        if (category == null && categoryResId != 0) {
            try {
                category = context.getString(categoryResId);
            } catch (Resources.NotFoundException e) {
                ExceptionHandler.logException(e, "Resource not found", String.valueOf(categoryResId));
                return null;
            }
        }
        return category;
    }

    /**
     * Returns the object still open so callers can append keys before end and finish; on a write
     * error it returns null, which toString turns into an empty string. Arrays, extras, label and
     * categoryResId are not written, so they are lost on a round trip through fromJson, and a
     * resource-based category survives only if getCategoryName already cached its text.
     */
    protected ObjectComposer<JSONComposer<String>> composeString() {
        ObjectComposer<JSONComposer<String>> stringifiedJson = null;
        try {
            stringifiedJson = JSON.std.composeString().startObject()
                    .put("id", id)
                    .put("name", providerName)
                    .put("selection_name", selectionName)
                    .put("channel_id", channelId)
                    .put("image", image)
                    .put("locale", locale)
                    .put("is_default", isDefault)
                    .put("rss_url", rssUrl)
                    .put("encoding", encoding)
                    .put("use_cb", useCb)
                    .put("category", category)
                    .put("is_custom", isCustom)
                    .put("location", location)
                    .put("type", type)
                    .put("subType", subType)
                    .put("cover_image_id", coverImageId);

        } catch (IOException e) {
            log("JSON Stringify Error: " + e);
            e.printStackTrace();
        }
        return stringifiedJson;
    }

    @Override
    public String toString() {
        String json = "";
        try {
            ObjectComposer<JSONComposer<String>> stringifiedJson = composeString();
            if (stringifiedJson != null) {
                json = stringifiedJson.end().finish();
            }
        } catch (IOException e) {
            log("JSON Stringify Error: " + e);
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Returns null, after logging, for malformed JSON or a field of the wrong type, so callers
     * must check the result.
     */
    public static ProviderData fromJson(final String json) {
        ProviderData data = null;
        try {
            Map result = JSON.std.mapFrom(json);
            // type 3 marks a Twitter provider
            if (result.containsKey("type") && (int) result.get("type") == 3) {
                data = new TwitterProviderData(result);
            } else {
                data = new ProviderData(result);
            }
        } catch (Exception e) {
            log("Invalid provider data - returning null");
            ExceptionHandler.logException(e, "ProviderData", json);
        }
        return data;
    }

    private static void log(final String message) {
        Utils.logDebug(message, ProviderData.class.getSimpleName());
    }

}
