package com.zentania.sdk;

/**
 * Filter with mode 3.
 * See AbstractFilter.
 *
 */
class ThreeFilter extends AbstractFilter {
    private static final long serialVersionUID = 2962287865050433665L;

    /**
     * Sets the mode to 3 for the ThreeFilter.
     */
    public ThreeFilter() {
        // mode is inherited from BrowserFilter; this subclass only fixes it to 3.
        mode = FilterMode.MODE_URL_WHITE_LIST;
    }
}
