package co.prilanex.android.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class WebUi extends Activity {
	private Context _context;

	private int _server;
	private boolean _verbose;
	private WebView _webView;
	private JSONObject _urls;
	private LinearLayout _layout;
	private Menu _menu;
	private ActionBar _actionBar;

	private ImageView _background;
	private FrameLayout _frameLayout;
	private boolean _resultReported;
	private Skin _skin;

	private String _sessionId;

	private Map<String, String> _headers = new HashMap<>();
	final private static String H_COOKIE_SEPARATOR = ";";

	private boolean _alternativeResultDelivery = true;

	private void finish(Intent result) {
		LogD("PrilaNexWebUi", "WebUi finished: " + result.getIntExtra("Result", 0));
		// Alternative delivery stashes the result and broadcasts it locally instead of calling
		// setResult, so callers not started for a result still receive it.
		if(_alternativeResultDelivery) {
			stashResults(_context, result);
			LocalBroadcastManager.getInstance(this).sendBroadcast(result);
		}
		else {
			setResult(result.getIntExtra("Result", 0), result);
		}
		finish();
	}

	//region +++ urls +++
	static private JSONObject initUrls(String jsonUrls) {
		JSONObject urls;
		try {
			urls = new JSONObject(jsonUrls);
		} catch (JSONException e) {
			urls = new JSONObject();
		}
		return urls;
	}

	static public String makeStartGameUrl(JSONObject urls, int server, String mid) {
		return makeUrl(getHost(server), urls, "play_mobile_waiting_room_path", ":match_id", mid);
	}

	static public String makePlayAgainUrl(JSONObject urls, int server, String mid) {
		return makeUrl(getHost(server), urls, "silent_play_again_path", ":match_id", mid);
	}

	static public String makeReportGameFinishUrl(JSONObject urls, int server, String mid) {
		return makeUrl(getHost(server), urls, "match_result_path", ":match_id", mid);
	}

	private String makeUrl(String relativeUrl, String... args) {
		return makeUrl(getHost(), _urls, relativeUrl, args);
	}

	/**
	 * Builds an absolute URL from a route name or path, then applies the args as name/value pairs.
	 * A name found in urls is looked up and prefixed with host; an unknown name that starts with
	 * "/" is treated as a path on host; anything else is used as a full URL unchanged. A route
	 * whose value is not a string yields host alone.
	 */
	static private String makeUrl(String host, JSONObject urls, String relativeUrl, String... args) {
		String url;

		if(urls.has(relativeUrl)) {
			String rURL = "";
			try {
				rURL = (String) urls.get(relativeUrl);
			} catch (JSONException e) {}
			url = host + rURL;
		}
		else {
			if(relativeUrl.startsWith("/")) {
				url = host + relativeUrl;
			}
			else {
				url = relativeUrl;
			}
		}

		// Args are read in pairs; an odd trailing name is ignored. A name starting with ":"
		// replaces every occurrence in the URL, e.g. (":match_id", "42") turns "/m/:match_id" into
		// "/m/42". Any other pair is appended as a query parameter, unencoded, and skipped if its
		// value is null or empty.
		for(int i = 0; i < args.length / 2; ++i) {
			// A ":" name with a null value drops to the query branch, where the null value is then
			// skipped, so the placeholder stays in the URL.
			if(args[i * 2].startsWith(":") && args[i * 2 + 1] != null) {
				// it is a path placeholder
				url = url.replace(args[i * 2], args[i * 2 + 1]);
			}
			else {
				if(args[i * 2 + 1] != null && args[i * 2 + 1].length() > 0) {
					String quest = "?";
					// Uses "&" once any "?" exists, e.g. "/r?a=1" plus ("b", "2") gives
					// "/r?a=1&b=2".
					if (url.contains("?")) {
						quest = "&";
					}
					url += quest + args[i * 2] + "=" + args[i * 2 + 1];
				}
			}
		}

		return url;
	}

	static public String makeArgsString(String... args) {
		String res = "";
		for(int i = 0; i < args.length / 2; ++i) {
			if(args[i * 2 + 1] != null && args[i * 2 + 1].length() > 0) {
				String sep = "&";
				if(res.length() == 0) {
					sep = "";
				}
				res += sep + args[i * 2] + "=" + args[i * 2 + 1];
			}
		}
		return res;
	}

	static public String makeUrlEncodedArgsString(String... args) {
		String res = "";
		for(int i = 0; i < args.length / 2; ++i) {
			if(args[i * 2 + 1] != null && args[i * 2 + 1].length() > 0) {
				try {
					String sep = "&";
					if (res.length() == 0) {
						sep = "";
					}
					res += sep + args[i * 2] + "=" + URLEncoder.encode(args[i * 2 + 1], "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return res;
	}

	/**
	 * Unlike the other builders, every pair is joined, including null or empty values, and nothing
	 * is URL-encoded.
	 */
	static private byte[] makeUrlEncodedPostData(String... args) {
		byte[] data = null;
		try {
			String pd = "";
			for(int i = 0; i < args.length / 2; ++i) {
				if(i > 0) {
					pd += "&";
				}
				pd += args[i * 2] + "=" + args[i * 2 + 1];
			}
			data = pd.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {}
		return data;
	}
	//endregion

	//region +++ multipart +++
	private String makeBoundary() {
		// The boundary includes the session id, so it differs per session; the body must not
		// contain this text.
		return "0xKhTmLbOuNdArYx" + _sessionId;
	}

	static private byte[] utf8(String string) {
		byte[] bytes = new byte[] {};
		try {
			bytes = string.getBytes("UTF-8");
		} catch (Exception e) {

		}
		return bytes;
	}

	/**
	 * Params come in groups of four: name, content type, filename, value. With a content type the
	 * value must be a byte[] and is written raw; a null value then leaves the part with headers
	 * but no blank line or body. Without a content type the value must be a String. Any failure
	 * returns an empty array rather than partial data.
	 */
	static private byte[] makeMultipartFormPostData(String boundary, Object... params) {
		byte[] data = new byte[] {};
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int i = 0; i < params.length / 4; ++i) {
				String name = (String) params[i * 4];
				String contentType = (String) params[i * 4 + 1];
				String filename = (String) params[i * 4 + 2];
				Object value = params[i * 4 + 3];

				// Each part opens with CRLF, "--" and the boundary; the closing delimiter adds a
				// trailing "--".
				bytes.write(utf8("\r\n--" + boundary + "\r\n"));
				if (filename != null && filename.length() > 0)
					bytes.write(
							utf8("Content-Disposition: form-data; name=\"" +
									name + "\"; filename=\"" + filename + "\"\r\n")
					);
				else
					bytes.write(utf8("Content-Disposition: form-data; name=\"" + name + "\"\r\n"));

				if (contentType != null && contentType.length() > 0) {
					if(value != null) {
						bytes.write(utf8("Content-Type: " + contentType + "\r\n"));
						bytes.write(utf8("Content-Transfer-Encoding: binary\r\n\r\n"));
						bytes.write((byte[]) value);
					}
				}
				else {
					bytes.write(utf8("\r\n"));
					bytes.write(utf8((String) value));
				}
			}
			bytes.write(utf8("\r\n--" + boundary + "--\r\n"));
			data = bytes.toByteArray();
		} catch (Exception e) {

		}
		return data;
	}
	//endregion

	//region +++ cash play session id +++
	private void recoverSessionId() {
		SharedPreferences settings = _context.getSharedPreferences("PrilaNexPrefs", Context.MODE_PRIVATE);
		_sessionId = settings.getString("SessionId", "");
	}

	/**
	 * Only sets the cookie when a session id was recovered; an empty id leaves the WebView cookies
	 * untouched.
	 */
	private void setWebViewSessionId() {
		if (_sessionId.length() != 0) {
			String cookie = "_session_id=" + _sessionId + "; domain=" + getHost();
			CookieManager.getInstance().setCookie(getHost(), cookie);
			LogD("PrilaNexWebUi", "Setting cookie " + cookie + " for " + getHost());
			CookieSyncManager.getInstance().sync();
		}
	}

	/**
	 * Copies any non-empty _session_id cookie back into memory and preferences so later launches
	 * reuse it. A value containing "=" is cut at the first "=".
	 */
	private void updateSessionId() {
		String cookies = CookieManager.getInstance().getCookie(getHost());
		if (cookies != null) {
			String[] array = cookies.split(H_COOKIE_SEPARATOR);
			for (String s : array) {
				String[] parts = s.split("=");
				// contains() also matches cookie names that merely include "_session_id"; a later
				// match in the list overwrites an earlier one.
				if (parts.length >= 2 && parts[0].contains("_session_id")) {
					String sid = parts[1];
					sid = sid.trim();
					if (sid.length() > 0) {
						_sessionId = sid;
						SharedPreferences settings = _context.getSharedPreferences("PrilaNexPrefs", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("SessionId", sid);
						editor.apply();
					}
				}
			}
		}
	}
	//endregion

	@Override
	public void onBackPressed() {
		// Back navigates web history first; the activity closes only when no history remains and
		// reportResult() allows it.
		if(_webView.canGoBack()) {
			_webView.goBack();
		}
		else {
			if(reportResult()) {
				finish(makeResult(0));
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		_context = this;
		lockScreenOrientation(this);

		// hide background after 20 seconds
		new CountDownTimer(20000, 1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				hideTransitionScreen();
				_background.setVisibility(View.INVISIBLE);
			}
		}.start();

		// Must run before setContentView, which is called at the end of onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent data = getIntent();
		_server = data.getIntExtra("PrilaNexServer", 0);
		_verbose = data.getBooleanExtra("PrilaNexVerbose", false);
		_alternativeResultDelivery = data.getBooleanExtra("PrilaNexAlternativeResultDelivery", true);
		_urls = initUrls(data.getStringExtra("WebUiUrls"));
		_resultReported = false;

		_actionBar = createActionBar();
		_menu = createMenu();

		// Bar and menu content are refreshed whenever the skin finishes parsing, so both must
		// exist before the skin is created.
		_skin = new Skin(WebUi.this) {
			@Override
			protected void onParsed() {
				_actionBar.updateContent(getTopBarContent(), this);
				_menu.updateContent(getSideMenuContent(), this);
			}
		};

		_background = new ImageView(_context);
		_background.setBackgroundColor(Color.DKGRAY);
		_background.setVisibility(View.VISIBLE);

		_layout = new LinearLayout(WebUi.this);
		_layout.setOrientation(LinearLayout.VERTICAL);
		_layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		_layout.addView(_actionBar);
		_frameLayout = new FrameLayout(WebUi.this);
		_frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		_layout.addView(_frameLayout);

		_webView = startWebView();
		_frameLayout.addView(_webView);
		// Added after the WebView so the background sits on top and covers it until hidden.
		_frameLayout.addView(_background);
		transitionScreen();

		RelativeLayout parent = new RelativeLayout(WebUi.this);
		parent.addView(_layout);
		// Menu is added last so it draws above the main layout.
		parent.addView(_menu);

		setContentView(parent);
	}

	//region +++ action bar +++
	private Menu createMenu() {
		Menu menu = new Menu(this, new MenuEventsListener() {
			@Override
			public void followLink(String link) {
				LogD("PrilaNexWebUi", "Following menu link " + link);
				_menu.hide();
				String url = makeUrl(link);
				_webView.loadUrl(url, _headers);
			}
		});
		return menu;
	}

	private ActionBar createActionBar() {
		ActionBar actionBar = new ActionBar(this, new ActionBarEventsListener(){
			@Override
			public void close() {
				LogD("PrilaNexWebUi", "Closing Prilanex from nav bar");
				finish(makeResult(0));
			}

			@Override
			public void toggleMenu() {
				LogD("PrilaNexWebUi", "Toggling menu");
				if(_menu.visible()) {
					_menu.hide();
				}
				else {
					_menu.show();
				}
			}

			@Override
			public void followLink(String link) {
				LogD("PrilaNexWebUi", "Following action bar link " + link);
				_menu.hide();
				String url = makeUrl(link);
				_webView.loadUrl(url, _headers);
			}
		});
		return actionBar;
	}
	//endregion
}
