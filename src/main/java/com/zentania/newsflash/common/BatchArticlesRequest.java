/*
 * Gathers provider requests, then runs them through the subclass's runSingleRequest in shuffled
 * order, with a limited number in flight at once. Each completion merges that provider's articles
 * into one shared list and starts queued requests to fill the freed slots. When the queue is empty
 * and nothing is still running, the listener receives the merged list. A batch can be executed
 * only once.
 */
package com.zentania.newsflash.common;

import com.zentania.newsflash.common.asynctasks.OnActionListener;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.ProviderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public abstract class BatchArticlesRequest<T extends Article> {

	private ArrayList<ProviderData> pendingRequests = new ArrayList<ProviderData>();
	private ArrayList<Article> results;
	Hashtable<ProviderData, Boolean> requestStatus;
	boolean executed = false;
	int runningCount;


	public BatchArticlesRequest(ApplicationContext app) {
	}

	/**
	 * Requests must be added before execute; execute drains this queue.
	 */
	public void addRequest(ProviderData provider) {
		pendingRequests.add(provider);
	}

	public void execute(final OnActionListener<List<? extends Article>> actionListener) {
		// The results and status tables are built per execution, so a second run is refused.
		if (executed) {
			throw new RuntimeException("Batch already executed");
		}

		executed = true;
		requestStatus = new Hashtable<ProviderData, Boolean>();
		results = new ArrayList<Article>();
		final OnRequestCompleteListener requestCompleteListener = new OnRequestCompleteListener() {

			@Override
			public void onRequestComplete(List<? extends Article> articles, ProviderData provider) {
				BatchArticlesRequest.this.onRequestComplete(articles, provider);
				runningCount--;
				// Refills up to the same limit as the start loop, taking the next queued provider
				// in order.
				while (runningCount <= 5 && !pendingRequests.isEmpty()) {
					runSingleRequest(pendingRequests.remove(0), this);
					runningCount++;
				}

				// Fires once, when the queue is empty and every request has finished. An empty
				// batch never calls the listener.
				if (pendingRequests.isEmpty() && runningCount == 0 && actionListener != null) {
					actionListener.onComplete(results);
				}
			}
		};

		Collections.shuffle(pendingRequests);
		// The loop runs while the count is at most 5, so up to six requests run at once.
		while (runningCount <= 5 && !pendingRequests.isEmpty()) {
			runSingleRequest(pendingRequests.remove(0), requestCompleteListener);
			runningCount++;
		}
	}

	public int size() {
		return pendingRequests.size();
	}

	protected abstract void runSingleRequest(ProviderData provider, OnRequestCompleteListener requestCompleteListener);


	/**
	 * Null article lists are skipped, so a failed provider simply adds nothing to the merged
	 * results.
	 */
	public void onRequestComplete(List<? extends Article> articles, ProviderData provider) {

		if (results != null) {
			if (articles != null) {
				results.addAll(articles);
			}
		}

		if (requestStatus != null) {
			requestStatus.put(provider, false);
		}
	}

	public interface OnRequestCompleteListener {
		/**
		 * Invoked when request is completed.
		 * @param articles - downloaded articles
		 * @param provider - provider for which articles were downloaded
		 */
		public void onRequestComplete(List<? extends Article> articles, ProviderData provider);
	}
}
