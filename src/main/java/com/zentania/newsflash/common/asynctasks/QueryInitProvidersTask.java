/*
 * Works out the user's country and the default local and enabled channel lists off the UI thread,
 * then hands them to a listener. run() connects a Google Play services client to read the last
 * fused location. Each connection callback, whether connected, suspended or failed, calls
 * run(Location), which disconnects the client and starts the AsyncTask with that location or null.
 * doInBackground gets the country from the location, or failing that from a web lookup and then
 * the SIM or network, and stores it and its languages through Api. It fills a Result that
 * onPostExecute passes on unless the task was cancelled.
 */
package com.zentania.newsflash.common.asynctasks;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.fasterxml.jackson.jr.ob.JSON;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.SharedAppUtils;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.datasets.ProviderData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class QueryInitProvidersTask extends AsyncTask<Location, Void, QueryInitProvidersTask.Result> {

	/**
	 * Carries what doInBackground collected. country stays null when no source gave one, and both
	 * lists start empty, so the listener gets empty lists rather than null when later steps are
	 * skipped or throw.
	 */
	static class Result {
		String country;
		List<ProviderData> localChannels = new ArrayList<>();
		List<ProviderData> enabledChannels = new ArrayList<>();
	}

	private boolean cancelled;

	IOnPostExecute listener;

	ApplicationContext context;

	public QueryInitProvidersTask(ApplicationContext context, IOnPostExecute listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected Result doInBackground(Location... params) {
		// Only the first argument is read; run(Location) always passes exactly one, which may be
		// null.
		Location location = params[0];
		Result result = new Result();
		try {
			Api api = Api.getInstance(context);

			if (!isCancelled()) {
				String country;
				// With a location, Api alone decides the country and no fallback is tried. The web
				// and SIM lookups run only when location is null.
				if (location != null) {
					country = api.getCountryFromLocation(location);
				} else {
					country = getCountryFromWeb();
					if (country == null) {
						country = getUserCountryFromSim(context);
					}
				}

				// Without a country nothing is stored through Api and the Result keeps a null
				// country and empty lists, but initFirstTimeProviders below still runs.
				if (country != null) {
					result.country = country;
					ArrayList<String> langs = api.getLanguageByCountry(country);
					api.setUserCountry(country);
					api.setUserLanguages(langs);

					if (SharedAppUtils.get().shouldDisplayLocalChannels()) {
						List<ProviderData> data = api.readChannelsDB(false); // read channels db
						// location may be null here when the country came from the web or SIM
						// lookup; it is handed to getDefaultLocation unchanged.
						String locationId = api.getDefaultLocation(location, api.readLocationsDB());
						// Local channels are filled only for a non-empty location id and a task
						// not yet cancelled. Enabled channels are computed from the same channel
						// data either way.
						if (!TextUtils.isEmpty(locationId)) {
							if (!isCancelled()) {
								result.localChannels = api.getDefaultLocalChannels(data, locationId);
							}
						}
						result.enabledChannels = api.getDefaultEnabledChannels(data);
					}
				}

				// Runs whenever the task was not cancelled at the start, even with no country. An
				// exception thrown earlier in the block skips it.
				SharedAppUtils.get().initFirstTimeProviders(context);
			}
		} catch (Exception e) {
			ExceptionHandler.logException(e);
		}
		return result;
	}

	@Override
	protected void onCancelled() {
		// Read by onPostExecute so delivery stops after a cancel; doInBackground asks isCancelled().
		cancelled = true;
	}

	@SuppressWarnings("deprecation")
    @Override
	protected void onPostExecute(Result result) {
		if (listener != null) {
			if (!cancelled) {
				listener.onPostExecute(result.country, result.localChannels, result.enabledChannels);
			}
		}
	}

	public interface IOnPostExecute {
		void onPostExecute(String country, List<ProviderData> localChannels, List<ProviderData> enabledChannels);
	}

	/**
	 * Created by run() and disconnected in run(Location) before the task executes.
	 */
	private GoogleApiClient googleApiClient;
	/**
	 * The task starts only from one of the connection callbacks below, not directly from this
	 * method.
	 */
	public void run () {
		googleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

			@Override
			public void onConnected(Bundle connectionHint) {
				log("Connected");
				@SuppressWarnings("deprecation")
				Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
				run(lastLocation);
			}

			@Override
			public void onConnectionSuspended(int cause) {
				log("Connection Suspended");
				run(null);
			}
		})
				.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

					@Override
					public void onConnectionFailed(ConnectionResult result) {
						log("Connection Failed");
						run(null);
					}
				}).addApi(LocationServices.API).build();

		googleApiClient.connect();
	}

	private void run(Location location) {
		// Disconnect failures are ignored so the task still starts.
		try {
			if (googleApiClient != null) {
				googleApiClient.disconnect();
			}
		} catch (Exception ignore) {}
		// On Honeycomb and later the thread pool is used so this task is not queued behind other
		// AsyncTasks on the default serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);
		} else {
			execute(location);
		}
	}

	private String getCountryFromWeb() {
		if (Utils.isNetworkAvailable(context)) {
			// The clone carries the 5 second timeouts below without changing the shared client.
			OkHttpClient httpClient = Utils.getOkHttpClient().clone();
			httpClient.setConnectTimeout(5000, TimeUnit.MILLISECONDS);
			httpClient.setReadTimeout(5000, TimeUnit.MILLISECONDS);
			httpClient.setWriteTimeout(5000, TimeUnit.MILLISECONDS);

			Request request = new Request.Builder().url("http://freegeoip.net/json/").build();
			try {
				Response response = httpClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    // A non-successful status falls through to null, so the SIM lookup is tried
                    // next.
                    return parseWebResponse(response.body().byteStream());
                }
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				ExceptionHandler.logException(e);
			}
		}
		return null;
	}

	private String parseWebResponse(InputStream inputStream) throws IOException {
		Map<String, Object> map = JSON.std.mapFrom(inputStream);
		if (map.containsKey("country_code")) {
			// The code is lower-cased with the default locale, e.g. "US" gives "us". A non-string
			// value throws ClassCastException, which the generic catch in getCountryFromWeb logs
			// before returning null.
			return ((String) map.get("country_code")).toLowerCase();
		}
		return null;
	}

	private String getUserCountryFromSim(Context context) {
		try {
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			final String simCountry = tm.getSimCountryIso();
			// Only two-letter codes are accepted, e.g. "GB" becomes "gb".
			if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
				return simCountry.toLowerCase(Locale.US);
			}
			else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA phone
				String networkCountry = tm.getNetworkCountryIso();
				if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
					return networkCountry.toLowerCase(Locale.US);
				}
			}
		} catch (Exception ignore) {}
		return null;
	}
	
	private void log(String msg) {
		Utils.d(msg, QueryInitProvidersTask.class.getSimpleName());
	}

}
