/*
 * Ignores the input text and returns the item's summary content converted from HTML to text,
 * falling back to the input when the summary or its content key is missing.
 */
package com.zentania.newsflash.common.converters;

import com.zentania.newsflash.common.Utils;

import java.util.Map;

public class ReplaceWithSummaryContentConverter implements ITextConverter{

    @Override
    public String convert(String str, Map<String, Object> node) {
        if(node.containsKey("summary") && ((Map)node.get("summary")).containsKey("content")){
            String html = (String) ((Map)node.get("summary")).get("content");
            return Utils.fromHtml(html);
        }
        else {
            return str;
        }
    }
}
