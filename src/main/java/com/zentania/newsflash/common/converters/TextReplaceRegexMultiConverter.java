/*
 * Finds the first regex match and replaces the text of each capture group that has a configured
 * replacement.
 */
package com.zentania.newsflash.common.converters;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextReplaceRegexMultiConverter implements ITextConverter {

    private String regex;
    private Map<Integer, String> groupReplacements;

    TextReplaceRegexMultiConverter(String regex, Map<Integer, String> groupReplacements){
        this.regex = regex;
        this.groupReplacements = groupReplacements;
    }

    @Override
    public String convert(String str, Map<String, Object> node) {
        if(str != null) {
            Pattern pattern = Pattern.compile(this.regex);
            Matcher matcher = pattern.matcher(str);
            if(matcher.find()){
                // Groups run from 0 (the whole match) up to groupCount in order; each replacement
                // works on the already changed string and swaps every occurrence of the text
                // captured in the original match. E.g. regex (a)(b) with {1:"x", 2:"y"} turns "ab
                // ab" into "xb xb" and then "xy xy".
                for(int i = 0; i <= matcher.groupCount(); i++){
                    if(this.groupReplacements.containsKey(i)){
                        str = str.replace(matcher.group(i), this.groupReplacements.get(i));
                    }
                }
            }
        }
        return str;
    }
}
