/*
 * Builds a per-article context menu for copying, sharing in several forms or opening the article,
 * and passes the chosen action with the article to Callback. buildDialog reads parallel label and
 * icon resource arrays, drops the external-browser option unless the Api setting for the internal
 * browser is on, and wraps the remaining options in an ArrayAdapter of Item rows. A tap looks up
 * the Item at the clicked position and dispatches on its string id, so clicks stay matched after
 * filtering. The Api instance is fetched once in the constructor from the application context.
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
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.datasets.Article;

import java.util.ArrayList;
import java.util.List;

public class ArticleContextMenuDialog extends BaseAlertDialog {

    public interface Callback {
        void onCopyArticle(Article article);

        void onShareImage(Article article);

        void onShareImageText(Article article);

        void onShareText(Article article);

        void onShareArticle(Article article);

        void onOpenArticle(Article article);
    }

    private Callback callback;
    private Article article;
    private Api api;

    /**
     * Initialized after the BaseAlertDialog constructor has run init, so getContext already
     * returns the application context, which the constructor then passes to Api.getInstance.
     */
    private ApplicationContext appContext = getContext();

    public ArticleContextMenuDialog(Activity activity, Article article, Callback callback) {
        super(activity);

        this.article = article;
        this.callback = callback;
        api = Api.getInstance(appContext);
    }

    @Override
    protected AlertDialog.Builder buildDialog() {

        int[] optionsMipmaps = Utils.getResIdArray(appContext, R.array.article_option_icons);
        // The label and icon arrays share the index i, even for skipped entries, so each kept
        // label stays paired with its own icon; the icon array must be at least as long as this
        // one.
        int[] optionsStringIds = Utils.getResIdArray(appContext, R.array.article_options);


        List<Item> itemsList = new ArrayList<>();
        for (int i = 0; i < optionsStringIds.length; i++) {
            // Only this one option is filtered; every other entry is always added.
            if (optionsStringIds[i] == R.string.view_in_external_browser) {
                // this option is only shown when the internal (webview) browser is used
                if (!api.getShouldUseInternalBrowser()) {
                    // we are not using internal browser
                    continue;
                }
            }
            // Example: with six options where the third is skipped, items holds five entries and
            // list position 2 shows the fourth option.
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
                // Positions index the filtered items array, so resolving the Item through the
                // adapter, not the raw option arrays, keeps each click matched to the row that was
                // shown.
                Item item = (Item) adapter.getItem(item_position);
                // An id in article_options with no case here does nothing when tapped.
                switch (item.stringResId) {
                    case R.string.copy_text: {
                        callback.onCopyArticle(article);
                        break;
                    }
                    case R.string.view_in_external_browser:
                        callback.onOpenArticle(article);
                        break;
                    case R.string.share_article:
                        callback.onShareArticle(article);
                        break;
                    case R.string.share_image:
                        callback.onShareImage(article);
                        break;
                    case R.string.share_text:
                        callback.onShareText(article);
                        break;
                    case R.string.share_image_text:
                        callback.onShareImageText(article);
                        break;
                }
            }
        });
        return builder;
    }

    /**
     * The adapter displays toString, so label is the visible row text, while stringResId
     * identifies the option in the click switch.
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
