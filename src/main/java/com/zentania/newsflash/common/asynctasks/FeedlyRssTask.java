/*
 * Downloads one page of a feed's entries from the Feedly streams API on a background thread and
 * turns each JSON item into a FeedlyArticle for a listener. The constructor reads per-provider
 * converters, a link filter and the newest stored crawl time; doInBackground builds the URL and
 * downloads, getResults maps the items, and onPostExecute hands the list over on the main thread.
 * run(String) starts it with the stream id as the single parameter.
 */
package com.zentania.newsflash.common.asynctasks;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.fasterxml.jackson.jr.ob.JSON;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.RssUtils;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.converters.ConverterFactory;
import com.zentania.newsflash.common.converters.ITextConverter;
import com.zentania.newsflash.common.datasets.FeedlyArticle;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.filters.FilterFactory;
import com.zentania.newsflash.common.filters.ITextFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedlyRssTask extends AsyncTask<String, Void, List<FeedlyArticle>> {

	/**
	 * A clone, so the timeouts set in doInBackground change only this task's client and not the
	 * shared one.
	 */
	private OkHttpClient client = Utils.getOkHttpClient().clone();

	String continuation;

	ProviderData providerData;

	ApplicationContext context;

	IOnPostExecute listener;

	boolean unreadOnly;

	private long lastCrawledTime;

	private ITextConverter imageConverter;
	private ITextConverter titleConverter;
	private ITextConverter linkConverter;

	private ITextFilter linkFilter;

	private boolean forceFetchAll;

	public FeedlyRssTask(ProviderData providerData, String continuation, ApplicationContext context, boolean unreadOnly, IOnPostExecute listener) {
		this.providerData = providerData;
		this.continuation = continuation;
		this.context = context;
		this.listener = listener;
		this.unreadOnly = unreadOnly;

		// Adding 1 ms makes the newerThan limit ask only for entries after the latest stored crawl
		// time.
		lastCrawledTime = Api.getInstance(this.context).getLatestProviderCrawledTime(providerData.id) + 1;

		// Any of these may be null; each use below checks for null and then keeps the value or the
		// article as is.
		imageConverter = ConverterFactory.getImageConverter(context, providerData);
		titleConverter = ConverterFactory.getTitleConverter(context, providerData);
		linkConverter = ConverterFactory.getLinkConverter(context, providerData);

		linkFilter = FilterFactory.getLinkFilter(context, providerData);
	}

	public void setForceFetchAll(boolean forceFetchAll) {
		this.forceFetchAll = forceFetchAll;
	}

	@Override
	protected void onPostExecute(List<FeedlyArticle> result) {
		// A failed download or non-success response arrives as null; the listener always gets a
		// list, possibly empty.
		if (result == null) {
			result = new ArrayList<FeedlyArticle>();
		}

		logDebug("found " + result.size() + " articles for " + providerData.rssUrl);

		if (listener != null) {
			listener.onPostExecute(result);
		}

	}

	@Override
	protected List<FeedlyArticle> doInBackground(String... params) {

		List<FeedlyArticle> result = null;

		String streamId = params[0];

		try {
			streamId = URLEncoder.encode(streamId, "utf-8");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if (continuation != null) {

			String continuationParam = "cbstrtlp=" + continuation;
			if (streamId.contains("%3F")) {
				streamId += "%26" + continuationParam;
			} else {
				streamId += "%3f" + continuationParam;
			}
		}

		String streamUrl = "https://cloud.feedly.com/v3/streams/contents?count=30";

		// Unless forced, only entries newer than lastCrawledTime are requested; forceFetchAll
		// drops that limit and takes the latest 30.
		if (!forceFetchAll) {
			streamUrl += "&newerThan=" + lastCrawledTime;
		}

		streamUrl += "&streamId=feed/" + streamId;

		logDebug("Fetching rss list for " + streamUrl);

		Request request = new Request.Builder().url(streamUrl).build();

		client.setConnectTimeout(30000, TimeUnit.MILLISECONDS);
		client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
		client.setWriteTimeout(30000, TimeUnit.MILLISECONDS);

		try {

			Response response = client.newCall(request).execute();

			if (response.isSuccessful()) {

				result = getResults(response.body().byteStream());
			}
			// The body is closed whether or not the status was successful; a failed status leaves
			// result null.
			response.body().close();

		} catch (IOException e) {
			logError(e.getMessage() + " >> " + e.toString() + " >> " + providerData.id);
			e.printStackTrace();
		} catch (Exception ex) {
			logError("Error reading json stream " + streamId);
			ExceptionHandler.logException(ex, "provider", streamId);
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Keeps items that have a title or a summary content. An error in one item is logged and that
	 * item skipped; an error outside the item loop returns whatever was collected so far.
	 */
	private List<FeedlyArticle> getResults(InputStream stream) {

		List<FeedlyArticle> results = new ArrayList<FeedlyArticle>();

		int count = 0;

		try {
			Map map = JSON.std.mapFrom(stream);

			if (map.containsKey("items")) {

				Iterator<Map> iterator = ((ArrayList<Map>) map.get("items")).iterator();

				while (iterator.hasNext()) {

					map = iterator.next();

					FeedlyArticle article;

					try {

						// count grows only for kept articles and is checked before each item, so
						// at most 101 articles are returned.
						if (count > 100) {
							break;
						}

						boolean valid = false;

						if (map.containsKey("title")) {
							valid = true;

						} else if (map.containsKey("summary")) {
							Map summaryMap = (Map) map.get("summary");
							if (summaryMap.containsKey("content")) {
								valid = true;
							}
						}

						if (valid) {

							article = new FeedlyArticle();
							article.providerId = providerData.id;
							if (map.containsKey("title")) {
								article.title = Utils.fromHtml((String) map.get("title"));
							} else {
								Map summaryMap = (Map) map.get("summary");
								article.title = Utils.fromHtml((String) summaryMap.get("content"));
							}

							if (titleConverter != null) {
								article.title = titleConverter.convert(article.title, map);
							}

							// Only the first alternate whose href is a URL and whose type is
							// text/html is used; originId is tried only when the item has no
							// alternate list at all, so a list without a match leaves link null.
							if (map.containsKey("alternate")) {

								Iterator<Map> innerIterator = ((ArrayList<Map>) map.get("alternate")).iterator();

								while (innerIterator.hasNext()) {
									Map alternateMap = innerIterator.next();

									if (alternateMap.containsKey("href") && Utils.isUrl((String) alternateMap.get("href"))) {
										if (alternateMap.containsKey("type") && TextUtils.equals((String) alternateMap.get("type"), "text/html")) {
											article.link = (String) alternateMap.get("href");

											break;
										}
									}
								}
							} else {

								if (map.containsKey("originId") && Utils.isUrl((String) map.get("originId"))) {
									article.link = (String) map.get("originId");
								}
							}

							if (!TextUtils.isEmpty(article.link)) {
								if (article.link.contains("https://www.youtube.com") || article.link.startsWith("https://vine.co/v/") || article.link.contains("amp.twimg.com/v/")) {
									article.isVideo = true;
								}
							}

							// A missing or non-Long published value becomes the current time; the
							// check below treats 2 * 60 * 60 * 1000 = 7,200,000 ms as two hours.
							if (map.containsKey("published") && (map.get("published") instanceof Long)) {
								try {
									article.date = (Long) map.get("published");
								} catch (ClassCastException ex) {
									logDebug("Error converting published date. Value is " + map.get("published"));
									article.date = System.currentTimeMillis();
									ExceptionHandler.logException(ex);
								}
							} else {
								article.date = System.currentTimeMillis();
							}

							// datas de publicação mais de 2h no futuro viram a hora atual
							if (article.date > System.currentTimeMillis() + 2 * 60 * 60 * 1000) {
								article.date = System.currentTimeMillis();
							}

							// Image sources are tried in order while imageUrl is still null:
							// visual url, an image in the summary HTML, then in the content HTML,
							// an enclosure typed as image or with an image URL, then a thumbnail
							// over 100 px in either dimension or with no size given. An exception
							// in this block is logged and the article is still kept with the
							// fields set so far.
							try {
								if (map.containsKey("visual")) {
									Map imageMap = (Map) map.get("visual");
									if (imageMap.containsKey("url") && Utils.isUrl((String) imageMap.get("url"))) {
										article.imageUrl = (String) imageMap.get("url");
									}
								}

								if (article.imageUrl == null && map.containsKey("summary")) {
									Map imageMap = (Map) map.get("summary");
									if (imageMap.containsKey("content")) {
										article.imageUrl = RssUtils.extractImageFromDescription((String) imageMap.get("content"), true, false);
									}
								}

								if (article.imageUrl == null && map.containsKey("content")) {
									Map imageMap = (Map) map.get("content");
									if (imageMap.containsKey("content")) {
										article.imageUrl = RssUtils.extractImageFromDescription((String) imageMap.get("content"), true, false);
									}
								}

								if (article.imageUrl == null && map.containsKey("enclosure")) {

									for (Map imageMap : (List<Map>) map.get("enclosure")) {
										if (imageMap.containsKey("href") && Utils.isUrl((String) imageMap.get("href"))) {
											String url = (String) imageMap.get("href");

											if ((imageMap.containsKey("type") && ((String) imageMap.get("type")).contains("image")) || Utils.isImageUrl(url)) {
												article.imageUrl = url;
												break;
											}
										}
									}
								}

								if (article.imageUrl == null && map.containsKey("thumbnail")) {

									for (Map imageMap : (List<Map>) map.get("thumbnail")) {
										if (imageMap.containsKey("url") && Utils.isUrl((String) imageMap.get("url"))) {

											if ((imageMap.containsKey("height") && (Integer) imageMap.get("height") > 100) || (imageMap.containsKey("width") && (Integer) imageMap.get("width") > 100)) {
												article.imageUrl = (String) imageMap.get("url");
												break;
											} else if (!imageMap.containsKey("height") && !imageMap.containsKey("width")) {
												article.imageUrl = (String) imageMap.get("url");
												break;
											}
										}
									}
								}

								// The converter gets the chosen URL, possibly null, and its return
								// value replaces it, so it can add or clear an image before the
								// YouTube fallback.
								if (imageConverter != null) {
									article.imageUrl = imageConverter.convert(article.imageUrl, map);
								}

								if (article.imageUrl == null && map.containsKey("content")) {
									Map imageMap = (Map) map.get("content");
									if (imageMap.containsKey("content")) {

										String content = (String) imageMap.get("content");
										int youtubeIndex = content.indexOf("www.youtube.com");
										int youtubeNoCookieIndex = content.indexOf("www.youtube-nocookie.com");

										if (youtubeIndex > 0 || youtubeNoCookieIndex > 0) {
											Pattern pattern = Pattern.compile("www\\.youtube(\\-nocookie)?\\.com\\/embed\\/(.+?)\\?");
											Matcher matcher = pattern.matcher(content);

											if (matcher.find()) {
												String vidId = matcher.group(2);
												if (vidId != null) {
													article.imageUrl = "https://img.youtube.com/vi/" + vidId + "/maxresdefault.jpg";
												}
											}
										}
									}
								}

								// timestamp usado para gravar a hora (em
								// millis) em q o RSS foi crawleado
								if (map.containsKey("crawled")) {
									article.sortKey = (Long) map.get("crawled");
								}

							} catch (Exception ex) {
								logError("invalid image");
								ex.printStackTrace();
								ExceptionHandler.logException(ex, "rss", providerData.rssUrl);
							}

							article.providerId = providerData.id;
							article.channel = providerData.channelId;
							article.read = !unreadOnly;
							article.providerName = providerData.getProviderName();

							// A filter returning false drops the article. The link converter runs
							// only for kept articles, and the id is built from the converted link,
							// so two articles of one provider with equal converted links get the
							// same articleId.
							if (linkFilter == null || linkFilter.filter(article.link, map)) {
								if (linkConverter != null) {
									article.link = linkConverter.convert(article.link, map);
								}

								article.articleId = article.providerId + "_" + Utils.md5(article.link);

								results.add(article);

								count++;
							}
						}

					} catch (Exception ex) {
						logError("invalid result");
						ex.printStackTrace();
						ExceptionHandler.logException(ex, "rss", providerData.rssUrl);
					}
				}
			}
		} catch (Exception e) {
			logError("Error parsing json stream");
			e.printStackTrace();
		}

		// atribui tempos crescentes do fim para o início da lista
		if (results.size() > 0) {

			long crawledTime = System.currentTimeMillis();

			// Walking backwards gives the last item the current time and each earlier one 1 ms
			// more: with three results at time T, index 2 gets T, index 1 gets T+1 and index 0
			// gets T+2.
			for (int i = results.size() - 1; i >= 0; i--) {
				FeedlyArticle feedlyArticle = results.get(i);
				feedlyArticle.arrivalDate = crawledTime;
				crawledTime++;
			}
		}

		return results;
	}

	public void run(String streamId) {
		try {

			// From Honeycomb on, the thread pool lets several feeds load in parallel rather than
			// queueing on the serial executor; a rejected task is only logged, and its listener is
			// never called.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, streamId);
			} else {
				execute(streamId);
			}
		} catch (RejectedExecutionException ex) {
			ExceptionHandler.logException(ex);
		}
	}

	private void logDebug(String msg) {
		Utils.logDebug(msg, FeedlyRssTask.class.getSimpleName());
	}

	private void logError(String msg) {
		Utils.logError(msg, FeedlyRssTask.class.getSimpleName());
	}

	/**
	 * Called on the main thread with a non-null list, possibly empty.
	 */
	public interface IOnPostExecute {
		void onPostExecute(List<FeedlyArticle> articles);
	}

}
