/*
 * Finds the first regex match and replaces the text of one capture group with a fixed string.
 */
package com.zentania.newsflash.common.converters;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextReplaceRegexConverter implements ITextConverter{
    private String regex;
    private String replacement;
    private int group;

    TextReplaceRegexConverter(String regex, String replacement, int group){
        this.regex = regex;
        this.replacement = replacement;
        this.group = group;
    }
    @Override
    public String convert(String str, Map<String, Object> node) {
        if(str != null) {
            Pattern pattern = Pattern.compile(this.regex);
            Matcher matcher = pattern.matcher(str);
            if(matcher.find()){
                // String.replace swaps every occurrence of the group's text, not only the matched
                // span: with regex (\d+)px, group 1 and replacement "0", the input "10px 10"
                // becomes "0px 0".
                return str.replace(matcher.group(this.group), this.replacement);
            }
        }
        return str;
    }
}
