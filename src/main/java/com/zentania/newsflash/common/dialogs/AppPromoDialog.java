/*
 * Shows a scrollable promo dialog whose text names an app and offers two buttons: download, which
 * opens the promo link, and cancel. Both buttons dismiss the dialog afterwards.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zentania.celebs.R;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.Common;

public class AppPromoDialog extends BaseAlertDialog {

    private ApplicationContext appContext = getContext();

    public AppPromoDialog(Activity activity) {
        // Passing a layout makes BaseAlertDialog inflate it into its dialogView, which
        // findViewById below needs; the constructor without a layout leaves that view null, and
        // the lookup would throw NullPointerException.
        super(activity, R.layout.scrollable_dialog);

        TextView txt = (TextView) findViewById(R.id.txt);
        // The app name string fills the format argument of the promo text.
        txt.setText(appContext.getString(R.string.zentania_app_promo_txt,
                appContext.getString(R.string.zentania_app_promo_name)));
        txt.setTextSize(16);

    }

    @Override
    protected AlertDialog.Builder buildDialog() {
        AlertDialog.Builder builder = super.buildDialog();

        // positive button
        builder.setPositiveButton(appContext.getString(R.string.download).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The link is opened before dismissing, because getContext returns null once the
                // dialog's view is detached and destroy clears the context.
                onConfirm();
                dialog.dismiss();
            }
        });

        // negative button
        builder.setNegativeButton(appContext.getString(R.string.cancel).toUpperCase(), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        return builder;
    }

    private void onConfirm() {
        Common.openPromoAppLink(getContext());
    }
}
