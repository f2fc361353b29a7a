/*
 * Adds one menu action to InternalMainScreen: the item with id R.id.facebook opens a fixed web
 * page through a view intent in a new task. If no app can handle that intent, a short toast shows
 * instead, and every other item goes to the superclass handler.
 */
package com.zentania.newsflash;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.view.MenuItem;
import android.widget.Toast;

import com.zentania.celebs.R;
import com.zentania.newsflash.common.InternalMainScreen;

public class MainScreen extends InternalMainScreen {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.facebook) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://www.facebook.com/pages/example-news/100000000000000"));
            //Let the browser reuse the window it opened for this app
            i.putExtra(Browser.EXTRA_APPLICATION_ID,
                    getPackageName());
            //Start in a new task
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, getString(R.string.browser_app_not_exist), Toast.LENGTH_SHORT).show();
            }
            // The item counts as handled even when only the toast was shown.
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
