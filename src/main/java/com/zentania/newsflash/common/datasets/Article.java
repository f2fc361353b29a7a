/*
 * Represents one news item and converts it to and from a flat JSON object. fromJson parses a
 * string into a map, picks the class by the numeric type field (1 for FbArticle, 2 for another
 * subclass, otherwise Article itself), and each constructor reads its keys from that same map.
 * composeString writes the shared fields and leaves the outer JSON object open, so toString here
 * and in subclasses can append more fields before closing it. generateArticleLink reduces an
 * article to the smaller ArticleLink record.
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

public class Article {
    public String articleId;
    public long date;
    public String title;
    public String imageUrl;
    public boolean isVideo;
    public boolean test = false;
    public long arrivalDate = 0;
    public String content;
    public String link;
    public boolean flagged = false;
    /**
     * 0 for a plain article; subclass constructors set other values, and fromJson and
     * generateArticleLink branch on it.
     */
    public int type = 0;
    public String providerId;
    public String providerName;
    public String channel;
    public String extra;
    public boolean read;
    public boolean push;


    public Article(){}

    /**
     * Missing optional keys leave the field defaults, except arrival_date, which falls back to the
     * current time. Values are cast straight from the parsed map, so a key holding a different
     * JSON type throws; the catch logs and rethrows, and fromJson turns that into a null result.
     */
    Article(Map<String, Object> newsObj) {
        try {
            this.articleId = (String) newsObj.get("id");
            this.date = (long) newsObj.get("date");
            if (newsObj.containsKey("title") && !TextUtils.isEmpty((String) newsObj.get("title"))) {
                // Html.fromHtml strips markup and decodes entities, so the stored title is plain
                // text.
                this.title = Html.fromHtml((String) newsObj.get("title")).toString();
            }
            if (newsObj.containsKey("content")) {
                this.content = (String) newsObj.get("content");
            }
            if(newsObj.containsKey("arrival_date")){
                this.arrivalDate = (long) newsObj.get("arrival_date");
            }
            else{
                this.arrivalDate = System.currentTimeMillis();
            }
            if(newsObj.containsKey("test")){
                this.test = (boolean) newsObj.get("test");
            }
            if(newsObj.containsKey("read")){
                this.read = (boolean) newsObj.get("read");
            }
            if(newsObj.containsKey("imgUrl")){
                this.imageUrl = (String) newsObj.get("imgUrl");
            }
            if(newsObj.containsKey("push")){
                this.push = (boolean) newsObj.get("push");
            }
            if(newsObj.containsKey("type")) {
                this.type = (int)newsObj.get("type");
            }
            if(newsObj.containsKey("is_video")){
                this.isVideo =(boolean) newsObj.get("is_video");
            }
            // Test articles skip link, provider and channel, leaving them null; other articles
            // must carry a provider object or the lookup below throws.
            if(!this.test) {
                this.link = (String) newsObj.get("link");
                Map provider = (Map) newsObj.get("provider");
                this.providerId = (String) provider.get("id");

                this.providerName = (String) provider.get("name");
                if(newsObj.containsKey("channel")) {
                    this.channel = (String) newsObj.get("channel");
                }
                else{
                    // Without a channel key the provider id doubles as the channel.
                    this.channel = this.providerId;
                }
            }

        } catch (Exception e) {
            log("JSON Parse Error: " + e);
            throw e;
        }
    }

    /**
     * Returns the composer with the provider object closed but the outer object still open, so
     * callers must call end() on it before finish(). Returns null if writing fails.
     */
    protected ObjectComposer<JSONComposer<String>> composeString(){
        ObjectComposer<JSONComposer<String>> composer = null;
        try {
            composer = JSON.std.composeString().startObject()
                    .put("id", this.articleId)
                    .put("date", this.date)
                    .put("title", this.title)
                    .put("content", this.content)
                    .put("link", this.link)
                    .put("imgUrl", this.imageUrl)
                    .put("arrival_date", this.arrivalDate)
                    .put("test", this.test)
                    .put("read", this.read)
                    .put("push", this.push)
                    .put("channel", this.channel)
                    .put("type", this.type)
                    .put("is_video", this.isVideo)
                    .startObjectField("provider")
                    .put("id",this.providerId)
                    .put("name", this.providerName)
                    .end();
        } catch (IOException e) {
            log("JSON Stringify Error: " + e);
            e.printStackTrace();
        }
        return composer;
    }

    @Override
    public String toString() {
        ObjectComposer<JSONComposer<String>> composer = null;
        String jsonStr = "";
        try {
            composer = composeString();
            if (composer != null) {
                jsonStr = composer.end().finish();
            }
        } catch (IOException e) {
            log("JSON Stringify Error: " + e);
            e.printStackTrace();
        }

        return jsonStr;
    }

    public static Article fromJson(String articleJson){
        Article article;
        try {
            Map newsObj = JSON.std.mapFrom(articleJson);
            // A type value that is not an integer makes the cast throw, which lands in the catch
            // and yields null.
            if(newsObj.containsKey("type") && (int)newsObj.get("type") == 1){

                article = new FbArticle(newsObj);
            }
            else if(newsObj.containsKey("type") && (int)newsObj.get("type") == 2){
                article = new TwitterArticle(newsObj);
            }
            else{
                article = new Article(newsObj);
            }

        } catch (Exception e) {
            log("Invalid article - returning null");
            article = null;
            ExceptionHandler.logException(e, "Article", articleJson);
        }
        return article;
    }

    /**
     * For type 1 the title is replaced by the FbArticle friendly title, so any object whose type
     * is 1 must be an FbArticle for the cast below to hold.
     */
    public ArticleLink generateArticleLink(){
        ArticleLink articleLink = ArticleLink.fromArticle(this);

        if(this.type == 1){
            FbArticle fbArticle = (FbArticle)this;
            articleLink.title = fbArticle.getFriendlyTitle();
        }

        return articleLink;
    }



    private static void log(String msg) {
        Utils.logDebug(msg, Article.class.getSimpleName());
    }
}
