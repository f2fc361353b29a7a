/*
 * Applies a list of literal before/after replacements in list order, each working on the output of
 * the previous one.
 */
package com.zentania.newsflash.common.converters;

import java.util.ArrayList;
import java.util.Map;

public class TextReplaceMultiConverter implements ITextConverter {
    private ArrayList<Map<String,String>> pairs;

    TextReplaceMultiConverter(ArrayList<Map<String,String>> pairs){
        this.pairs = pairs;

    }

    public String convert(String str, Map<String, Object> node){
        if(str != null) {
            for(Map<String,String> pair : pairs){
                // Trimming after each pair removes edge spaces a replacement exposes before the
                // next pair runs; unlike the single-pair converter, an empty result stays empty
                // rather than null.
                str = str.replace(pair.get("before"), pair.get("after")).trim();
            }
            return str;
        }
        else{
            return null;
        }
    }
}
