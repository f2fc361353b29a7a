/*
 * Asks the user to grant the overlay permission that floating notifications need, and reports the
 * choice through IOnDialogResult. MIUI devices get their own explanation text, and both texts name
 * the app. The button approves; any key cancels.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import com.zentania.celebs.R;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.MiuiUtils;

public class EnableOverlayDialog extends BaseAlertDialog {

	private ApplicationContext appContext;

	private IOnDialogResult resultCallback;


	/**
	 * resultCallback is used without a null check on both paths, so it must not be null.
	 */
	public EnableOverlayDialog(Activity activity,IOnDialogResult resultCallback) {
		super(activity);
		this.appContext = getContext();

		this.resultCallback = resultCallback;
	}

	@Override
	protected AlertDialog.Builder buildDialog() {
		String enableExplanation;
		if(MiuiUtils.isMIUI())
			enableExplanation = appContext.getString(R.string.press_to_enable_floating_notifications_exp_miui,appContext.getString(R.string.app_name));
		else
			enableExplanation = appContext.getString(R.string.press_to_enable_floating_notifications_exp,appContext.getString(R.string.app_name));


		return super.buildDialog().setMessage(enableExplanation)
				.setPositiveButton(appContext.getString(R.string.give_permission).toUpperCase(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						onConfirm();
					}
				});
	}

	/**
	 * Touches outside the dialog don't close it, so the user leaves through the button or a key,
	 * and each of these reports a result.
	 */
	@Override
	protected AlertDialog createDialog() {
		AlertDialog dialog =  super.createDialog();
		//any key press (including back) cancels the dialog.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				onNegative();
				return true;
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}


	/**
	 * Dismisses before calling back, so onApprove runs with the dialog already closing; onNegative
	 * follows the same order for onCancel.
	 */
	private void onConfirm() {
		dismiss();
		resultCallback.onApprove();

	}

	private void onNegative(){
		dismiss();
		resultCallback.onCancel();
	}

}
