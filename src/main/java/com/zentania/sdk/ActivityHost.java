/*
 * Activity operations a host supplies: starting activities for a result (optionally with an
 * options Bundle), building the options menu, moving the task back and handling back presses.
 */
package com.zentania.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

interface ActivityHost {

	void startActivityForResult(Intent intent, int requestCode);

	void startActivityForResultWithOptions(Intent intent, int requestCode, Bundle options);

	boolean onCreateOptionsMenu(Menu menu);

	boolean moveTaskToBack(boolean nonRoot);

	void onBackPressed();
}
