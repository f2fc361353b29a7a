/*
 * Lightweight reference to an article holding its id, link, title, type and provider id, read and
 * written with the same JSON keys Article uses. It is built either from an Article by fromArticle
 * or from a JSON string by fromJson, and toString writes it back out.
 */
package com.zentania.newsflash.common.datasets;

import android.text.Html;
import android.text.TextUtils;

import com.fasterxml.jackson.jr.ob.JSON;
import com.fasterxml.jackson.jr.ob.JSONComposer;
import com.fasterxml.jackson.jr.ob.comp.ObjectComposer;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.Utils;

import java.io.IOException;
import java.util.Map;

public class ArticleLink {
    public String articleId;
    public String link;
    public String title;
    public int type;
    public String providerId;

    /**
     * -1 marks a link not tied to an article type; fromArticle overwrites it with the article's
     * type.
     */
    public ArticleLink(){
        this.type = -1;
    }

    /**
     * This constructor does not chain to the no-arg one, so a missing type key leaves type at 0,
     * not -1. A missing provider object makes the lookup throw, which is logged and rethrown.
     */
    ArticleLink(Map<String, Object> newsObj) {
        try {
            this.articleId = (String) newsObj.get("id");
            this.link = (String) newsObj.get("link");
            if (newsObj.containsKey("title") && !TextUtils.isEmpty((String) newsObj.get("title"))) {
                this.title = Html.fromHtml((String) newsObj.get("title")).toString();
            }
            if(newsObj.containsKey("type")) {
                this.type = (int)newsObj.get("type");
            }
            Map provider = (Map)newsObj.get("provider");
            this.providerId = (String) provider.get("id");

        } catch (Exception e) {
            log("JSON Parse Error: " + e);
            throw e;
        }
    }

    /**
     * Null input and any parse or field error both return null; errors are also reported through
     * ExceptionHandler.
     */
    public static ArticleLink fromJson(String articleJson){
        try {
            if(articleJson != null) {
                Map newsObj = JSON.std.mapFrom(articleJson);
                return new ArticleLink(newsObj);
                }
        } catch (Exception e) {
            ExceptionHandler.logException(e, "Article", articleJson);

        }
        return null;
    }

    public static ArticleLink fromArticle(Article article){
        ArticleLink articleLink = new ArticleLink();
        articleLink.articleId = article.articleId;
        articleLink.link = article.link;
        articleLink.title = article.title;
        articleLink.type = article.type;
        articleLink.providerId = article.providerId;
        return articleLink;
    }

    @Override
    public String toString() {
        ObjectComposer<JSONComposer<String>> composer = null;
        String jsonStr = "";
        try {

            // The end() after the provider fields closes only the nested object; the second end()
            // below closes the outer one.
            composer = JSON.std.composeString().startObject()
                    .put("id", this.articleId)
                    .put("title", this.title)
                    .put("link", this.link)
                    .put("type", this.type)
                    .startObjectField("provider")
                    .put("id",this.providerId)
                    .end();
            if (composer != null) {
                jsonStr = composer.end().finish();
            }
        } catch (IOException e) {
            log("JSON Stringify Error: " + e);
            e.printStackTrace();
        }

        return jsonStr;
    }



    private static void log(String msg) {
        Utils.logDebug(msg, ArticleLink.class.getSimpleName());
    }
}
