package com.zentania.sdk;

import android.content.Context;
import android.widget.FrameLayout;

/* Container whose onBackPressed() can be overridden by subclasses.
 */
class ZentaniaContainer extends FrameLayout {

	ZentaniaContainer(Context context) {
		super(context);
	}

	/**
	 * Returns false by default, meaning back was not consumed.
	 */
	public boolean onBackPressed() {
		return false;
	}
}
