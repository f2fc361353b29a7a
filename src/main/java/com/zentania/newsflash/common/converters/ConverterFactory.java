/*
 * Builds a text converter for one field (image, title or link) of a provider's articles from the
 * bundled providers JSON resource. Each public getter passes a config key to getConverter, which
 * parses the resource, finds the entry whose id equals the provider's RSS URL, and turns that
 * entry's config object into one of the built-in ITextConverter classes by its "type" value. Types
 * none of the built-in branches know go to an optional custom factory held in a static field. A
 * null result means no conversion is configured.
 */
package com.zentania.newsflash.common.converters;

import android.text.TextUtils;

import com.fasterxml.jackson.jr.ob.JSON;
import com.zentania.celebs.R;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.datasets.ProviderData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ConverterFactory {

    /**
     * While set, gets each config whose type no built-in branch recognises; while null, such
     * configs yield no converter.
     */
    private static IConverterFactory customConverterFactory;


    public static ITextConverter getImageConverter(ApplicationContext context, ProviderData provider){
        return getConverter(context, provider, "image_converter");
    }

    public static ITextConverter getTitleConverter(ApplicationContext context, ProviderData provider){
        return getConverter(context, provider, "title_converter");
    }

    public static ITextConverter getLinkConverter(ApplicationContext context, ProviderData provider){
        return getConverter(context, provider, "link_converter");
    }



    /**
     * Re-reads and re-parses the raw resource on each call, so nothing is cached between calls.
     * Returns null when the root has no providers list, no entry's id matches, the matching
     * entries lack configName, the type is unrecognised with no custom factory, or reading fails.
     */
    private static ITextConverter getConverter(ApplicationContext context, ProviderData provider, String configName) {
        InputStream inputStream = context.getResources().openRawResource(R.raw.providers);
        try{
           Map root = JSON.std.mapFrom(inputStream);
            if(root.containsKey("providers")){
                ArrayList<Map> providers = (ArrayList<Map>)root.get("providers");
                Map conf;
                for(Map p : providers){
                    // TextUtils.equals treats two nulls as equal, so a provider with a null rssUrl
                    // matches an entry with no id. Several entries may share an id; the loop moves
                    // on to the next one when a match yields nothing.
                    if(TextUtils.equals(provider.rssUrl, (String) p.get("id"))){
                        if(p.containsKey(configName)){
                            conf = (Map) p.get(configName);
                        }
                        else{
                            conf = null;
                        }
                        if(conf != null){
                            if(TextUtils.equals((String) conf.get("type"), "replace")){
                                return new TextReplaceConverter((String) conf.get("before"), (String) conf.get("after"));
                            }
                            else if(TextUtils.equals((String)conf.get("type"), "replace_multi")){
                                ArrayList<Map<String,String>> pairs = (ArrayList<Map<String, String>>) conf.get("pairs");
                                return new TextReplaceMultiConverter(pairs);
                            }
                            else if(TextUtils.equals((String)conf.get("type"), "trim_after")){
                                return new TrimAfterConverter((String) conf.get("after"));
                            }
                            else if(TextUtils.equals((String)conf.get("type"), "replace_regex")){
                                // Group 0 is the whole match, used when the config gives no group.
                                int group = 0;
                                if(conf.containsKey("group")){
                                    group = (int) conf.get("group");
                                }
                                return new TextReplaceRegexConverter((String) conf.get("regex"), (String) conf.get("replace") ,group);
                            }
                            else if(TextUtils.equals((String)conf.get("type"), "replace_regex_multi")){
                                // Each pair's group number becomes a key and its replace text the
                                // value; a repeated group keeps the last pair's text.
                                String regex = (String) conf.get("regex");
                                Map<Integer, String> mappings = new HashMap<Integer, String>();
                                ArrayList<Map<String, Object>> pairs = (ArrayList<Map<String, Object>>) conf.get("pairs");
                                for(Map<String, Object> pair : pairs){
                                    mappings.put((Integer)pair.get("group"), (String) pair.get("replace"));
                                }
                                return new TextReplaceRegexMultiConverter(regex, mappings);
                            }
                            else if(TextUtils.equals((String)conf.get("type"), "summary_content")){
                                return new ReplaceWithSummaryContentConverter();
                            }
                            else if(customConverterFactory != null){
                                return customConverterFactory.getConverter(context, provider, conf);
                            }
                        }
                    }
                }
            }

        } catch (IOException e) {
            ExceptionHandler.logException(e);

        }
        return null;
    }

}
