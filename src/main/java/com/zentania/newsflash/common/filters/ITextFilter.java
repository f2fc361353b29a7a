package com.zentania.newsflash.common.filters;

import java.util.Map;

/**
 * Decides whether an article is kept by one of its text fields.
 */
public interface ITextFilter {

    /**
     * True keeps the article; node is the raw article JSON.
     */
    boolean filter(String str, Map<String, Object> node);
}
