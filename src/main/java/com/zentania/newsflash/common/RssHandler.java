package com.zentania.newsflash.common;

import com.zentania.newsflash.ProviderUtils;
import com.zentania.newsflash.Providers;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.ProviderData;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * SAX handler of a built-in provider's RSS feed: one Article per item with a link, in feed order.
 * Title, link and pictures go through the provider's ProviderUtils hooks.
 */
public class RssHandler extends DefaultHandler {

    private final String providerId;
    private final String title;
    private final String url;
    private final ArrayList<Article> articles = new ArrayList<>();
    private Article article;
    private StringBuffer buffer = new StringBuffer();

    public RssHandler(String providerId, String title, String category) {
        this.providerId = providerId;
        this.title = title;
        ProviderData provider = Providers.providersByKey.get(providerId);
        this.url = provider != null ? provider.rssUrl : null;
    }

    public List<Article> getArticleList() {
        return articles;
    }

    /**
     * The element name without its namespace prefix ("content:encoded" gives "encoded").
     */
    private static String name(String localName, String qName) {
        return localName != null && localName.length() > 0 ? localName : qName.substring(qName.indexOf(':') + 1);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = name(localName, qName);
        buffer = new StringBuffer();
        if (name.equalsIgnoreCase("item")) {
            article = new Article();
        } else if (article != null) {
            ProviderUtils.extractRssAttribute(url, providerId, article, name, qName, attributes);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        buffer.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (article == null) {
            return;
        }
        String name = name(localName, qName);
        if (name.equalsIgnoreCase("item")) {
            if (article.link != null) {
                article.providerId = providerId;
                article.providerName = title;
                article.channel = providerId;
                article.articleId = providerId + "_" + Utils.md5(article.link);
                article.arrivalDate = System.currentTimeMillis();
                if (article.date == 0) {
                    article.date = article.arrivalDate;
                }
                articles.add(article);
            }
            article = null;
        } else if (name.equalsIgnoreCase("title")) {
            ProviderUtils.extractTitle(url, providerId, article, trimmed());
        } else if (name.equalsIgnoreCase("link")) {
            ProviderUtils.extractLink(url, providerId, article, trimmed());
        } else if (name.equalsIgnoreCase("pubDate")) {
            SimpleDateFormat format = new Providers().getDateFormat(providerId, null);
            try {
                synchronized (format) {
                    article.date = format.parse(buffer.toString().trim()).getTime();
                }
            } catch (ParseException e) {
                Utils.d("Invalid date " + buffer + " of " + providerId, RssHandler.class.getSimpleName());
            }
        } else {
            ProviderUtils.extractRssElement(url, providerId, article, name, qName, buffer);
        }
    }

    private StringBuffer trimmed() {
        return new StringBuffer(buffer.toString().trim());
    }
}
