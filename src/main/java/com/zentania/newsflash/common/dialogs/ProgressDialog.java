/*
 * Shows a progress layout with a settable message and forwards a dismiss listener to the
 * underlying dialog.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zentania.celebs.R;

public class ProgressDialog extends BaseAlertDialog {
	DialogInterface.OnDismissListener dismissListener;
	
	public ProgressDialog(Activity activity)
	{
		super(activity, R.layout.progress_dlg);
	}	
	
	public void setMessage(String message)
	{
		TextView text = findViewById(R.id.text);
		text.setText(message);
	}

	/**
	 * Works before or after the dialog exists: the listener is stored for buildDialog and is also
	 * applied directly when a dialog has already been built.
	 */
	public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener)
	{
		this.dismissListener = dismissListener;
		Dialog dlg = getDialog();
		if (dlg != null) {
			dlg.setOnDismissListener(dismissListener);
		}
	}
	
	@Override
	protected AlertDialog.Builder buildDialog()
	{
		return super.buildDialog()
				.setOnDismissListener(dismissListener);
	}
	
}
