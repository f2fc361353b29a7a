/*
 * Lets the user pick a notification frequency from radio buttons whose tags hold the frequency as
 * a number string. The constructor checks the button matching the stored value. Save parses the
 * checked tag, stores it and reports it to analytics. Cancel closes without changing anything.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.zentania.celebs.R;
import com.zentania.newsflash.common.Analytics;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.RadioButtonGroup;

public class NotificationFrequencySelection extends BaseAlertDialog
{
	private Api api;
	private ApplicationContext context;

	private RadioButtonGroup radioGroup;
	
	public NotificationFrequencySelection(Activity activity)
	{
		super(activity, R.layout.notification_frequency);

		context = getContext();
		api = Api.getInstance(context);

		long freq = api.getNotificationFrequency();
		radioGroup = RadioButtonGroup.groupAllChildRadioButtons(getDialogView());
		setShouldRtlEverything(true);
		
		for (int i = 0; i < radioGroup.getChildCount(); i++) {
			
			// Matches by string: a stored frequency of 60 checks the button tagged "60". The loop
			// stops at the first match, and no button is checked when none matches.
			if (TextUtils.equals((String) radioGroup.getChildAt(i).getTag(), String.valueOf(freq))) {
				radioGroup.getChildAt(i).setChecked(true);
				break;
			}
		}
	}

	@Override
	protected AlertDialog.Builder buildDialog()
	{
		return super.buildDialog()
				.setTitle(context.getString(R.string.select_frequency))
				.setPositiveButton(context.getString(R.string.save).toUpperCase(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						onFinishedSelecting();
					}
				})
				.setNegativeButton(context.getString(R.string.cancel).toUpperCase(), null);
	}

	private void onFinishedSelecting()
	{
		// With no button checked (the stored value matched none and none was picked), the stored
		// frequency stays.
		String tag = (String) radioGroup.getCheckedTag();
		if (tag == null)
			return;
		// The tag must be a plain number string; Long.parseLong throws on anything else.
		long freq = Long.parseLong(tag);
		api.setNotificationFrequency(freq);

		Analytics.getInstance(context).sendEvent("User", "Select Notification Frequency", String.valueOf(freq));
		logMessage("selected: " + freq);
	}

}
