/*
 * Builds a context menu of extra provider types, each row a label with an icon at its end, and
 * reports the user's pick through Callback. buildDialog pairs two resource arrays index by index
 * into Item objects, wraps them in an ArrayAdapter and sets that adapter on the builder from
 * BaseAlertDialog. A tap maps the chosen Item's string id back to one Callback method. The dialog
 * is built when BaseAlertDialog.showDlg calls buildDialog.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zentania.celebs.R;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.Utils;

import java.util.ArrayList;
import java.util.List;

public class AdditionalProvidersContextMenuDialog extends BaseAlertDialog {

    public interface Callback {
        void onTwitterUsers();

        void onFbPages();

        void onFeedlyProviders();
    }

    private Callback callback;
    /**
     * Field initializers run after the BaseAlertDialog constructor has called init, so getContext
     * already returns the application context here.
     */
    private ApplicationContext appContext = getContext();

    public AdditionalProvidersContextMenuDialog(Activity activity, Callback callback) {
        super(activity);

        this.callback = callback;
    }

    @Override
    protected AlertDialog.Builder buildDialog() {

        // Both arrays are read with the same index below, so the icon array must have at least as
        // many entries as the string array, or the loop throws ArrayIndexOutOfBoundsException.
        int[] optionsMipmaps = Utils.getResIdArray(appContext, R.array.providers_option_icons);
        int[] optionsStringIds = Utils.getResIdArray(appContext, R.array.providers_options);


        List<Item> itemsList = new ArrayList<>();
        for (int i = 0; i < optionsStringIds.length; i++) {
            itemsList.add(new Item(appContext, optionsStringIds[i], optionsMipmaps[i]));
        }

        //convert to array
        final Item[] items = new Item[itemsList.size()];
        itemsList.toArray(items);

        final ListAdapter adapter = new ArrayAdapter<Item>(getContextThemeWrapper(), android.R.layout.select_dialog_item, android.R.id.text1, items) {
            public View getView(int position, View convertView, ViewGroup parent) {

                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);

                // Set on every call, because a recycled row may still show another item's icon.
                tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, items[position].iconResId, 0);

                // only freshly created rows get the padding and text size
                if (convertView == null) {
                    // A recycled convertView already has these settings from when it was first
                    // created, so each row view gets them once.
                    tv.setCompoundDrawablePadding((int) Utils.convertDpToPx(10, appContext));
                    tv.setTextSize(16f);
                }
                return v;
            }

        };

        AlertDialog.Builder builder = super.buildDialog();
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item_position) {
                Item item = (Item) adapter.getItem(item_position);
                // An id that matches no case does nothing, so each entry in the providers_options
                // array needs its own case here to trigger a callback.
                switch (item.stringResId) {
                    case R.string.twitter_users: {
                        callback.onTwitterUsers();
                        break;
                    }
                    case R.string.fb_pages: {
                        callback.onFbPages();
                        break;
                    }
                    case R.string.websites: {
                        callback.onFeedlyProviders();
                        break;
                    }
                }
            }
        });
        return builder;
    }

    /**
     * The adapter displays toString, so label is the visible row text, while stringResId
     * identifies the option when it is clicked.
     */
    public static class Item {
        private final String label;
        private final int stringResId;
        private final int iconResId;

        public Item(Context context, int stringResId, Integer iconResId) {
            this.label = context.getString(stringResId);

            this.stringResId = stringResId;
            this.iconResId = iconResId;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
