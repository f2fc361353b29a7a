/*
 * Searches feeds at one of the configured search providers and returns the matches as SearchResult
 * objects. The constructor picks the provider by index and keeps its own copy of the shared HTTP
 * client. run() starts the task with the query, and doInBackground encodes it, appends it to the
 * provider URL and fetches it with 30 second timeouts. getResults parses the body only for
 * provider index 0, through getFeedlyResults. Cancelling aborts the in-flight request by its tag,
 * and onPostExecute stays silent once the task is cancelled.
 */
package com.zentania.newsflash.common.asynctasks;

import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;

import com.fasterxml.jackson.jr.ob.JSON;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.consts.SearchProviders;
import com.zentania.newsflash.common.datasets.SearchResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RssSearchTask extends AsyncTask<String, Void, List<SearchResult>> {

	
	/**
	 * Tag shared by the request and onCancelled, so httpClient.cancel(requestTag) can find the
	 * in-flight call.
	 */
	private Object requestTag = new Object();
	
	private String providerName;

	private int providerIndex;
	
	private OkHttpClient httpClient;
	
	private IOnPostExecute listener;
	
	public RssSearchTask(int providerIndex, IOnPostExecute listener) {
		this.providerIndex = providerIndex;
        // An index not present in SearchProviders.providers fails here with an exception, before
        // any request.
        providerName = SearchProviders.providers.get(this.providerIndex).name;
		this.listener = listener;
		httpClient = Utils.getOkHttpClient().clone();
	}
	
	@Override
	protected void onPostExecute(List<SearchResult> result) {
		if (listener != null) {
			if (!isCancelled()) {
				listener.onPostExecute(result);
			}
		}
	}

	@Override
	protected List<SearchResult> doInBackground(String... params) {
		// Outer spaces are dropped before encoding, so " bbc news " is sent as "bbc+news".
		String query = params[0].trim();
		log("Searching for " + query);
		try {
			query = URLEncoder.encode(query, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        // The encoded query is appended as is, so the provider URL must end exactly where the
        // query belongs.
        String rssUrl = SearchProviders.providers.get(providerIndex).url + query;
		log("Fetching rss list for " + rssUrl);
		Request request =new Request.Builder().url(rssUrl).tag(requestTag).build();
		// These timeouts apply only to this task's clone of the client.
		httpClient.setConnectTimeout(30000, TimeUnit.MILLISECONDS);
		httpClient.setReadTimeout(30000, TimeUnit.MILLISECONDS);
		httpClient.setWriteTimeout(30000, TimeUnit.MILLISECONDS);

		try {
			Response response = httpClient.newCall(request).execute();
			// A non-successful status returns null rather than an empty list, so the listener must
			// handle both.
			List<SearchResult> result = null;
			if (response.isSuccessful()) {
				result = getResults(response.body().byteStream());
			}
			log("Finished reading " + rssUrl);
			return result;
		} catch (IOException e) {
			logError(e.getMessage() + " >> " + e.toString() + " >> " + providerName);
			e.printStackTrace();
		} catch (Exception e) {
			logError("Error reading json stream " + rssUrl);
			ExceptionHandler.logException(e, "provider", providerName);
			e.printStackTrace();
		}
		
		return null;
	}

	private List<SearchResult> getResults(InputStream in) {
		
		List<SearchResult> searchResults = new ArrayList<SearchResult>();
		if (in != null) {
			// Only provider index 0 has a parser; any other index returns an empty list.
			if (providerIndex == 0) {
				searchResults = getFeedlyResults(in);
			}
		} else {
			log("No results found");
		}
		
		return searchResults;
	}

	private List<SearchResult> getFeedlyResults(InputStream in) {
		
		List<SearchResult> searchResults = new ArrayList<SearchResult>();
		try {
			Map<String, Object> map = JSON.std.mapFrom(in);
			if (map.containsKey("results")) {
				@SuppressWarnings("unchecked")
				List<Map<String, String>> search_results = (List<Map<String, String>>) map.get("results");
				for (Map<String, String> search_result : search_results) {
					SearchResult sr = new SearchResult();
					try {
						sr.link = search_result.get("feedId").substring(5); // strip the feed id prefix
						// fromHtml decodes markup and entities; newlines become spaces so the
						// title stays on one line.
						sr.title = Html.fromHtml(search_result.get("title")).toString().trim().replaceAll("\n", " ");
						sr.id = providerIndex;
						// visualUrl is preferred over iconUrl. With neither, image stays
						// unset.
						if (search_result.containsKey("visualUrl")) {
							sr.image = search_result.get("visualUrl");
						} else if (search_result.containsKey("iconUrl")) {
							sr.image = search_result.get("iconUrl");
						}
						searchResults.add(sr);
					} catch (Exception e) {
						logError("Error parsing search result");
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			logError("Error parsing json stream");
			e.printStackTrace();
		}
		
		return searchResults;
	}
	
	@SuppressWarnings("deprecation")
    public void run (String query) {
		// On Honeycomb and later, runs on the thread pool instead of the serial default executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
		} else {
			execute(query);
		}
	}

	@Override
	protected void onCancelled() {
		if (httpClient != null){
			try {
				// Any call started with requestTag on this client is aborted; errors are ignored.
				httpClient.cancel(requestTag);
				log("request canceled");
			} catch (Exception ignore) {}
		}
	}
	
	public interface IOnPostExecute {
		void onPostExecute(List<SearchResult> result);
	}
	
	private void log(String msg) {
		Utils.d(msg, RssSearchTask.class.getSimpleName());
	}
	
	private void logError(String msg) {
		Utils.e(msg, RssSearchTask.class.getSimpleName());
	}

}
