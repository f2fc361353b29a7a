/*
 * Downloads one provider's RSS feed and parses it with SAX into Article objects through
 * RssHandler. doInBackground looks the provider up in Providers.providersByKey to decide on a
 * cache-busting parameter, extra request headers and the character encoding. It then fetches the
 * feed with 30 second timeouts, parses the body if the response succeeded and reverses the
 * handler's article list. onPostExecute hands the list, or null after a setup or parse failure, to
 * the listener.
 */
package com.zentania.newsflash.common.asynctasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zentania.newsflash.Providers;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.PersistentData;
import com.zentania.newsflash.common.RssHandler;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.datasets.Article;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RssTask extends AsyncTask<String, Void, List<Article>> {

	/**
	 * providerId selects the provider settings; all three are passed to RssHandler and used in log
	 * messages.
	 */
	private String providerId, title, category;
	private OkHttpClient httpClient;
	PersistentData articlesPrefs;
	PersistentData deletedArticlesPrefs;
	PersistentData prefs;
	IOnPostExecute listener;
	
	public RssTask(Activity act, String providerId, String title, String category, IOnPostExecute listener) {
		this.providerId = providerId;
		this.title = title;
		this.category = category;
		this.listener = listener;
		// A private clone so the timeouts set in doInBackground do not affect the shared client.
		this.httpClient = Utils.getOkHttpClient().clone();

		articlesPrefs = new PersistentData("prf2", act);
		deletedArticlesPrefs = new PersistentData("prf4", act);
		prefs = new PersistentData("prf1", act);
	}

	@Override
    protected void onPreExecute() {
		Log.e("ASYNC", "PRE EXECUTE");
	}
	
	@Override
	protected void onPostExecute(List<Article> result) {
		Log.e("ASYNC", "POST EXECUTE");
		if (listener != null) {
			listener.onPostExecute(result);
		}
	}

	@Override
	protected List<Article> doInBackground(String... params) {

		log("Fetching rss for " + title);

		// Only the first argument is used; run passes exactly one link.
		String link = params[0];

		try {
			SAXParserFactory sf = SAXParserFactory.newInstance();
			SAXParser sParser = sf.newSAXParser();
			XMLReader xmlReader = sParser.getXMLReader();
			// don't resolve external entities from remote feeds
			try {
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ignore) {}

			// An id missing from providersByKey throws here, ends in the generic catch, and the
			// result is null.
			if (Providers.providersByKey.get(providerId).useCb) { // add cachebuster
				String cb = "cbstrtlp=" + System.currentTimeMillis();
				if (link.contains("?")) {
					link += "&" + cb;
				} else {
					link += "?" + cb;
				}
			}
			RssHandler rh = new RssHandler(providerId, title, category);
			xmlReader.setContentHandler(rh);

            Request.Builder builder =new Request.Builder().url(link);
            // Each entry in the provider's extras map is sent as a request header.
            if (Providers.providersByKey.containsKey(providerId) && Providers.providersByKey.get(providerId).extras != null) {
                for (Map.Entry<String, String> entry : Providers.providersByKey.get(providerId).extras.entrySet()) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            }
			Request request = builder.build();
            InputSource is = null;
            httpClient.setConnectTimeout(30000, TimeUnit.MILLISECONDS);
            httpClient.setReadTimeout(30000, TimeUnit.MILLISECONDS);
            httpClient.setWriteTimeout(30000, TimeUnit.MILLISECONDS);
            try {
                Response response = httpClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    is = new InputSource(new InputStreamReader(response.body().byteStream(), Providers.providersByKey.get(providerId).encoding));
                } else {
                    // Unread bodies are closed here. A successful body is closed after parsing, in
                    // the finally block below.
                    response.body().close();
                }
                log("Finished reading " + link);
            } catch (IOException e) {
                logError(e.getMessage() + " >> " + e.toString() + " >> " + category);
                e.printStackTrace();
            } catch (Exception e) {
                logError("Error reading json stream " + link);
                ExceptionHandler.logException(e, "provider", category);
                e.printStackTrace();
            }
            if (is != null) {
                try {
                    // A parse error propagates to the outer SAXException catch and returns null;
                    // the finally still closes the reader.
                    xmlReader.parse(is);
                } finally {
                    is.getCharacterStream().close();
                }
            }
			Log.e("ASYNC", "PARSING FINISHED");

            // The cast needs getArticleList to return an ArrayList. Any other type throws, is
            // caught by the generic catch, and gives null.
            ArrayList<Article> list = (ArrayList<Article>) rh.getArticleList();
			// Reverses parse order, e.g. items A, B, C come back as C, B, A.
			Collections.reverse(list);

            return list;
		} catch (IOException e) {
			logError(e.getMessage() + " >> " + e.toString() + " >> " + title);
			e.printStackTrace();
		} catch (SAXException e) {
			logError(e.toString() + " >> " + title);
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			logError(e.toString() + " >> " + title);
		} catch (Exception e) {
			ExceptionHandler.logException(e, "Provider", providerId);
		}

		return null;
	}
	
	public interface IOnPostExecute {
		void onPostExecute(List<Article> result);
	}
	
	@SuppressLint("NewApi")
	public void run (String rssLink) {

		// On Honeycomb and later, runs on the thread pool instead of the serial default executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rssLink);
		} else {
			execute(rssLink);
		}
	}

	private void log(String msg) {
		Utils.d(msg, RssTask.class.getSimpleName());
	}
	
	private void logError(String msg) {
		Utils.e(msg, RssTask.class.getSimpleName());
	}

}
