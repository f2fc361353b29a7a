/*
 * Shows an error alert after a failed social connection, using the caller's message. When retrying
 * is allowed, it offers "try again" and "cancel", which call ActionSelection.onRetry and onCancel.
 * Otherwise a single approve button reports onCancel. Taps outside the dialog are ignored, and a
 * back-key cancel is also reported as onCancel. The listener is optional.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zentania.celebs.R;
import com.zentania.newsflash.common.ApplicationContext;

public class SocialConnectFailedDialog extends BaseAlertDialog {
    private ApplicationContext appContext;
    private ActionSelection selectionListener;
    /**
     * Set once in the constructor and read by buildDialog to choose the buttons.
     */
    private boolean retryable;

    public SocialConnectFailedDialog(Activity activity, String message, boolean retry) {
        super(activity, R.layout.scrollable_dialog);
        appContext = getContext();
        retryable = retry;

        ((TextView) findViewById(R.id.txt)).setText(message);
        ((TextView) findViewById(R.id.txt)).setTextSize(16);
    }

    @Override
    protected AlertDialog.Builder buildDialog() {
        AlertDialog.Builder builder = super.buildDialog()
                .setTitle(appContext.getString(R.string.social_connect_error_title));

        if (retryable) {
            // The listener is called before dismiss, so it runs while the dialog is still open.
            builder.setPositiveButton(appContext.getString(R.string.try_again).toUpperCase(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onRetry();
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(appContext.getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onCancel();
                    dialog.dismiss();
                }
            });
        } else {
            // Without a retry option, the only button still reports onCancel, so the listener
            // never receives onRetry.
            builder.setPositiveButton(appContext.getString(R.string.approve).toUpperCase(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onCancel();
                    dialog.dismiss();
                }
            });
        }
        return builder;
    }

    private void onRetry() {
        if (selectionListener != null)
            selectionListener.onRetry();
    }

    private void onCancel() {
        if (selectionListener != null)
            selectionListener.onCancel();
    }

    protected AlertDialog createDialog() {
        AlertDialog dialog = super.createDialog();

        // Button clicks call dismiss rather than cancel, so this cancel listener runs only for the
        // back key and never reports a cancel twice.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                SocialConnectFailedDialog.this.onCancel();
            }
        });

        return dialog;
    }

    public void setOnSelectionListener(ActionSelection listener) {
        selectionListener = listener;
    }

    public interface ActionSelection {
        void onRetry();

        void onCancel();
    }
}
