package com.zentania.sdk;

/**
 * Filter with mode 4.
 * See AbstractFilter.
 *
 */
final class FourFilter extends AbstractFilter {
    private static final long serialVersionUID = -710071352166997280L;

    /**
     * Sets the mode to 4 for the FourFilter.
     */
    public FourFilter() {
        // mode is inherited from BrowserFilter; this subclass only fixes it to 4.
        mode = FilterMode.MODE_URL_BLACK_LIST;
    }
}
