package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.zentania.celebs.R;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.ExceptionHandler;

/**
 * Asks the user to update to the version a push announced. Showing it stamps the time, so
 * Api.showUpdateDialogIfNeeded asks again only hours later.
 */
public class UpdateDialog extends BaseAlertDialog {

    private ApplicationContext context;

    public UpdateDialog(Activity activity) {
        super(activity);

        context = getContext();
    }

    @Override
    protected AlertDialog.Builder buildDialog() {
        return super.buildDialog()
                .setMessage(context.getString(R.string.update_available, context.getString(R.string.app_name)))
                .setPositiveButton(context.getString(R.string.update).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        onConfirm();
                    }
                })
                .setNegativeButton(context.getString(R.string.later).toUpperCase(), null);
    }

    @Override
    protected void onShowDialogCalled() {
        super.onShowDialogCalled();
        Api.getInstance(context).setLastUpdateMessageTime();
    }

    private void onConfirm() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.market_uri)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
    }
}
