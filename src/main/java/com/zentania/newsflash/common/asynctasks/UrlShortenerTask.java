/*
 * Turns a long URL into a Firebase Dynamic Link for sharing and passes it to the listener while a
 * progress dialog is shown. run() shows the dialog, schedules a 2 second job on a one-thread
 * scheduler, then calls getShortUrl. With a network, a short link is requested and its completion
 * callback delivers the short link, or on failure a long link built locally. Without a network the
 * long link is delivered at once. onPostExecute dismisses the dialog, cancels the scheduled job
 * and calls the listener.
 */
package com.zentania.newsflash.common.asynctasks;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.squareup.okhttp.OkHttpClient;
import com.zentania.celebs.R;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.dialogs.ProgressDialog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class UrlShortenerTask {
	
	ApplicationContext appContext;
	ProgressDialog progressDialog;
	IOnPostExecute listener;
	OkHttpClient httpClient = Utils.getOkHttpClient().clone();

	
	private final ScheduledExecutorService executor;
	/**
	 * Set by run() and cancelled in onPostExecute; null until run() is called.
	 */
	private ScheduledFuture<?> timeoutTask;
	
	/**
	 * httpClient.cancel matches calls by this exact tag object.
	 */
	private final Object requestTag = new Object();

    Activity activity;
	
	@SuppressWarnings("deprecation")
    public UrlShortenerTask(Activity activity, IOnPostExecute listener) {
		this.listener = listener;
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.prepare_link_msg));
		appContext = ApplicationContext.get(activity);
        this.activity = activity;

        // One scheduler thread per instance, used only for the 2 second timeout below; it ends
        // once that has run or been cancelled.
        executor = Executors.newScheduledThreadPool(1);
	}

	@SuppressWarnings("deprecation")
    private void getShortUrl(final String longUrl) {

        if (Utils.isNetworkAvailable(appContext)) {
            FirebaseDynamicLinks.getInstance()
                    .createDynamicLink()
                    .setLink(Uri.parse(longUrl))
                    .setDomainUriPrefix(appContext.getString(R.string.firebase_share_prefix))
                    .setAndroidParameters(
                            new DynamicLink.AndroidParameters.Builder()
                                    .build())
                    .buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
                    .addOnCompleteListener(activity, new OnCompleteListener<ShortDynamicLink>() {
                        @Override
                        public void onComplete(Task<ShortDynamicLink> task) {
                            if (task.isSuccessful()){
                                onPostExecute(task.getResult().getShortLink().toString());
                            } else {
                                // On failure the long link is delivered instead, so the listener
                                // still receives a usable URL.
                                onPostExecute(getLongDynamicLink(longUrl));
                            }
                        }
                    });
        } else {
            onPostExecute(getLongDynamicLink(longUrl));
        }
	}

    /**
     * Builds the long link locally with the same link and prefix, with no network call.
     */
    private String getLongDynamicLink(String longUrl) {
        return FirebaseDynamicLinks.getInstance()
                .createDynamicLink()
                .setLink(Uri.parse(longUrl))
                .setDomainUriPrefix(appContext.getString(R.string.firebase_share_prefix))
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder().build())
                .buildDynamicLink()
                .getUri()
                .toString();
    }

    protected void onPostExecute(String result) {
		try {
			if (progressDialog !=null) {
				progressDialog.dismiss();
			}
			if (timeoutTask != null) {
				// Has no effect if the job has already run; otherwise it is cancelled before
				// firing.
				timeoutTask.cancel(true);
			}
		} catch (Exception ignore) {}
        if (listener != null) {
			listener.onPostExecute(result);
		}
	}
	
	public void run (String longUrl) {
		if (progressDialog != null) {
			progressDialog.showDlg();
		}
		
		// After 2 seconds, cancels calls on httpClient tagged with requestTag.
		timeoutTask = executor.schedule(new Runnable() {
			
			@Override
			public void run() {
				log("Canceling Request");
				try {
					httpClient.cancel(requestTag);
				} catch (Exception e) {
					ExceptionHandler.logException(e);
				}
			}
		}, 2L, TimeUnit.SECONDS);
		// The delayed job still runs after shutdown, but new jobs are refused, so a second run()
		// on the same instance throws when it schedules.
		executor.shutdown();
		
		getShortUrl(longUrl);
	}
	
	public interface IOnPostExecute {
		void onPostExecute(String shortUrl);
	}
	
	private void log(String msg) {
		Utils.d(msg, UrlShortenerTask.class.getSimpleName());
	}
}
