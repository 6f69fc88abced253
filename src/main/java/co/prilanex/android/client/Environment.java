/*
 * Loads the server's routes, finds the device's newest known location, and builds the HMAC headers
 * that sign requests. access is the entry point: the first call fetches the routes JSON on an
 * AsyncTask, and onPostExecute, back on the UI thread, stores them and passes location and routes
 * to IContinue. Once routes have loaded, later calls skip the network. When the fetch fails, a
 * dialog whose wording depends on connectivity lets the player retry, which runs access again, or
 * return, which reports to IReturn. The two public static signing methods both go through
 * makeHMACHeaders, which rejects a null or empty secret.
 */
package co.prilanex.android.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SignatureException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The server's routes, the device's location and the request signing. access loads the routes
 * once, and asks the player what to do when they cannot be had.
 */
public class Environment {
	static final String TAG = "PrilaNexEnvironment";

	/**
	 * Receives the newest location, which may be null, and the loaded routes once access succeeds.
	 */
	public interface IContinue {
		void OnContinue(Location location, JSONObject routes);
	}

	/**
	 * Told how the player left the failure dialog: OnRoutesFailure if the device was online,
	 * OnCancel if it was not.
	 */
	public interface IReturn {
		void OnRoutesFailure();
		void OnCancel();
	}

	private Activity _context;
	private int _server;
	private boolean _verbose;
	/**
	 * Starts as an empty object so getRoutes never returns null; a successful load replaces it
	 * whole.
	 */
	private JSONObject _routes = new JSONObject();
	/**
	 * Set only in onPostExecute on the UI thread and never cleared, so routes are fetched until
	 * one load succeeds and never again after that.
	 */
	private boolean _routesLoaded = false;

	public Environment(Activity context, int server, boolean verbose) {
		_context = context;
		_server = server;
		_verbose = verbose;
	}

	/**
	 * Writes only when this instance is verbose and CpLog has also been enabled.
	 */
	private void LogD(String tag, String message) {
		if (_verbose) {
			CpLog.d(_context, tag, message);
		}
	}

	/**
	 * An empty object until the routes are loaded.
	 */
	public JSONObject getRoutes() {
		return _routes;
	}

	/**
	 * The newest last known location of any provider; null when there is none or it may not be
	 * read.
	 */
	public Location getLocation() {
		Location latest = null;
		try {
			LocationManager manager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : manager.getAllProviders()) {
				Location location = manager.getLastKnownLocation(provider);
				// Compares fix times across all providers and skips providers with no fix. For
				// example, GPS at 1000 and network at 2000 yields the network fix.
				if (location != null && (latest == null || location.getTime() > latest.getTime())) {
					latest = location;
				}
			}
		} catch (SecurityException e) {
			// Reading last known locations throws without location permission; the caller then
			// gets null instead of an exception.
			LogD(TAG, "No location permission: " + e);
			latest = null;
		}
		return latest;
	}

	public void access(final IContinue onContinue, final IReturn onReturn) {
		if (_routesLoaded) {
			// Even on the cached path the location is read fresh on each call.
			onContinue.OnContinue(getLocation(), _routes);
			return;
		}

		// The network call runs off the UI thread. onPostExecute runs back on it, so the callbacks
		// and the dialog both run on the UI thread.
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				String url = WebUi.getHost(_server) + WebUi.ROUTES_PATH;
				LogD(TAG, "Loading routes: " + url);
				try {
					HttpGet request = new HttpGet(url);
					// The value is the client version plus "/Android"; the tests expect
					// "1.2.21/Android".
					request.setHeader(WebUi.HEADER_PRILANEX_SDK, Prilanex.VERSION + "/Android");
					HttpResponse response = new DefaultHttpClient().execute(request);
					String body = EntityUtils.toString(response.getEntity());
					// Any status other than 200 counts as a failure, just like an exception or a
					// body that is not JSON.
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						LogD(TAG, "Routes request answered " + response.getStatusLine());
						return null;
					}
					return new JSONObject(body);
				} catch (Exception e) {
					// Every failure, parse errors included, becomes null, and onPostExecute turns
					// null into the failure dialog.
					LogD(TAG, "Failed to load routes: " + e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(JSONObject routes) {
				if (routes != null) {
					_routes = routes;
					_routesLoaded = true;
					// The location is read after the routes arrive, not when the request starts.
					onContinue.OnContinue(getLocation(), _routes);
				} else {
					showFailure(onContinue, onReturn);
				}
			}
		}.execute();
	}

	private boolean connected() {
		ConnectivityManager manager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A null active network counts as offline.
		return info != null && info.isConnected();
	}

	private void showFailure(final IContinue onContinue, final IReturn onReturn) {
		// Captured once when the dialog is built; both the wording and which IReturn method runs
		// depend on it.
		final boolean online = connected();
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setTitle("PrilaNex");
		builder.setMessage(online ? Ui.ERROR_MESSAGE_PRILANEX_UNAVAILABLE : Ui.ERROR_MESSAGE_NO_INTERNET);
		builder.setPositiveButton(online ? Ui.BUTTON_PRILANEX_UNAVAILABLE_RETRY : Ui.BUTTON_NO_INTERNET_RETRY, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Retry starts a full new access, so a second failure shows a fresh dialog.
				access(onContinue, onReturn);
			}
		});
		builder.setNegativeButton(online ? Ui.BUTTON_PRILANEX_UNAVAILABLE_RETURN : Ui.BUTTON_NO_INTERNET_RETURN, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (online) {
					onReturn.OnRoutesFailure();
				} else {
					onReturn.OnCancel();
				}
			}
		});
		// Only the buttons close it, so the caller always hears back.
		builder.setCancelable(false);
		builder.create().show();
	}

	/**
	 * The signing headers for a request to url with an empty body.
	 */
	public static Map<String, String> GenerateHMACHeaders(String secret, String gameId, String contentType, String url) throws SignatureException, IOException {
		// With an empty body, Content-MD5 is the MD5 of zero bytes.
		return makeHMACHeaders(secret, gameId, contentType, new byte[0], url);
	}

	/**
	 * Signs over the request's full URI and uses setHeader, so any headers of the same names are
	 * replaced.
	 */
	public static void SetHMACHeaders(HttpRequestBase request, byte[] body, String secret, String gameId, String contentType) throws SignatureException, IOException {
		Map<String, String> headers = makeHMACHeaders(secret, gameId, contentType, body, request.getURI().toString());
		for (Map.Entry<String, String> header : headers.entrySet()) {
			request.setHeader(header.getKey(), header.getValue());
		}
	}

	/**
	 * Authorization is "APIAuth <game id>:<signature>", the signature being the Base64 HMAC-SHA1,
	 * keyed with the secret, of "content type,content MD5,request uri,date".
	 */
	private static Map<String, String> makeHMACHeaders(String secret, String gameId, String contentType, byte[] body, String url) throws SignatureException, IOException {
		// A null or empty secret is rejected before any hashing.
		if (secret == null || secret.length() == 0) {
			throw new SignatureException("No game secret to sign with");
		}

		// The US locale keeps day and month names in English whatever the device locale. The same
		// string goes into the canonical text and the Date header, so the two always agree.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		String date = format.format(new Date());

		String contentMd5;
		String signature;
		try {
			contentMd5 = Base64.encodeToString(MessageDigest.getInstance("MD5").digest(body), Base64.NO_WRAP);
			// The tests rebuild this exact string to check the signature, e.g.
			// "text/plain,<md5>,/mobile/matches/m1/result?x=1,<date>"; changing the order or
			// separators breaks them.
			String canonical = contentType + "," + contentMd5 + "," + requestUri(url) + "," + date;
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
			signature = Base64.encodeToString(mac.doFinal(canonical.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// A missing algorithm or a bad key surfaces as SignatureException, like a missing
			// secret. An unsupported UTF-8 encoding is an IOException and passes through
			// unchanged.
			Log.d(TAG, "Failed to sign: " + e);
			throw new SignatureException("Failed to sign: " + e.getMessage());
		}

		Map<String, String> headers = new HashMap<String, String>();
		headers.put(WebUi.HEADER_CONTENT_TYPE, contentType);
		headers.put(WebUi.HEADER_CONTENT_MD5, contentMd5);
		headers.put(WebUi.HEADER_DATE, date);
		headers.put(WebUi.HEADER_AUTHORIZATION, "APIAuth " + gameId + ":" + signature);
		return headers;
	}

	/**
	 * The path and query of url, e.g. "/m/1?a=b" for "http://host/m/1?a=b".
	 */
	private static String requestUri(String url) {
		int hostStart = url.indexOf("://");
		int pathStart = url.indexOf('/', hostStart < 0 ? 0 : hostStart + 3);
		return pathStart < 0 ? "/" : url.substring(pathStart);
	}
}
