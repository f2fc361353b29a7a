package com.zentania.newsflash.common;

import android.text.Html;

import com.zentania.newsflash.common.datasets.Article;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the picture of an RSS item in its description html.
 */
public class RssUtils {

    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]*?\\ssrc\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    /**
     * The src of the first img tag, or null.
     *
     * @param imageFilesOnly  skip sources that aren't image files (.jpg, .png, ...), such as
     *                        counters
     * @param decodeEntities  decode html entities in the source (&amp;amp; to &amp;)
     */
    public static String extractImageFromDescription(String html, boolean imageFilesOnly, boolean decodeEntities) {
        if (html == null) {
            return null;
        }
        Matcher matcher = IMG_SRC.matcher(html);
        while (matcher.find()) {
            String url = matcher.group(1).trim();
            if (decodeEntities) {
                url = Html.fromHtml(url).toString();
            }
            if (!imageFilesOnly || Utils.isImageUrl(url)) {
                return url;
            }
        }
        return null;
    }

    public static void extractImageFromDescription(Article article, StringBuffer description, boolean imageFilesOnly) {
        extractImageFromDescription(article, description, imageFilesOnly, false);
    }

    /**
     * Sets article.imageUrl when the description holds a picture.
     */
    public static void extractImageFromDescription(Article article, StringBuffer description, boolean imageFilesOnly, boolean decodeEntities) {
        String url = extractImageFromDescription(description.toString(), imageFilesOnly, decodeEntities);
        if (url != null) {
            article.imageUrl = url;
        }
    }
}
