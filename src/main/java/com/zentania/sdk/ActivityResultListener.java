/*
 * Callback for the request code, result code and Intent that a started activity returns.
 */
package com.zentania.sdk;

import android.content.Intent;

interface ActivityResultListener {

	void onActivityResult(int requestCode, int resultCode, Intent data);
}
