/*
 * Cuts text off after the first occurrence of a marker string, keeping the marker itself.
 */
package com.zentania.newsflash.common.converters;

import java.util.Map;

public class TrimAfterConverter implements ITextConverter {
    private String after;

    TrimAfterConverter(String after){
        this.after = after;
    }

    @Override
    public String convert(String str, Map<String, Object> node) {
        if(str != null) {
            int index = str.indexOf(this.after);
            // marker not present: nothing to trim
            if(index < 0){
                return str;
            }
            // E.g. marker "?" turns "img.jpg?w=50" into "img.jpg?"; adding the marker's length to
            // the index keeps the marker in the result.
            return str.substring(0, index + this.after.length());
        }
        else{
            return null;
        }
    }
}
