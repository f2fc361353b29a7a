/*
 * Lets the user set the floating bubble's size and transparency with two sliders, previews both on
 * the app icon, and saves them through Api on Save. Size progress 0–100 maps linearly to 10–50 dp
 * and is shown as a percent of 30 dp; transparency progress is the inverse of the stored 0–255
 * alpha. The sliders start from the stored values and their listeners update the labels and
 * preview live. onConfirm writes only the values that changed and redisplays the bubble if any
 * did.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zentania.celebs.R;
import com.zentania.newsflash.common.Analytics;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.Common;
import com.zentania.newsflash.common.Utils;
import com.zentania.sdk.WZentaniaHandler;

public class BubblePropertiesDialog extends BaseAlertDialog {
	private ApplicationContext appContext;
	private Api api;
	private WZentaniaHandler zentaniaHandler = new WZentaniaHandler();

	private SeekBar sizeSeekBar;
	private TextView sizeText;

	private SeekBar transparencySeekBar;
	private TextView transparencyText;
	private ImageView appIconView;

	public BubblePropertiesDialog(Activity activity) {
		super(activity, R.layout.bubble_properties_dlg);
		this.appContext = getContext();
		api = Api.getInstance(appContext);
		sizeSeekBar = (SeekBar) findViewById(R.id.sizeSeekBar);
		sizeText = (TextView) findViewById(R.id.sizeSliderText);
		// The label shows percentToDisplayedPercent(size), where size is the 0–100 progress. Example:
		// progress 50 maps to 30 dp, shown as 100%.
		sizeText.setText(appContext.getString(R.string.bubble_size) + ": " + percentToDisplayedPercent(api.getBubbleSize()) + "%");
		sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				sizeText.setText(appContext.getString(R.string.bubble_size) + ": " + percentToDisplayedPercent(progress) + "%");
				setIconSize(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		transparencySeekBar = (SeekBar) findViewById(R.id.transparencySeekBar);
		transparencyText = (TextView) findViewById(R.id.transparencySliderText);
		transparencyText.setText(appContext.getString(R.string.bubble_transparency) + ": " + alphaToPercent(api.getIconOpacity()) + "%");
		transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// This label shows the raw progress, which is the transparency percent, while the
				// icon gets the matching alpha.
				transparencyText.setText(appContext.getString(R.string.bubble_transparency) + ": " + (progress) + "%");
				setIconAlpha(percentToAlpha(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		appIconView = (ImageView) findViewById(R.id.imgAppIcon);

		// Runs after the listeners are attached, so setProgress also updates the labels and
		// preview. The labels were set directly above because setProgress fires no callback when
		// the value equals the bar's current progress.
		refreshBubbleTransparency();

		refreshBubbleSize();

	}


	private void refreshBubbleTransparency() {

		transparencySeekBar.setProgress(alphaToPercent(api.getIconOpacity()));
		setIconAlpha(api.getIconOpacity());
	}

	/**
	 * Alpha runs 0–255; API 16 and later use setImageAlpha, and older versions fall back to
	 * ImageView.setAlpha(int).
	 */
	private void setIconAlpha(int alpha) {
		if (Build.VERSION.SDK_INT >= 16)
			appIconView.setImageAlpha(alpha);
		else
			appIconView.setAlpha(alpha);
	}

	/**
	 * Converts stored alpha to a transparency percent: 255 gives 0, 0 gives 100, and 128 gives 100
	 * − round(50.2) = 50.
	 */
	private int alphaToPercent(int alpha) {
		return 100 - Math.round(((float) alpha) / 255 * 100);
	}

	/**
	 * Inverse of alphaToPercent: 50 gives round(127.5) = 128, 0 gives 255 and 100 gives 0.
	 */
	private int percentToAlpha(int percent) {
		return Math.round(((float) 100 - percent) / 100 * 255);
	}

	private void refreshBubbleSize() {

		sizeSeekBar.setProgress(api.getBubbleSize());

		setIconSize(api.getBubbleSize());
	}

	/**
	 * Width and height are both set to twice percentToDp, so progress 50 gives a 60 dp square and
	 * progress 100 gives 100 dp.
	 */
	private void setIconSize(final int size) {

		//delay execution of resize request.
		zentaniaHandler.clearAndPost(new Runnable() {
			@Override
			public void run() {
				appIconView.getLayoutParams().height = (int) Utils.convertDpToPx(percentToDp(size) * 2, appContext);
				appIconView.getLayoutParams().width = (int) Utils.convertDpToPx(percentToDp(size) * 2, appContext);
				appIconView.requestLayout();
			}
		}, 30);

	}

	/**
	 * Expresses the dp size as a percent of 30 dp: progress 0 gives 10 dp, shown as 33%, and
	 * progress 100 gives 50 dp, shown as 167%.
	 */
	private int percentToDisplayedPercent(int percent) {

		return Math.round(percentToDp(percent) * 10 / 3);
	}

	/**
	 * Writes only values that differ from those stored. The analytics size value is the dp size
	 * truncated to an int, so progress 75 sends 40.
	 */
	private void onConfirm() {
		boolean modified = false;
		//save size
		if (api.getBubbleSize() != sizeSeekBar.getProgress()) {
			api.setBubbleSize(sizeSeekBar.getProgress());
			modified = true;
			Analytics.getInstance(appContext).sendEvent("User", "Change Bubble Size", String.valueOf((int) (10 + ((float) sizeSeekBar.getProgress() / 100) * 40)));
		}

		//save transparency
		if (api.getIconOpacity() != percentToAlpha(transparencySeekBar.getProgress())) {
			api.setIconOpacity(percentToAlpha(transparencySeekBar.getProgress()));
			Analytics.getInstance(appContext).sendEvent("User", "Change Bubble Opacity", String.valueOf(percentToAlpha(transparencySeekBar.getProgress())));
			modified = true;
		}
		//if anything changed, refresh the bubble. (show it again)
		if (modified)
			Common.showZentaniaBubble(null, true, api, appContext, 0);
	}

	/**
	 * Save runs onConfirm. Cancel has no listener and only closes the dialog, leaving the stored
	 * values as they were.
	 */
	@Override
	protected AlertDialog.Builder buildDialog() {
		return super.buildDialog().setTitle(R.string.bubble_size_and_transparency)
				.setPositiveButton(appContext.getString(R.string.save).toUpperCase(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						onConfirm();
					}
				})
				.setNegativeButton(appContext.getString(R.string.cancel).toUpperCase(), null);
	}

	/**
	 * Linear: progress 0 gives 10 dp, 50 gives 30 dp and 100 gives 50 dp.
	 */
	private float percentToDp(int percent) {

		return (10 + ((float) percent / 100) * 40);          //maps the percentage to a bubble size between 10 and 50 dp.

	}
}
