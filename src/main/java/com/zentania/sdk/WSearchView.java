package com.zentania.sdk;

import android.content.Context;

public class WSearchView extends BaseSearchView {

    public WSearchView(Context ctx, WAnalytics analytics) {
        super(ctx, analytics);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Client interface to catch external links.
     */
    public interface INavigationListener {
        /**
         * Called with the external URL that should be opened.
         */
        abstract public void onOpenExternalUrl(String url);
    }

    /**
     * Set a {@link INavigationListener} to receive external URLs.
     */
    public void setNavigationListener(final INavigationListener listener) {
        // Adapts the public INavigationListener to the base LinkCallback, so clients never
        // implement the base type.
        super.setNavigationListener(new LinkCallback() {
            @Override
            public void onLinkClicked(String uri) {
                // The listener is captured as given, so a null listener fails only here, when a
                // link is clicked.
                listener.onOpenExternalUrl(uri);
            }
        });
    }
}
