/*
 * ZentaniaMiniApp subclass that adds icon bytes, a creation time and an enabled flag; setIcon
 * takes either a Bitmap, turned into PNG bytes through CommonUtils, or raw bytes, and returns this
 * so calls can be chained.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Fills ZentaniaMiniApp defaults: type 5, disabled, createdAt 0, app package name.
 */
class MiniAppBuilder extends ZentaniaMiniApp {

	byte[] iconBytes = null;
	long createdAt;
	boolean enabled;

	MiniAppBuilder(Context context, long zentania_id, String title) {
		appId = zentania_id;
		packageName = context.getPackageName();
		kind = 5;
		contentTitle = title;
		createdAt = 0;
		enabled = false;
	}

	/**
	 * Copies only the superclass state; iconBytes, createdAt and enabled keep their defaults of
	 * null, 0 and false.
	 */
	MiniAppBuilder(MiniAppBuilder other) {
		super(other);
	}

	public ZentaniaMiniApp setIcon(Bitmap icon) {
		return setIcon(CommonUtils.toPngBytes(icon));
	}

	public ZentaniaMiniApp setIcon(byte[] iconBytes) {
		this.iconBytes = iconBytes;
		return this;
	}
}
