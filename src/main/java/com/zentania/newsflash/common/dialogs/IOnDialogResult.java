/*
 * Callback pair for a dialog's approve and cancel outcomes.
 */
package com.zentania.newsflash.common.dialogs;

public interface IOnDialogResult {

	void onApprove();

	void onCancel();

}
