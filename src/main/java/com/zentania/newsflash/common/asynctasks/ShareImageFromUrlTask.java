/*
 * Shares a picture from a URL through the system share sheet while a progress dialog is shown.
 * run() shows the dialog and asks Picasso to load the image. On success the bitmap is inserted
 * into MediaStore images and the resulting URI is sent with ACTION_SEND, plus the message as text
 * when given. Every path dismisses the dialog through onPostExecute, and an empty URL, a failed
 * load or a failed insert calls onShareFailed on the listener.
 */
package com.zentania.newsflash.common.asynctasks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zentania.celebs.R;
import com.zentania.newsflash.common.dialogs.ProgressDialog;

/**
 * Not an AsyncTask: work starts on the caller's thread and continues in Picasso's target
 * callbacks.
 */
public class ShareImageFromUrlTask {

	public interface IOnPostExecute {
		void onShareFailed();
	}
	
	IOnPostExecute listener;
	ProgressDialog progressDialog;
	// Picasso holds its targets weakly: the task keeps it until the picture arrives
	private Target target;
	
	public ShareImageFromUrlTask(Activity activity, IOnPostExecute listener) {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.prepare_link_msg));
		this.listener = listener;
	}

	private void shareImage(String imageUrl, final String message, final Activity activity) {
        if (!TextUtils.isEmpty(imageUrl)) {
            // Each call replaces the previously held target.
            Picasso.get().load(imageUrl).into(target = new Target() {

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    // Called by Picasso before the load starts; the dialog stays until it ends.
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // insertImage returns null when the insert fails, which leads to onShareFailed
                    // below.
                    String path = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, "Share Image", null);
                    if (!TextUtils.isEmpty(path)) {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        Uri screenshotUri = Uri.parse(path);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                        shareIntent.setType("image/*");
                        if (!TextUtils.isEmpty(message)) {
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        // Lets the receiving app read the MediaStore URI.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(shareIntent);
                    } else if (listener != null) {
                        listener.onShareFailed();
                    }
                    // Dismisses the dialog after either the share was started or the failure was
                    // reported.
                    onPostExecute();
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    // The dialog is dismissed before the failure is reported.
                    onPostExecute();
                    if (listener != null) {
                        listener.onShareFailed();
                    }
                }
            });
        } else {
            // A null or empty URL fails at once, without any load.
            onPostExecute();
            if (listener != null) {
                listener.onShareFailed();
            }
        }
	}
	
	/**
	 * Only dismisses the dialog; null-safe, and public so callers can close it too.
	 */
	public void onPostExecute() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * The activity given here, not the constructor's, supplies the content resolver and starts the
	 * share.
	 */
	public void run (String imageUrl, final String message, final Activity activity) {
		if (progressDialog != null) {
			progressDialog.showDlg();
		}
		shareImage(imageUrl, message, activity);
	}
	
}
