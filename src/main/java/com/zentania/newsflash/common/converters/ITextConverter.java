/*
 * Transforms one extracted string, with the whole source item map passed along for implementations
 * that need other fields.
 */
package com.zentania.newsflash.common.converters;

import java.util.Map;

public interface ITextConverter {

    public String convert(String str, Map<String, Object> node);
}
