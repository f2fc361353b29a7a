/*
 * Serializable filter holding a list of filter strings and an int mode taken from the FilterMode
 * constants, plus a fixed list of two browser package names.
 */
package com.zentania.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

class BrowserFilter implements Serializable {

	private static final long serialVersionUID = -6924074784356070269L;

	static final ArrayList<String> browserPackages =
			new ArrayList<String>(Arrays.asList(
					"com.android.chrome",
					"com.android.browser"
			));
	ArrayList<String> filters;
	int mode;

	BrowserFilter() {
		filters = new ArrayList<String>();
	}

	/**
	 * A null copy leaves filters null and mode 0, which matches no FilterMode constant; otherwise
	 * the list is copied, so the two filters don't share it.
	 */
	BrowserFilter(BrowserFilter copy) {
		if (copy != null) {
			filters = new ArrayList<String>(copy.filters);
			mode = copy.mode;
		}
	}

	void addFilter(String s) {
		filters.add(s);
	}

	public void clearFilters() {
		filters.clear();
	}

	class FilterMode {

		static final int MODE_WHITE_LIST = 1;
		static final int MODE_BLACK_LIST = 2;
		static final int MODE_URL_WHITE_LIST = 3;
		static final int MODE_URL_BLACK_LIST = 4;
	}
}
