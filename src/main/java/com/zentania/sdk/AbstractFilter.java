package com.zentania.sdk;

/**
 * Abstract base class for filters built from added filter strings.
 */
abstract class AbstractFilter extends BrowserFilter {

    private static final long serialVersionUID = 3796215694784854668L;

    /**
     * Adds a filter string.
     *
     * @param filter String
     */
    @Override
    public void addFilter(String filter) {
        // Only calls BrowserFilter.addFilter and adds no behaviour.
        super.addFilter(filter);
    }
}
