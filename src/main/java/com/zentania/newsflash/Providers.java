/*
 * Defines the fixed list of RSS feeds, the lookup tables derived from it, and per-provider date
 * parsers. The static block walks the ProviderData entries once, in order, building providerIds,
 * keyByProvider and providersByKey from each entry's channelId, locale and isDefault.
 * getDateFormat serves a shared, lazily built map of SimpleDateFormat objects keyed by provider
 * id, with a Default pattern for providers that have no entry.
 */
package com.zentania.newsflash;

import com.zentania.newsflash.common.datasets.ProviderData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Providers ids array
 */

public final class Providers {
    /**
     * The same ids as the feeds below, in the same order, but written out separately rather than
     * derived from them.
     */
    public static final String[] providerNames = new String[]{"walla", "mako", "guyp", "omri", "nana10", "frogi", "nrg", "maariv"};

    public static final ArrayList<String> providerIds;
    public static final Map<String, String> keyByProvider;
    public static final Map<String, ProviderData> providersByKey;

    static {
        ArrayList<ProviderData> providers = new ArrayList<>();
        providers.add(new ProviderData("walla", null, true, "http://rss.walla.co.il/feed/3600", "utf-8"));
        providers.add(new ProviderData("mako", null, true, "http://rcs.mako.co.il/rss/46bbe76404864110VgnVCM1000004801000aRCRD.xml?referer=mivzakon", "utf-8"));
        providers.add(new ProviderData("guyp", null, true, "http://feeds.guyp.co.il/guyp?format=xml&referer=mivzakon", "utf-8"));
        providers.add(new ProviderData("omri", null, true, "http://omritv.co.il/feed?referer=mivzakon", "utf-8", true));
        providers.add(new ProviderData("nana10", null, true, "http://rss.nana10.co.il/?s=216&referer=mivzakon", "utf-8"));
        providers.add(new ProviderData("frogi", null, true, "https://www.frogi.co.il/rss/bidur/index.xml", "utf-8", true));
        providers.add(new ProviderData("nrg", null, true, "http://rss.nrg.co.il/gossip/", "windows-1255", true));
        providers.add(new ProviderData("maariv", null, true, "http://www.maariv.co.il/Rss/RssFeedsRechilot?BeforeArticleID=0", "utf-8", true));

        providerIds = new ArrayList<>();
        Map<String, String> _keyByProvider = new Hashtable<>();
        Map<String, ProviderData> _providersByKey = new Hashtable<>();
        for (ProviderData e : providers) {
            // Keeps first-seen order and skips repeats, so several entries for one channel add its
            // id once.
            if (!providerIds.contains(e.channelId)) {
                providerIds.add(e.channelId);
            }
            // The lookup key is the channel id alone, or channel id, dash and locale when a locale
            // is set; walla with locale en would give walla-en.
            String key = e.channelId;
            if (e.locale != null) {
                key += "-" + e.locale;
            }
            // Only default entries are reachable from a channel id; with two defaults on one
            // channel the later wins, as a repeated key also does in providersByKey.
            if (e.isDefault) {
                _keyByProvider.put(e.channelId, key);
            }
            _providersByKey.put(key, e);
        }
        keyByProvider = Collections.unmodifiableMap(_keyByProvider);
        providersByKey = Collections.unmodifiableMap(_providersByKey);
    }

    /**
     * date format for each provider
     */
    private static volatile Map<String, SimpleDateFormat> dateFormats;

    /**
     * Get the the SimpleDateFormat of RSS provider dateTime element
     *
     * @param providerId
     * @param locale
     * @return the SimpleDateFormat of the RSS provider
     */
    public SimpleDateFormat getDateFormat(String providerId, String locale) {
        // Only providerId picks the format and locale is ignored; an id with no entry, such as
        // mako, gets the Default pattern, which needs a zone offset like +0200 in the text.
        if (getDateFormatsMap().containsKey(providerId)) {
            return getDateFormatsMap().get(providerId);
        } else {
            return getDateFormatsMap().get("Default");
        }
    }

    public Map<String, SimpleDateFormat> getDateFormatsMap() {
        // Lazy creation without a lock: two threads may each build the map, but each is published
        // (volatile) only when full, and the results are the same.
        if (dateFormats == null) {
            initDateFormatsMap();
        }
        return dateFormats;
    }

    private void initDateFormatsMap() {
        Map<String, String> dateFormatStringMap = new HashMap<String, String>();
        // walla and nana10 carry no zone field and nana10 no seconds; nrg expects no space after
        // the comma.
        dateFormatStringMap.put("Default", "EEE, dd MMM yyyy HH:mm:ss Z");
        dateFormatStringMap.put("walla", "EEE, dd MMM yyyy HH:mm:ss");
        dateFormatStringMap.put("nana10", "EEE, dd MMM yyyy HH:mm");
        dateFormatStringMap.put("nrg", "EEE,dd MMM yyyy HH:mm:ss Z");

        // Filled before it is shared: feeds read on other threads must never see it half-built.
        Map<String, SimpleDateFormat> formats = new Hashtable<>(dateFormatStringMap.size());

        for (Map.Entry<String, String> e : dateFormatStringMap.entrySet()) {
            // Locale.ENGLISH keeps EEE and MMM matching English day and month abbreviations
            // whatever the device locale.
            SimpleDateFormat simpleDate = new SimpleDateFormat(e.getValue(), Locale.ENGLISH);
            // Patterns without Z read times as Asia/Jerusalem time; where the text carries an
            // offset, that offset is used instead.
            simpleDate.setTimeZone(TimeZone.getTimeZone("Asia/Jerusalem"));
            formats.put(e.getKey(), simpleDate);
        }
        formats.get("walla").setTimeZone(TimeZone.getTimeZone("Asia/Jerusalem"));
        formats.get("nana10").setTimeZone(TimeZone.getTimeZone("Asia/Jerusalem"));
        dateFormats = formats;
    }
}
