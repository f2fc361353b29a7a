/*
 * Article subtype for items of type 1 that adds post, attachment, profile and image size fields.
 * Its map constructor lets Article read the shared keys first and then reads its own keys from the
 * same map, and toString appends those keys to the still open object from composeString before
 * closing it, so its output parses back through Article.fromJson into an FbArticle.
 */
package com.zentania.newsflash.common.datasets;

import android.text.TextUtils;

import com.fasterxml.jackson.jr.ob.JSONComposer;
import com.fasterxml.jackson.jr.ob.comp.ObjectComposer;
import com.zentania.newsflash.common.Utils;

import java.io.IOException;
import java.util.Map;

public class FbArticle extends Article {

    public String postType;
    public String attachmentLink;
    public String attachmentTitle;
    public String attachmentText;
    public String profilePic;
    public String attachmentSourceName;
    /**
     * Image width and height stay 0 when the JSON omits them.
     */
    public int imageWidth;
    public int imageHeight;
    public int profileType;


    public FbArticle(){
        super();
        this.type = 1;
    }
    FbArticle(Map<String, Object> newsObj) {
        super(newsObj);
        // Set after super so type is 1 even if the map carried another value.
        this.type = 1;
        // Post type and attachment link are read without a key check and end up null when absent.
        this.postType = (String) newsObj.get("fbPostType");
        this.attachmentLink = (String) newsObj.get("attachmentLink");
        if(newsObj.containsKey("fbAttachmentTitle")){
            this.attachmentTitle = (String) newsObj.get("fbAttachmentTitle");
        }
        if(newsObj.containsKey("fbAttachmentTxt")){
            this.attachmentText = (String) newsObj.get("fbAttachmentTxt");
        }
        if(newsObj.containsKey("fbProfilePic")){
            this.profilePic = (String) newsObj.get("fbProfilePic");
        }
        if(newsObj.containsKey("fbAttachmentSourceName")){
            this.attachmentSourceName = (String) newsObj.get("fbAttachmentSourceName");
        }
        if(newsObj.containsKey("imageWidth")){
            this.imageWidth = (int) newsObj.get("imageWidth");
        }
        if(newsObj.containsKey("imageHeight")){
            this.imageHeight = (int) newsObj.get("imageHeight");
        }
        if(newsObj.containsKey("fbProfileType")){
            this.profileType = (int) newsObj.get("fbProfileType");
        }
    }

    @Override
    public String toString() {
        ObjectComposer<JSONComposer<String>> composer = null;
        String jsonStr = "";
        try {
            composer = composeString();
            if (composer != null) {
                // These keys go on the same composer before the single end() that closes the outer
                // object.
                jsonStr = composer
                        .put("fbPostType", this.postType)
                        .put("attachmentLink", this.attachmentLink)
                        .put("fbAttachmentTitle", this.attachmentTitle)
                        .put("fbAttachmentTxt", this.attachmentText)
                        .put("fbProfilePic", this.profilePic)
                        .put("fbAttachmentSourceName", this.attachmentSourceName)
                        .put("imageWidth", this.imageWidth)
                        .put("imageHeight", this.imageHeight)
                        .put("fbProfileType", this.profileType)
                        .end()
                        .finish();
            }
        } catch (IOException e) {
            log("JSON Stringify Error: " + e);
            e.printStackTrace();
        }

        return jsonStr;
    }

    /**
     * Builds the post's web address by appending the article id to a fixed site prefix.
     */
    public String getPostLink(){
        return "https://www.facebook.com/" + this.articleId;
    }

    /**
     * Prefers the attachment title, then the article title, treating empty as missing, and finally
     * the provider name, which may be null.
     */
    public String getFriendlyTitle(){
        if(!TextUtils.isEmpty(this.attachmentTitle)){
            return this.attachmentTitle;
        }
        else if(!TextUtils.isEmpty(this.title)){
            return this.title;
        }
        else{
            return this.providerName;
        }
    }

    private static void log(String msg) {
        Utils.logDebug(msg, FbArticle.class.getSimpleName());
    }

}
