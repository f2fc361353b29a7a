/*
 * Per-provider hooks that fill Article fields from RSS element text and shape article links.
 * extractTitle and extractLink copy the whole buffer into the article, while extractRssElement
 * picks an image URL by rules chosen from the provider id and the element's local name, leaving
 * the article untouched for any other pair. The URL, attribute and in-app link hooks do no
 * provider-specific work: the URL comes back as given, attributes are ignored and openInAppLink
 * returns false.
 */
package com.zentania.newsflash;

import android.content.Context;
import android.text.TextUtils;

import com.zentania.newsflash.common.RssUtils;
import com.zentania.newsflash.common.datasets.Article;

import org.xml.sax.Attributes;

/**
 * Provider specific utils methods
 */

public class ProviderUtils {
    /**
     * Get the full article url with provider parameters
     *
     * @param context
     * @param url
     * @param providerId
     * @param openInApp          true if open in app browser
     */
    public static String getProviderArticleUrl(Context context,
                                               String url,
                                               String providerId,
                                               boolean openInApp) {
        // Neither openInApp nor providerId changes the result here.
        return url;
    }

    /**
     * @param url
     * @param providerId
     * @param article
     * @param buffer
     */
    public static void extractTitle(String url, String providerId, Article article, StringBuffer buffer) {
        // The buffer text is taken as it is, with no trimming or unescaping.
        article.title = buffer.toString();
    }

    public static void extractLink(String url, String providerId, Article article, StringBuffer buffer) {
        article.link = buffer.toString();
    }

    /**
     * Extract rss element characters from stringBuffer
     *
     * @param url
     * @param providerId
     * @param article
     * @param localName
     * @param name
     * @param stringBuffer
     */
    public static void extractRssElement(String url,
                                         String providerId,
                                         Article article,
                                         String localName,
                                         String name,
                                         StringBuffer stringBuffer) {
        // Element names match ignoring case, and providerId is compared with TextUtils.equals, so
        // a null id matches no provider and changes nothing.
        if (localName.equalsIgnoreCase("description")) {
            if (TextUtils.equals(providerId, "walla") || TextUtils.equals(providerId, "nana10") || TextUtils.equals(providerId, "guyp")) {
                String imageUrlIndicator = "src=\"";
                int indicatorPosition = stringBuffer.indexOf(imageUrlIndicator);
                // A src value with no closing quote gives no image.
                if (indicatorPosition != -1 && stringBuffer.indexOf("\"", indicatorPosition + imageUrlIndicator.length()) != -1) {
                    String imageUrl = stringBuffer.substring(indicatorPosition + imageUrlIndicator.length(), stringBuffer.indexOf("\"", indicatorPosition + imageUrlIndicator.length()));
                    // Only values ending in lower-case .jpg are used; any other value leaves
                    // imageUrl as it was.
                    if (imageUrl != null && imageUrl.endsWith(".jpg")) {
                        if (TextUtils.equals(providerId, "guyp")) {
                            // Drops the last 12 characters, which include the .jpg, then appends
                            // .jpg again, so .../nameabcdefgh.jpg becomes .../name.jpg.
                            article.imageUrl = imageUrl.substring(0, imageUrl.length() - 12) + ".jpg";
                        } else {
                            article.imageUrl = imageUrl;
                        }
                    }
                }
            } else if (TextUtils.equals(providerId, "nrg")) {
                RssUtils.extractImageFromDescription(article, stringBuffer, true);
                if (article.imageUrl != null) {
                    // A plain text swap of every 135x90 in the URL, so .../p_135x90.jpg becomes
                    // .../p_465x349.jpg; skipped when no image was found.
                    article.imageUrl = article.imageUrl.replace("135x90", "465x349");
                }
            } else if (TextUtils.equals(providerId, "maariv")) {
                RssUtils.extractImageFromDescription(article, stringBuffer, false, true);
                // A URL ending in 257719 is cleared, so such an article ends up with no image.
                if (article.imageUrl != null && article.imageUrl.endsWith("257719")) {
                    article.imageUrl = null;
                }
            }
        } else if (localName.equalsIgnoreCase("encoded")) {
            // omri images come from the encoded element rather than the description, using the
            // same first-src, .jpg-only rule as above.
            if (TextUtils.equals(providerId, "omri")) {
                String imageUrlIndicator = "src=\"";
                int indicatorPosition = stringBuffer.indexOf(imageUrlIndicator);
                // Same src extraction as for descriptions, skipped likewise when the closing quote
                // is missing.
                if (indicatorPosition != -1 && stringBuffer.indexOf("\"", indicatorPosition + imageUrlIndicator.length()) != -1) {
                    String imageUrl = stringBuffer.substring(indicatorPosition + imageUrlIndicator.length(), stringBuffer.indexOf("\"", indicatorPosition + imageUrlIndicator.length()));
                    if (imageUrl != null && imageUrl.endsWith(".jpg")) {
                        article.imageUrl = imageUrl;
                    }
                }
            }
        } else if (localName.equalsIgnoreCase("image435X329")) {
            // For mako and frogi the element text itself is the image URL, taken untrimmed; other
            // providers ignore these elements.
            if (TextUtils.equals(providerId, "mako")) {
                article.imageUrl = stringBuffer.toString();
            }
        } else if (localName.equalsIgnoreCase("image")) {
            if (TextUtils.equals(providerId, "frogi")) {
                article.imageUrl = stringBuffer.toString();
            }
        }
    }

    /**
     * Extract rss element attributes
     *
     * @param url
     * @param providerId
     * @param article
     * @param localName
     * @param name
     * @param attributes
     */
    public static void extractRssAttribute(String url,
                                           String providerId,
                                           Article article,
                                           String localName,
                                           String name,
                                           Attributes attributes) {
    }

    /**
     * @param context
     * @param url
     * @param providerId
     */
    public static boolean openInAppLink(Context context, String url, String providerId) {
        return false;
    }
}
