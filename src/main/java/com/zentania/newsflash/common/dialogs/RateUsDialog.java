/*
 * Asks the user to rate the app, with three outcomes, each reported to analytics. Rating turns
 * future requests off and opens the market URI. No thanks turns future requests off. Later records
 * the current time and leaves requests on.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import com.zentania.celebs.R;
import com.zentania.newsflash.common.Analytics;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;

public class RateUsDialog extends BaseAlertDialog {

	private ApplicationContext context;

	public RateUsDialog(Activity activity) {
		super(activity);

		context = getContext();
	}

	@Override
	protected AlertDialog.Builder buildDialog() {
		return super.buildDialog()
				.setTitle(context.getString(R.string.rate))
				.setMessage(context.getString(R.string.rating_request, context.getString(R.string.app_name)))
				.setPositiveButton(context.getString(R.string.sure_ill_rate).toUpperCase(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						onConfirm();
					}
				})
				.setNeutralButton(context.getString(R.string.no_thanks).toUpperCase(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						onNegative();
					}
				})
				.setNegativeButton(context.getString(R.string.later).toUpperCase(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						onLater();
					}
				});
	}

	private void onConfirm() {
		Analytics.getInstance(getContext()).sendEvent("User", "Rated App", "Agree");
		// Requests are turned off before the launch, so they stay off even if opening the store
		// fails below.
		Api.getInstance(context).setShouldShowRateRequest(false);
		Intent browserIntent;
		try {
			browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getContext().getString(R.string.market_uri)));
			// On API 11 and above the new task is cleared; older versions fall back to clearing
			// down to an existing instance.
			if (Build.VERSION.SDK_INT >= 11) {
				browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			} else {
				browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			// NEW_TASK is needed because the activity is started from an application context
			// rather than an Activity.
			browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(browserIntent);

		} catch (Exception ignored) {
		}
	}

	private void onLater() {
		// Only the time is saved here; the show-request flag is left on so the prompt can appear
		// again.
		Api.getInstance(context).setLastRateRequestTime(System.currentTimeMillis());
		Analytics.getInstance(getContext()).sendEvent("User", "Rated App", "Later");
	}

	private void onNegative() {
		Api.getInstance(context).setShouldShowRateRequest(false);
		Analytics.getInstance(getContext()).sendEvent("User", "Rated App", "Decline");
	}
}
