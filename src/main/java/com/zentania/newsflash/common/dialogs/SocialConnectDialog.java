/*
 * Shows an alert that explains a Facebook (type 2) or Twitter (type 3) connection request, naming
 * the requester when one is given. The constructor picks the title and message. buildDialog adds
 * one approve button that only dismisses, and createDialog attaches a dismiss listener that calls
 * ActionSelection.onConfirm. Because cancelling an Android dialog also dismisses it, every way of
 * closing it reports a confirm. The optional OnShowListener is called when the dialog appears.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zentania.celebs.R;
import com.zentania.newsflash.common.ApplicationContext;

public class SocialConnectDialog extends BaseAlertDialog {
    private String title;
    private String message;
    private ApplicationContext appContext;
    private ActionSelection selectionListener;
    private OnShowListener showListener;

    public SocialConnectDialog(Activity activity, String requesterName, int type) {
        super(activity, R.layout.scrollable_dialog);
        appContext = getContext();

        // Only types 2 and 3 are handled. Any other type leaves title and message null, so the
        // text view shows nothing.
        switch (type) {
            case 2:
                title = appContext.getString(R.string.facebook_connect_request_title);

                // A non-empty requesterName is inserted into the request string; a null or empty
                // one selects the general wording.
                if (!TextUtils.isEmpty(requesterName))
                    message = appContext.getString(R.string.facebook_connect_request, requesterName);
                else
                    message = appContext.getString(R.string.facebook_general_connect_request);
                break;
            case 3:
                title = appContext.getString(R.string.twitter_connect_request_title);

                if (!TextUtils.isEmpty(requesterName))
                    message = appContext.getString(R.string.twitter_connect_request, requesterName);
                else
                    message = appContext.getString(R.string.twitter_general_connect_request);
                break;
        }

        ((TextView) findViewById(R.id.txt)).setText(message);
        ((TextView) findViewById(R.id.txt)).setTextSize(16);
    }

    @Override
    protected AlertDialog.Builder buildDialog() {
        // The button only dismisses the dialog; the confirm callback comes from the dismiss
        // listener set in createDialog.
        return super.buildDialog().
                setTitle(title).
                setPositiveButton(appContext.getString(R.string.approve).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    private void onConfirm() {
        if (selectionListener != null)
            selectionListener.onConfirm();
    }

    protected AlertDialog createDialog() {
        AlertDialog dialog = super.createDialog();

        // This fires on every dismissal, including the back key or a tap outside.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                onConfirm();
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (showListener != null)
                    showListener.onShow();
            }
        });
        return dialog;
    }

    /**
     * Both listener fields are read only when events happen, so the setters work whether they are
     * called before or after the dialog is created.
     */
    public void setOnShowListener(OnShowListener listener) {
        showListener = listener;
    }

    public void setOnSelectionListener(ActionSelection listener) {
        selectionListener = listener;
    }

    public interface ActionSelection {
        void onConfirm();
    }

    public interface OnShowListener {
        void onShow();
    }
}
