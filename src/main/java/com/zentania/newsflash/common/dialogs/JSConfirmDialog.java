/*
 * Shows a WebView JavaScript confirm with approve and cancel buttons. The buttons only set the
 * confirmed flag. The dismiss listener then answers the JsResult from that flag, confirming or
 * cancelling it.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.JsResult;

import androidx.appcompat.app.AlertDialog;

import com.zentania.celebs.R;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.ExceptionHandler;

public class JSConfirmDialog extends BaseAlertDialog
{
	private JsResult result;
	private String message;
	/**
	 * Starts false, so any close other than the approve button, including back or an outside tap,
	 * cancels the JsResult.
	 */
	private boolean confirmed;
	private ApplicationContext context;
	
	public JSConfirmDialog(Activity activity, String message, JsResult result)
	{
		super(activity);
		
		context =  getContext();
		
		this.message = message;
		this.result = result;
	}
	
	@Override
	protected AlertDialog.Builder buildDialog()
	{		
		return super.buildDialog()
				.setMessage(message)
				.setPositiveButton(context.getString(R.string.approve).toUpperCase(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						confirmed = true;
					}
				})
				.setNegativeButton(context.getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						confirmed = false;
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Button handlers run before the dialog dismisses, so the flag already
						// holds the user's choice when this is read.
						if (confirmed) {
							onConfirm();
							
						} else {
							onCancel();
						}
						
					}
				});
	}
	
	/**
	 * Exceptions from the JsResult call are logged rather than thrown.
	 */
	private void onConfirm() {
		try {
			logMessage("JsConfirm");
			result.confirm();
		} catch (Exception e) {
			ExceptionHandler.logException(e);
		}
	}
	
	private void onCancel() {
		try {
			logMessage("JsCancel");
			result.cancel();
		} catch (Exception e) {
			ExceptionHandler.logException(e);
		}
	}
}
