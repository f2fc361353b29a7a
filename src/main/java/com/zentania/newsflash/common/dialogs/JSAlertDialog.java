/*
 * Shows a WebView JavaScript alert message with a single approve button. Any dismissal confirms
 * the pending JsResult, so the page always gets its answer. The dialog cannot be cancelled by back
 * or by an outside tap.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.JsResult;

import androidx.appcompat.app.AlertDialog;

import com.zentania.celebs.R;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.ExceptionHandler;

public class JSAlertDialog extends BaseAlertDialog {

	private JsResult result;
	private String message;
	private ApplicationContext context;

	public JSAlertDialog(Activity activity, String message, JsResult result) {

		super(activity);

		context = getContext();

		this.message = message;
		this.result = result;
	}

	@Override
	protected AlertDialog.Builder buildDialog() {

		return super.buildDialog()
				.setMessage(message)
				.setPositiveButton(context.getString(R.string.approve).toUpperCase(), new DialogInterface.OnClickListener() {
					// Left empty because closing the dialog after the click reaches the dismiss
					// listener, which does the confirming.
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						onConfirm();
					}
				}).setCancelable(false);
	}

	/**
	 * Any exception from confirming the JsResult is logged rather than propagated out of the
	 * dismiss callback.
	 */
	private void onConfirm() {
		try {
			logMessage("JsConfirm");
			result.confirm();
		} catch (Exception e) {
			ExceptionHandler.logException(e);
		}
	}

}
