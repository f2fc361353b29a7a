/*
 * Replaces every literal occurrence of one string with another and trims the result.
 */
package com.zentania.newsflash.common.converters;

import android.text.TextUtils;

import java.util.Map;

class TextReplaceConverter implements ITextConverter {
    String before;
    String after;

    TextReplaceConverter(String before, String after){
        this.before = before;
        this.after = after;
    }

    public String convert(String str, Map<String, Object> node){
        if(str != null) {
            String converted = str.replace(before, after).trim();
            // An empty result after trimming becomes null, e.g. "  ad " with before "ad" and after
            // "" gives null.
            return !TextUtils.isEmpty(converted) ? converted : null;
        }
        else{
            return null;
        }
    }
}
