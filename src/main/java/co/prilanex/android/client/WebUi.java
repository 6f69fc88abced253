/*
 * Runs a full-screen Android activity around a WebView that shows a remote web front end. It picks
 * its first page or server request from the launching intent's "Action" extra and hands one
 * outcome back to the caller. Navigation is routed through checkExitMarkers, which turns custom
 * marker URLs into native steps: an APK download, a document photo upload, sharing text, or
 * finishing with a result code. Score, forfeit, abandon and prolong calls run in HttpRequestTask
 * in the background, and their redirect or body is then shown in the WebView. A session id moves
 * between shared preferences, the WebView cookie store, _headers and those requests, and the
 * _resultReported latch lets only one result leave each instance through the paths that check it.
 */
package co.prilanex.android.client;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.Map;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All inputs come from getIntent() extras. startWebView needs at least a non-null extras bundle
 * and a "Fingerprint" string, because it calls get on the first and replaceAll on the second
 * without checks.
 */
public class WebUi extends Activity {
  /**
   * Same key string as PRILANEX_ARG_USERNAME, so both constants refer to one argument.
   */
  public static final String PRILANEX_ARG_XMPP_USERNAME = "username";
  public static final String PRILANEX_ARG_XMPP_PASSWORD = "password";
  static final String TAG = "PrilaNexWebUi";
  public static final String PRILANEX_PREFERENCES = "PrilaNexPrefs";
  public static final String PRILANEX_ARG_STORE_ID = "store_id";
  public static final String PRILANEX_ARG_MATCH_ID = "match_id";
  public static final String PRILANEX_ARG_BUNDLE_ID = "bundle_id";
  public static final String PRILANEX_ARG_CASH = "cash";
  public static final String PRILANEX_ARG_SECRET = "secret";
  public static final String PRILANEX_ARG_PUSH_TOKEN = "push_token";
  public static final String PRILANEX_ARG_MAX_PLAYERS = "max_players";
  public static final String PRILANEX_ARG_PLAYER_NAME = "player_name";
  public static final String PRILANEX_ARG_PLAYER_INDEX = "player_index";
  public static final String PRILANEX_ARG_ORIENTATION = "orientation";
  public static final String PRILANEX_ARG_MESSAGE = "message";
  public static final String PRILANEX_ARG_MESSAGE_TITLE = "title";
  public static final String PRILANEX_ARG_LINK = "link";
  public static final String PRILANEX_ARG_URL = "url";
  public static final String PRILANEX_ARG_TYPE = "type";
  public static final String PRILANEX_ARG_SILENT = "silent";
  public static final String PRILANEX_ARG_PAGE = "page";
  /**
   * Keys with brackets go to makeUrl as query names exactly as written, so the server receives
   * them unencoded, for example device[android_id]=value.
   */
  public static final String PRILANEX_ARG_GCM_REG_ID = "device[gcm_reg_id]";
  public static final String PRILANEX_ARG_ADM_REG_ID = "device[adm_reg_id]";
  public static final String PRILANEX_ARG_DEVICE_ANDROID_ID = "device[android_id]";
  public static final String PRILANEX_ARG_SDK_VERSION = "sdk_version";
  public static final String PRILANEX_ARG_ANDROID_SIGNATURE = "android_signature";
  public static final String PRILANEX_ARG_DEVICE_PHONE_NUMBER = "device[phone_number]";
  public static final String PRILANEX_ARG_MOBILE_PHONE = "mobile_phone";
  public static final String PRILANEX_ARG_INSTALLED_CASH_GAME = "installed_cash_game";
  /**
   * checkExitMarkers reports any URL starting with this prefix as handled, even when no branch
   * matches it, so the WebView never tries to load such a URL itself.
   */
  public static final String PRILANEX_MARKER = "prilanex://";
  public static final String PRILANEX_MARKER_PLAY = "prilanex://play";
  public static final String PRILANEX_MARKER_CLOSE = "prilanex://close";
  public static final String PRILANEX_MARKER_XMPP_ONLINE = "prilanex://xmpp-online";
  public static final String PRILANEX_MARKER_XMPP_OFFLINE = "prilanex://xmpp-offline";
  public static final String PRILANEX_MARKER_CUSTOM_MATCH_RESULTS_MARKER =
      "prilanex://custom-results-redirect";
  public static final String PRILANEX_MARKER_SILENT_RESULTS_MARKER = "prilanex://silent-results";
  public static final String PRILANEX_MARKER_CUSTOM_PLAY_AGAIN_MARKER =
      "prilanex://custom-play-again-redirect";
  public static final String PRILANEX_MARKER_WAITING_ROOM = "prilanex://waiting-room";
  public static final String PRILANEX_MARKER_NOT_ENOUGH_FUNDS = "prilanex://not-enough-funds";
  public static final String PRILANEX_MARKER_OPEN_SETTINGS = "prilanex://open-settings";
  public static final String PRILANEX_MARKER_OPEN_CAMERA = "prilanex://open-camera";
  public static final String PRILANEX_MARKER_LOCATION_DENIED = "prilanex://location-denied";
  public static final String PRILANEX_MARKER_CANNOT_PROLONG_MATCH =
      "prilanex://cannot-prolong-match";
  public static final String PRILANEX_MARKER_PLAY_AGAIN = "prilanex://play-again";
  public static final String PRILANEX_MARKER_PLAY_FOR_FUN = "prilanex://play-for-fun";
  public static final String PRILANEX_MARKER_OPEN_CASH_GAME = "prilanex://open-cash-game";
  public static final String PRILANEX_MARKER_INVITE_WITH_EMAIL = "prilanex://invite-with-email";
  public static final String PRILANEX_MARKER_INVITE_WITH_SMS = "prilanex://invite-with-sms";
  public static final String PRILANEX_MARKER_INVITE_WITH_WHATSAPP =
      "prilanex://invite-with-whatsapp";
  public static final String PRILANEX_MARKER_INVITE_WITH_TWITTER = "prilanex://invite-with-twitter";
  public static final String PRILANEX_MARKER_INVITE_WITH_LINK = "prilanex://invite-with-link";
  public static final String PRILANEX_MARKER_SHARE_TO_EMAIL = "prilanex://share-to-email";
  public static final String PRILANEX_MARKER_SHARE_TO_SMS = "prilanex://share-to-sms";
  public static final String PRILANEX_MARKER_SHARE_TO_WHATSAPP = "prilanex://share-to-whatsapp";
  public static final String PRILANEX_MARKER_SHARE_TO_TWITTER = "prilanex://share-to-twitter";
  public static final String PRILANEX_ARG_EMAIL = "email";
  /**
   * onActivityResult branches on these codes. The no-camera dialog in checkExitMarkers also passes
   * REQUEST_SELECT_PICTURE there directly, with result code -8227.
   */
  private static final int REQUEST_SELECT_PICTURE = 8227;
  private static final int REQUEST_CASH_INSTALLATION = 8228;
  /**
   * Keys that start with a colon are path placeholders: makeUrl replaces them inside the URL
   * instead of appending them as query arguments.
   */
  public static final String ARG_KEY_STORE_ID = ":store_id";
  public static final String ARG_KEY_GAME_ID = ":game_id";
  public static final String ARG_KEY_MATCH_ID = ":match_id";
  public static final String ARG_KEY_GPS_LATITUDE = ":gps_latitude";
  public static final String ARG_KEY_GPS_LONGITUDE = ":gps_longitude";
  public static final String ARG_KEY_SDK_VERSION = ":sdk_version";
  public static final String PRILANEX_ARG_FIRST_NAME = "first_name";
  public static final String PRILANEX_ARG_LAST_NAME = "last_name";
  public static final String PRILANEX_ARG_DATE_OF_BIRTH = "date_of_birth";
  public static final String PRILANEX_ARG_USERNAME = "username";
  public static final String PRILANEX_ARG_DOCUMENT = "document";
  public static final String PRILANEX_ARG_NOTIFICATION_ID = "notification_id";
  public static final String PRILANEX_ARG_PLAY_AGAIN_PROMPT = "play_again_prompt";

  public static final String PRILANEX_ARG_MATCH_RESULT = "match_result";
  /**
   * Same key string as PRILANEX_ARG_MATCH_ID.
   */
  public static final String PRILANEX_ARG_PLAY_AGAIN_MATCH_ID = "match_id";
  public static final String PRILANEX_ARG_PLAY_AGAIN_PLAYERS_COUNT = "players_count";
  public static final String PRILANEX_ARG_PLAY_AGAIN_PLAYER_ME = "players[%][me]";
  public static final String PRILANEX_ARG_PLAY_AGAIN_PLAYER_NAME = "players[%][name]";
  public static final String PRILANEX_ARG_PLAY_AGAIN_PLAYER_COUNTRY = "players[%][country]";
  public static final String PRILANEX_ARG_PLAY_AGAIN_PLAYER_SCORE = "players[%][score]";
  public static final String PRILANEX_ARG_PLAY_AGAIN_ENTRY_FEE = "entry_fee";
  public static final String PRILANEX_ARG_PLAY_AGAIN_WINNING_AMOUNT = "winning_amount";

  public static final String ABANDON = "abandon";
  public static final String FORFEIT = "forfeit";
  public static final String FORCE_ABANDON = "forceAbandon";
  public static final String ORIENTATION_TABLET = "tablet";
  /**
   * Body keys of the score report built with makeUrlEncodedPostData. The score value is either a
   * decimal score or one of the literals equal to ABANDON, FORFEIT and FORCE_ABANDON.
   */
  public static final String POST_ARGUMENT_SCORE = "match_score[score]";
  public static final String POST_ARGUMENT_SECRET = "match_score[secret]";
  public static final String POST_ARGUMENT_USERDATA = "match_score[userdata]";

  private LinearLayout _transitionScreen;
  private String _transitionScreenMessage = "LOADING PRILANEX";
  private ImageView _background;
  private CountDownTimer _backgroundTimer;
  private WebView _webView;
  /**
   * Read from the "PrilaNexAlternativeResultDelivery" extra in onCreate. When true, finish(Intent)
   * sends results as a local broadcast plus a stashed copy; when false, it uses setResult.
   */
  private boolean _alternativeResultDelivery = true;
  private LinearLayout _layout;
  private FrameLayout _frameLayout;
  public static final String HEADER_COOKIE = "Cookie";
  public static final String COOKIE_SESSION_ID = "_session_id";
  public static final String HEADER_DATE = "Date";
  public static final String HEADER_CONTENT_MD5 = "Content-MD5";
  public static final String HEADER_CONTENT_TYPE = "Content-Type";
  public static final String HEADER_AUTHORIZATION = "Authorization";
  public static final String HEADER_PRILANEX_SDK = "Prilanex-SDK";
  /**
   * Headers sent with most WebView loads. resetHeaders fills in the session cookie and SDK
   * version, and setHeaders merges in the HMAC headers for the find-game actions. Those HMAC
   * headers then stay in the map for every later loadUrl that passes it.
   */
  private Map<String, String> _headers = new HashMap<String, String>();
  /**
   * Starts as null and is filled by recoverSessionId in startWebView. The empty-string default
   * there keeps it non-null, which the length() checks in setWebViewSessionId and HttpRequestTask
   * rely on.
   */
  private String _sessionId;
  private boolean _verbose;
  private JSONObject _urls;
  private Context _context;
  private ActionBar _actionBar;
  private Menu _menu;
  private Skin _skin;
  private Uri _documentImageUri;
  private String _documentType;
  /**
   * Latch set by reportResult and cleared only in onCreate, so each instance reports at most once
   * through the paths that consult it.
   */
  private boolean _resultReported;
  /**
   * Used both as the sdk_version path value in the start URL and as the value of the SDK header
   * set in resetHeaders.
   */
  private String version() {
    return Prilanex.VERSION + "/Android";
  }
  /**
   * Reads the current _sessionId, so it must run after recoverSessionId, an order startWebView
   * keeps. Clearing first drops any HMAC headers merged earlier.
   */
  private void resetHeaders() {
    _headers.clear();
    setHeader(HEADER_COOKIE, COOKIE_SESSION_ID + "=" + _sessionId);
    setHeader(HEADER_PRILANEX_SDK, version());
  }

  private void setHeader(String key, String value) {
    _headers.put(key, value);
  }
  /**
   * Merges rather than replaces. Keys already present, such as the cookie and SDK headers, stay
   * unless the new map has the same key.
   */
  private void setHeaders(Map<String, String> headers) {
    for (Map.Entry<String, String> entry : headers.entrySet()) {
      _headers.put(entry.getKey(), entry.getValue());
    }
  }
  /**
   * Messages are dropped unless the "PrilaNexVerbose" extra was true. onCreate reads that flag
   * before startWebView runs, so the setup logging there already honours it.
   */
  private void LogD(String TAG, String logMessage) {
    if (_verbose)
      CpLog.d(_context, TAG, logMessage);
  }
  public static final String PRODUCTION_HOST = "https://app.prilanex.co";
  public static final String SANDBOX_HOST = "https://app.sandbox.prilanex.co";
  public static final String INTEGRATION_HOST = "http://integration.prilanex.co";

  public static final String QA_HOST = "http://app.qa.prilanex.co";
  public static String CUSTOM_HOST = "";
  public static final int SERVER_INTEGRATION = 0;
  public static final int SERVER_SANDBOX = 1;
  public static final int SERVER_PRODUCTION = 2;
  public static final int SERVER_QA = 3;
  public static final int SERVER_CUSTOM = 4;

  public static final String STASHED_SESSION_ID = "SessionId";

  // Utilities
  public static String getHost(int server) {
    // Maps a server code to its base URL. Codes outside 0 to 4 fall back to the integration host,
    // so getHost(9) equals getHost(SERVER_INTEGRATION).
    String host;
    switch (server) {
      case SERVER_PRODUCTION:
        host = PRODUCTION_HOST;
        break;
      case SERVER_SANDBOX:
        host = SANDBOX_HOST;
        break;
      case SERVER_INTEGRATION:
        host = INTEGRATION_HOST;
        break;
      case SERVER_QA:
        host = QA_HOST;
        break;
      case SERVER_CUSTOM:
        host = CUSTOM_HOST;
        break;
      default:
        host = INTEGRATION_HOST;
        break;
    }
    return host;
  }

  /**
   * Depends on _server, which onCreate sets from the "PrilaNexServer" extra before startWebView
   * first calls this.
   */
  private String getHost() {
    return getHost(_server);
  }

  /**
   * Values carried in the "Result" extra. RESULT_CLOSED is 0, the same value as
   * Activity.RESULT_CANCELED, which onDestroy reports.
   */
  public static final int RESULT_ASYNC_GAME_READY = 1;
  public static final int RESULT_PAGE_LOAD_ERROR = 2;
  public static final int RESULT_LOCATION_DENIED = 3;
  public static final int RESULT_CANNOT_PROLONG_GAME = 4;
  public static final int RESULT_PLAY_AGAIN = 5;
  public static final int RESULT_PLAY_FOR_FUN = 6;
  public static final int RESULT_OPEN_CASH_GAME = 7;
  public static final int RESULT_SYNC_GAME_FOUND = 8;
  public static final int RESULT_CLOSED = 0;

  /**
   * Returns true on its first call only and false ever after. Each exit path finishes only when it
   * gets true, so a second marker or a later onDestroy does not send another result.
   */
  private boolean reportResult(){
    if (_resultReported) {
      return false;
    } else {
      _resultReported = true;
      return true;
    }
  }

  /**
   * Builds the ACTION_SEND intent that serves as both the broadcast and the setResult data.
   * reSendResults passes the stored Action here, the instance overload the launching one.
   */
  private static Intent makeResult(int action, int result) {
    Intent returnIntent = new Intent(Intent.ACTION_SEND);
    returnIntent.putExtra("Action", action);
    returnIntent.putExtra("Result", result);
    return returnIntent;
  }

  /**
   * Copies the "Action" extra of the launching intent, defaulting to 0 when it is absent.
   */
  private Intent makeResult(int result) {
    return makeResult(getIntent().getIntExtra("Action", 0 /* N/A */), result);
  }

  private Intent makeAsyncGameReadyResult(String matchId, String secret) {
    Intent returnIntent = makeResult(RESULT_ASYNC_GAME_READY);
    returnIntent.putExtra("MatchId", matchId);
    returnIntent.putExtra("Secret", secret);
    return returnIntent;
  }

  /**
   * Only this result carries PlayerName, PlayerIndex and MaxPlayers. stashResults keeps none of
   * the three, so a replay through reSendResults lacks them.
   */
  private Intent makeSyncGameFoundResult(String matchId, String secret, String playerName,
                                         int playerIndex, int maxPlayers) {
    Intent returnIntent = makeResult(RESULT_SYNC_GAME_FOUND);
    returnIntent.putExtra("MatchId", matchId);
    returnIntent.putExtra("Secret", secret);
    returnIntent.putExtra("PlayerName", playerName);
    returnIntent.putExtra("PlayerIndex", playerIndex);
    returnIntent.putExtra("MaxPlayers", maxPlayers);
    return returnIntent;
  }

  /**
   * Saves the parts of a result that reSendResults can rebuild. apply() writes asynchronously, so
   * the stored copy may land after the broadcast that finish(Intent) sends right after this call.
   */
  private void stashResults(Context context, Intent data) {
    LogD(TAG, "Stashing WebUI results");
    SharedPreferences sharedPrefs = context.getApplicationContext()
        .getSharedPreferences("PrilaNexWebUiResultPrefs",
            Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPrefs.edit();

    // The ACTION_NONE default matches the "nothing stashed" sentinel, so an intent without an
    // Action stashes a result that reSendResults will skip.
    editor.putInt("Action", data.getIntExtra("Action", Ui.ACTION_NONE));
    editor.putInt("Result", data.getIntExtra("Result", RESULT_CLOSED));
    editor.putString("MatchId", data.getStringExtra("MatchId"));
    editor.putString("Secret", data.getStringExtra("Secret"));

    editor.apply();
  }

  /**
   * Only the Action key is reset to ACTION_NONE; Result, MatchId and Secret stay in the preferences
   * but are ignored by reSendResults until a new stash overwrites them.
   */
  public static void discardResults(Context context) {
    SharedPreferences sharedPrefs =
        context.getApplicationContext().getSharedPreferences("PrilaNexWebUiResultPrefs",
            Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putInt("Action", Ui.ACTION_NONE);
    editor.apply();
  }

  /**
   * Rebroadcasts the stored result locally, with empty strings for a missing MatchId or Secret. It
   * does not clear the stash, so every call sends the same result again until discardResults or a
   * new stash changes the Action key.
   */
  public static void reSendResults(Context context){
    SharedPreferences sharedPrefs = context.getApplicationContext()
        .getSharedPreferences("PrilaNexWebUiResultPrefs",
            Context.MODE_PRIVATE);

    // ACTION_NONE is the "nothing stashed" sentinel shared with discardResults and stashResults;
    // any other stored Action means a result is waiting to be resent.
    int action = sharedPrefs.getInt("Action", Ui.ACTION_NONE);
    if (action != Ui.ACTION_NONE){
      int resultCode = sharedPrefs.getInt("Result", RESULT_CLOSED);
      Intent data = makeResult(action, resultCode);

      data.putExtra("MatchId", sharedPrefs.getString("MatchId", ""));
      data.putExtra("Secret", sharedPrefs.getString("Secret", ""));
      // Resend the results.
      LocalBroadcastManager.getInstance(context).sendBroadcast(data);
    }
  }

  /**
   * Assumes transitionScreen already built the view. onCreate calls it before either timer can
   * fire.
   */
  private void hideTransitionScreen() {
    _transitionScreen.setVisibility(View.GONE);
  }

  /**
   * Shows _transitionScreenMessage over the web view; the screen is made on the first call and
   * only its text changes on later calls.
   */
  private void transitionScreen() {
    if (_transitionScreen == null) {
      _transitionScreen = new LinearLayout(_context);
      _transitionScreen.setLayoutParams(new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      _transitionScreen.setGravity(Gravity.CENTER);
      _transitionScreen.setBackgroundColor(Color.DKGRAY);
      TextView message = new TextView(_context);
      message.setTextColor(Color.WHITE);
      message.setGravity(Gravity.CENTER);
      _transitionScreen.addView(message);
      // Added after the web view and the background view, so it draws above both in the frame.
      _frameLayout.addView(_transitionScreen);
    }
    ((TextView) _transitionScreen.getChildAt(0)).setText(_transitionScreenMessage);
    _transitionScreen.setVisibility(View.VISIBLE);
  }

  public static final String PACKAGE_NAME_WHATSAPP = "com.whatsapp";
  public static final String PACKAGE_NAME_TWITTER = "com.twitter.android";

  public static final String PAGE_DOWNLOAD = "download";
  public static final String PATH_KEY_HOME = "home_path";
  public static final String PATH_KEY_CAMPAIGNS = "campaigns_path";
  public static final String PATH_KEY_UPLOAD_DOCUMENT = "upload_document";
  public static final String PATH_KEY_DEPOSIT = "deposit_path";
  public static final String PATH_KEY_READY = "play_mobile_waiting_room_path";
  public static final String PATH_KEY_PLAY_FOR_CASH = "home_path";  // Play For Cash uses the home path.
  public static final String PATH_KEY_VIEW_LEADERBOARD = "view_leaderboard_path";
  public static final String PATH_KEY_SILENT_PLAY_AGAIN = "silent_play_again_path";
  public static final String PATH_KEY_MATCH_PROLONG = "match_prolong_path";
  public static final String PATH_KEY_MATCH_RESULT = "match_result_path";
  public static final String ROUTES_PATH = "/mobile/routes";
  public static final String SIDE_MENU_CONTENT_META = "Prilanex-Side-Menu-Content";
  public static final String TOP_BAR_CONTENT_META = "Prilanex-Top-Bar-Content";
  public static final String STORE_ID_METADATA = "co.prilanex.STORE_ID";
  /**
   * Shared by checkExitMarkers, which shows it, by its cancel listener, and by the download
   * receiver. The listener and the receiver both set it back to null.
   */
  private ProgressDialog _downloadProgress = null;
  /**
   * Only the most recent enqueue is kept. The receiver queries this id rather than the id carried
   * by the completion broadcast.
   */
  private long _downloadId;
  private AlertDialog _noCameraForKyc;
  private BroadcastReceiver _downloadReceiver;
  private int _server;

	/**
	 * Cookie pairs split on this keep their leading space, as in " _session_id=abc". That is why
	 * updateSessionId tests names with contains rather than equals.
	 */
	final private static String H_COOKIE_SEPARATOR = ";";

	/**
	 * Either way the activity then closes. With broadcast delivery the result is stashed first, so
	 * a receiver that misses the broadcast can still get it from reSendResults. With setResult the
	 * Result extra becomes the result code, for example 5 for RESULT_PLAY_AGAIN.
	 */
	private void finish(Intent result) {
		LogD("PrilaNexWebUi", "WebUi finished: " + result.getIntExtra("Result", 0));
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
		// A malformed "WebUiUrls" string gives an empty object. makeUrl then treats each key as a
		// path or URL, so "home_path", having no leading slash, is returned as it stands.
		JSONObject urls;
		try {
			urls = new JSONObject(jsonUrls);
		} catch (JSONException e) {
			urls = new JSONObject();
		}
		return urls;
	}

	/**
	 * Static builders for callers that have a routes object and a server code but no WebUi
	 * instance. Each one fills the :match_id placeholder.
	 */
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
	 * Looks up relativeUrl in urls and prefixes the host. A key that is not found is used as a
	 * path when it starts with "/", and otherwise as a whole URL. args are name/value pairs: names
	 * starting with ":" are replaced in the URL, and the rest are appended as query arguments.
	 * Example: with urls mapping match_result_path to /m/:match_id/result, host H and args
	 * (":match_id", "42", "cash", "true"), the result is H/m/42/result?cash=true. A trailing name
	 * without a value is ignored.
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

		for(int i = 0; i < args.length / 2; ++i) {
			// A placeholder with an empty value is still replaced, which removes it from the path.
			// One with a null value falls to the query branch, which skips it. String.replace
			// swaps every occurrence, not just the first.
			if(args[i * 2].startsWith(":") && args[i * 2 + 1] != null) {
				// it is a path placeholder
				url = url.replace(args[i * 2], args[i * 2 + 1]);
			}
			else {
				// Query values are added without URL encoding, and null or empty values are left
				// out entirely. "?" starts the query and "&" joins the rest.
				if(args[i * 2 + 1] != null && args[i * 2 + 1].length() > 0) {
					String quest = "?";
					if (url.contains("?")) {
						quest = "&";
					}
					url += quest + args[i * 2] + "=" + args[i * 2 + 1];
				}
			}
		}

		return url;
	}

	/**
	 * Uses the same pairing and skipping as makeUrl's query branch, with no host and no encoding:
	 * ("a", "1", "b", "", "c", "x") gives "a=1&c=x".
	 */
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

	/**
	 * Encodes only the values, with UTF-8 form encoding, so ("q", "a b&c") gives "q=a+b%26c". Keys
	 * such as device[android_id] stay raw.
	 */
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
	 * Unlike the two builders above, this keeps every pair, so a null value is written as the text
	 * null. No encoding is applied. With no arguments it returns an empty array, which the prolong
	 * request sends as its body.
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
		// The boundary goes both into the Content-Type header and between the parts, so both must
		// come from one call, as onActivityResult arranges.
		return "0xKhTmLbOuNdArYx" + _sessionId;
	}

	/**
	 * Falls back to an empty array if encoding throws, so a failed string adds nothing to a
	 * multipart body.
	 */
	static private byte[] utf8(String string) {
		byte[] bytes = new byte[] {};
		try {
			bytes = string.getBytes("UTF-8");
		} catch (Exception e) {

		}
		return bytes;
	}

	/**
	 * params come in groups of four: name, content type, filename and value. A part with a content
	 * type writes its value as raw bytes and needs a byte[]. A part without one writes a blank
	 * line and then the value as a String. A part with a content type but a null value gets only
	 * its disposition line. Every part opens with CRLF and the boundary, and the body ends with
	 * the boundary followed by "--". Any exception, such as a value of the wrong type, leaves the
	 * result empty.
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
		// Reads the same preferences file and key that updateSessionId writes. The "" default
		// means _sessionId is never null afterwards.
		SharedPreferences settings = _context.getSharedPreferences("PrilaNexPrefs", Context.MODE_PRIVATE);
		_sessionId = settings.getString("SessionId", "");
	}

	/**
	 * Does nothing when no session was stored. The sync call asks the cookie store to persist the
	 * cookie before the first page request.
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
	 * Pulls the session cookie out of the WebView's cookie string and persists it. Example: "a=1;
	 * _session_id=abc" splits into "a=1" and " _session_id=abc", and the second piece yields
	 * "abc". Any cookie whose name contains the text matches, and the last one wins. A value that
	 * itself contains "=" is cut at that sign. Empty values leave the stored id unchanged.
	 */
	private void updateSessionId() {
		String cookies = CookieManager.getInstance().getCookie(getHost());
		if (cookies != null) {
			String[] array = cookies.split(H_COOKIE_SEPARATOR);
			for (String s : array) {
				String[] parts = s.split("=");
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
		// Back first walks the WebView history. Only on the first page does it close the screen,
		// and only if no result was reported yet.
		if(_webView.canGoBack()) {
			_webView.goBack();
		}
		else {
			if(reportResult()) {
				finish(makeResult(RESULT_CLOSED));
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		_context = this;
		lockScreenOrientation(this);

		// hide background after 20 seconds, unless the screen is destroyed first
		_backgroundTimer = new CountDownTimer(20000, 1000) {
			public void onTick(long millisUntilFinished) {
			}

			// onLoadCompleted hides these same two views 500 ms after a page reports its load.
			// This timer hides them after 20 seconds whether or not that report comes.
			public void onFinish() {
				hideTransitionScreen();
				_background.setVisibility(View.INVISIBLE);
			}
		}.start();

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent data = getIntent();
		// A missing extra gives 0, which is SERVER_INTEGRATION.
		_server = data.getIntExtra("PrilaNexServer", 0);
		_verbose = data.getBooleanExtra("PrilaNexVerbose", false);
		_alternativeResultDelivery = data.getBooleanExtra("PrilaNexAlternativeResultDelivery", true);
		_urls = initUrls(data.getStringExtra("WebUiUrls"));
		_resultReported = false;

		_actionBar = createActionBar();
		_menu = createMenu();

		// Called once the skin has parsed the page HTML handed over by onPageFinished. It pushes
		// top-bar and side-menu content into the views created just above.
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

		// The child order sets the stacking: the web view at the bottom, then the grey background,
		// then the transition screen on top. transitionScreen runs after startWebView, so it shows
		// any message the chosen action set there.
		_webView = startWebView();
		_frameLayout.addView(_webView);
		_frameLayout.addView(_background);
		transitionScreen();

		// The menu is added after the main column, so it lies over the column when shown.
		RelativeLayout parent = new RelativeLayout(WebUi.this);
		parent.addView(_layout);
		parent.addView(_menu);

		setContentView(parent);
	}

	//region +++ action bar +++
	private Menu createMenu() {
		// Links go through makeUrl, so a routes key, a path starting with "/", or a full URL all
		// work. The load carries _headers.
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

	/**
	 * close ends the screen with RESULT_CLOSED. followLink behaves like the menu's version and
	 * also hides the menu.
	 */
	private ActionBar createActionBar() {
		ActionBar actionBar = new ActionBar(this, new ActionBarEventsListener(){
			@Override
			public void close() {
				LogD("PrilaNexWebUi", "Closing Prilanex from nav bar");
				finish(makeResult(RESULT_CLOSED));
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

	private WebView startWebView() {
		// Prepares cookies, the download receiver and a configured WebView, and builds a fallback
		// home URL. It then starts the first load for the intent's Action: a direct load for page
		// actions, or a background POST or PUT whose answer decides what the WebView shows.
		// Unknown actions load nothing. The WebView is returned before any background request
		// completes.
		Intent intent = getIntent();
		int action = intent.getIntExtra("Action", 0);
		String gameId = intent.getStringExtra("GameId");
		String secret = intent.getStringExtra("Secret");
		String gameSecret = intent.getStringExtra("GameSecret");
		String bundleId = intent.getStringExtra("BundleId");
		String storeId = intent.getStringExtra("StoreId");
		boolean noCash = intent.getBooleanExtra("NoCash", false);
		boolean hasCashExtension = intent.getBooleanExtra("HasCashExtension", false);
		String fingerprint = intent.getStringExtra("Fingerprint");
		// A missing Location extra leaves this null, and the two GPS placeholders are then
		// replaced with empty strings.
		Location location = (Location) intent.getExtras().get("Location");
		String gcmRegId = intent.getStringExtra("PrilaNexGcmRegId");
		String admRegId = intent.getStringExtra("PrilaNexAdmRegId");
		String deviceId = intent.getStringExtra("PrilaNexDeviceId");
		String phoneNumber = intent.getStringExtra("PrilaNexPhoneNumber");
		boolean isTablet = Ui.isTablet(_context);
		String url = null;
		
		LogD("PrilaNexWebUi", "WebUi.GCM regID: " + gcmRegId);
				
		// createInstance has to come before the CookieSyncManager.getInstance calls in
		// setWebViewSessionId and later in onPageFinished.
		CookieSyncManager.createInstance(_context);
		recoverSessionId();
		setWebViewSessionId();
		registerDownloadsReceiver();
		
		final WebView webView = new WebView(_context);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(false);
		// Page scripts reach the skin object as HTMLOUT. onPageFinished calls its parseHtml with
		// the page markup.
		webView.addJavascriptInterface(_skin, "HTMLOUT");
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false); 
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		
		CookieManager.getInstance().setAcceptCookie(true);
		
		// With this client every navigation passes through checkExitMarkers, and load errors close
		// the screen.
		webView.setWebViewClient(new CustomWebViewClient(this));
		webView.setWebChromeClient(new CustomWebChromeClient());
		
		webView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		LogD("PrilaNexWebUi", "Started webUi with cookie present: " + (CookieManager.getInstance().getCookie(getHost()) != null));
		LogD("PrilaNexWebUi", "AllowFileAccess = " + webView.getSettings().getAllowFileAccess());
		LogD("PrilaNexWebUi", "BlockNetworkImage = " + webView.getSettings().getBlockNetworkImage());
		LogD("PrilaNexWebUi", "BlockNetworkLoads = " + webView.getSettings().getBlockNetworkLoads());
		LogD("PrilaNexWebUi", "DatabaseEnabled = " + webView.getSettings().getDatabaseEnabled());
		LogD("PrilaNexWebUi", "DatabasePath = " + webView.getSettings().getDatabasePath());
		LogD("PrilaNexWebUi", "DomStorageEnabled = " + webView.getSettings().getDomStorageEnabled());
		LogD("PrilaNexWebUi", "JavaScriptCanOpenWindowsAutomatically = " + webView.getSettings().getJavaScriptCanOpenWindowsAutomatically());
		LogD("PrilaNexWebUi", "JavaScriptEnabled = " + webView.getSettings().getJavaScriptEnabled());
		LogD("PrilaNexWebUi", "LoadWithOverviewMode = " + webView.getSettings().getLoadWithOverviewMode());
		LogD("PrilaNexWebUi", "LoadsImagesAutomatically = " + webView.getSettings().getLoadsImagesAutomatically());
		LogD("PrilaNexWebUi", "UseWideViewPort = " + webView.getSettings().getUseWideViewPort());
		LogD("PrilaNexWebUi", "UserAgentString = " + webView.getSettings().getUserAgentString());
		LogD("PrilaNexWebUi", "PluginState = " + webView.getSettings().getPluginState());
				
		String firstName = "";
		String lastName = "";
		String username = "";
		String dateOfBirth = "";
		String email = "";
		
		// Each profile field is sent only when its override extra is non-empty. Otherwise it stays
		// "" and makeUrl leaves it out of the query. A non-empty phone override replaces the
		// device phone number in both phone arguments.
		String firstNameOverride = intent.getStringExtra("PrilaNexFirstNameOverride");
		if (firstNameOverride != null && firstNameOverride.length() > 0) {
			firstName = firstNameOverride;
		}
		String lastNameOverride = intent.getStringExtra("PrilaNexLastNameOverride");
		if (lastNameOverride != null && lastNameOverride.length() > 0) {
			lastName = lastNameOverride;
		}
		String usernameOverride = intent.getStringExtra("PrilaNexUsernameOverride");
		if (usernameOverride != null && usernameOverride.length() > 0) {
			username = usernameOverride;
		}
		String dateOfBirthOverride = intent.getStringExtra("PrilaNexDateOfBirthOverride");
		if (dateOfBirthOverride != null && dateOfBirthOverride.length() > 0) {
			dateOfBirth = dateOfBirthOverride;
		}
		String emailOverride = intent.getStringExtra("PrilaNexEmailOverride");
		if (emailOverride != null && emailOverride.length() > 0) {
			email = emailOverride;
		}
		String phoneNumberOverride = intent.getStringExtra("PrilaNexPhoneNumberOverride");
		if (phoneNumberOverride != null && phoneNumberOverride.length() > 0) {
			phoneNumber = phoneNumberOverride;
		}
		// Uses the same arguments as the find-game URL, without notification_id and push_token.
		// The background requests load it when they fail. page becomes download only when cash is
		// off and no cash extension is installed: noCash true with hasCashExtension false gives
		// cash=false, installed_cash_game=false and page=download.
		final String fallbackUrl =
				makeUrl(
						"home_path",
						":game_id", gameId,
						":sdk_version", version(),
						":gps_latitude", location == null ? "" : Double.toString(location.getLatitude()),
						":gps_longitude", location == null ? "" : Double.toString(location.getLongitude()),
						":store_id", storeId,
						"first_name", firstName,
						"last_name", lastName,
						"username", username,
						"date_of_birth", dateOfBirth,
						"mobile_phone", phoneNumber,
						"email", email,
						"device[phone_number]", phoneNumber,
						"device[android_id]", deviceId,
						"device[gcm_reg_id]", gcmRegId,
						"device[adm_reg_id]", admRegId,
						"orientation", isTablet ? "tablet" : "",
						"bundle_id", bundleId,
						"android_signature", fingerprint.replaceAll(":", ""),
						"cash", noCash ? "false" : "true",
						"installed_cash_game", hasCashExtension ? "true" : "false",
						"page", (noCash && !hasCashExtension) ? "download" : "");
		
		// Runs after recoverSessionId, so the cookie header carries the stored session.
		resetHeaders();
		
		if (action == Ui.ACTION_FIND_GAME) {
			_skin.resetCache();
		}

		switch (action) {
			case Ui.ACTION_FIND_GAME:
			case Ui.ACTION_SHOW_NOTIFICATION:
			case Ui.ACTION_PLAY_AGAIN: {
				// The message is only stored here. onCreate shows it when it calls
				// transitionScreen after this method returns.
				if (action == Ui.ACTION_PLAY_AGAIN) {
					_transitionScreenMessage = "LOADING TOURNAMENTS";
				}

				intent.getBooleanExtra("PrilaNexForCash", false);
				String notificationId = "";
				String pushToken = "";
				// The notification id and push token are read only when a MatchId extra exists.
				// Otherwise they stay empty and are dropped from the query.
				if (intent.hasExtra("MatchId")) {
					notificationId = intent.getStringExtra("NotificationId");
					pushToken = intent.getStringExtra("PushToken");
				}
				url = makeUrl(
						"home_path",
						":game_id", gameId,
						":sdk_version", version(),
						":gps_latitude", location == null ? "" : Double.toString(location.getLatitude()),
						":gps_longitude", location == null ? "" : Double.toString(location.getLongitude()),
						":store_id", storeId,
						"first_name", firstName,
						"last_name", lastName,
						"username", username,
						"date_of_birth", dateOfBirth,
						"mobile_phone", phoneNumber,
						"email", email,
						"device[phone_number]", phoneNumber,
						"device[android_id]", deviceId,
						"device[gcm_reg_id]", gcmRegId,
						"device[adm_reg_id]", admRegId,
						"orientation", isTablet ? "tablet" : "",
						"bundle_id", bundleId,
						"android_signature", fingerprint.replaceAll(":", ""),
						"cash", noCash ? "false" : "true",
						"installed_cash_game", hasCashExtension ? "true" : "false",
						"page", (noCash && !hasCashExtension) ? "download" : "",
						"notification_id", notificationId,
						"push_token", pushToken);
				LogD("PrilaNexWebUi", "Looking for matches: " + url);
				try {
					// The HMAC headers are computed over the finished URL, so they are generated
					// after it is complete. If generation throws, nothing is loaded, and the
					// overlay stays until the 20-second timer clears it.
					setHeaders(Environment.GenerateHMACHeaders(gameSecret, gameId, "application/x-www-form-urlencoded", url));
					webView.loadUrl(url, _headers);
				} catch (SignatureException e) {
					LogD("PrilaNexWebUi", "Failed to set HMAC headers: \n" + e.getMessage());
					e.printStackTrace();
				} catch (IOException e) {
					LogD("PrilaNexWebUi", "Failed to set HMAC headers: \n" + e.getMessage());
					e.printStackTrace();
				}
				break;
			}
			case Ui.ACTION_FORFEIT_GAME: {
				_transitionScreenMessage = "CALCULATING RESULTS";
				String matchId = getIntent().getStringExtra("MatchId");
				url = makeUrl("match_result_path", ":match_id", matchId);
				byte[] postData =
					makeUrlEncodedPostData(
							"match_score[score]", "forfeit",
							"match_score[secret]", secret);
				LogD("PrilaNexWebUi", "Reporting forfeit: " + url);

				// onPostExecute runs on the UI thread and has three outcomes. Null means the
				// request threw, so the fallback home URL loads. A redirect goes first to
				// checkExitMarkers and is loaded only if it is not a marker. Otherwise the
				// response body is shown as HTML. The score, abandon and force-abandon cases below
				// repeat this logic.
				new HttpRequestTask() {
					@Override
					public void onPostExecute(Result result) {
						if (result == null) {
							LogD("PrilaNexWebUi", "Fallback to home: " + fallbackUrl);
							webView.loadUrl(fallbackUrl, _headers);
						} else if (
							result.redirect != null &&
							result.redirect.length() > 0
						) {
							if (!checkExitMarkers(result.redirect)) {
								// Installs the onload hook before the redirect, so the new page
								// can clear the overlay through onLoadCompleted.
								javascriptLoadingInterface(webView);
								webView.loadUrl(result.redirect, _headers);
							}
						} else {
							// doInBackground joined the body lines without line breaks, so this
							// HTML has none.
							webView.loadData(result.loadedPage, "text/html", "UTF-8");
						}
					}
				}
				.execute(
						"POST",
						url,
						new ByteArrayEntity(postData),
						"application/x-www-form-urlencoded",
						Boolean.valueOf(true),
						intent);
				break;
			}
			case Ui.ACTION_REPORT_GAME_FINISH: {
				_transitionScreenMessage = "CALCULATING RESULTS";
				String matchId = getIntent().getStringExtra("MatchId");
				// A missing Score extra reports 0.
				int score = getIntent().getIntExtra("Score", 0);
				url = makeUrl("match_result_path", ":match_id", matchId);
				byte[] postData =
						makeUrlEncodedPostData(
								"match_score[score]", Integer.toString(score),
								"match_score[secret]", secret);
				LogD("PrilaNexWebUi", "Reporting score");
				LogD("PrilaNexWebUi", "Url: " + url);
				LogD("PrilaNexWebUi", "Body length: " + postData.length);

				new HttpRequestTask() {
					@Override
					public void onPostExecute(Result result) {
						if (result == null) {
							LogD("PrilaNexWebUi", "Fallback to home: " + fallbackUrl);
							webView.loadUrl(fallbackUrl, _headers);
						} else if (
							result.redirect != null &&
							result.redirect.length() > 0
						) {
							if (!checkExitMarkers(result.redirect)) {
								javascriptLoadingInterface(webView);
								webView.loadUrl(result.redirect, _headers);
							}
						} else {
							webView.loadData(result.loadedPage, "text/html", "UTF-8");
						}
					}
				}
				.execute(
					"POST",
					url,
					new ByteArrayEntity(postData),
					"application/x-www-form-urlencoded",
					Boolean.valueOf(true),
					intent);
				break;
			}
			case Ui.ACTION_PROLONG_GAME: {
				String matchId = getIntent().getStringExtra("MatchId");
				url = makeUrl("match_prolong_path", ":match_id", matchId);
				// Sends a PUT with an empty body. Unlike the score reports, no onload hook is
				// installed before the redirect is loaded.
				byte[] postData = makeUrlEncodedPostData();
				LogD("PrilaNexWebUi", "Trying to prolong game: " + url);
				
				new HttpRequestTask() {
					@Override
					public void onPostExecute(
							Result result) {
						if (result == null) {
							LogD("PrilaNexWebUi", "Fallback to home: " + fallbackUrl);
							webView.loadUrl(fallbackUrl, _headers);
						} else if (
							result.redirect != null &&
							result.redirect.length() > 0
						) {
							if (!checkExitMarkers(result.redirect)) {
								webView.loadUrl(result.redirect, _headers);
							}
						} else {
							webView.loadData(result.loadedPage, "text/html", "UTF-8");
						}
					}
				}
				.execute(
					"PUT",
					url,
					new ByteArrayEntity(postData),
					"application/x-www-form-urlencoded",
					Boolean.valueOf(true),
					intent);
				break;
			}
			case Ui.ACTION_VIEW_LEADERBOARD: {
				String matchId = getIntent().getStringExtra("MatchId");
				url = makeUrl("view_leaderboard_path", ":match_id", matchId);
				LogD("PrilaNexWebUi", "Viewing leaderboard: " + url);
				// The leaderboard, deposit, campaigns and custom URL pages load directly, without
				// _headers and without a background request.
				webView.loadUrl(url);
				break;
			}
			case Ui.ACTION_DEPOSIT: {
				url = makeUrl("deposit_path");
				LogD("PrilaNexWebUi", "Depositing: " + url);
				webView.loadUrl(url);
				break;
			}
			case Ui.ACTION_CAMPAIGNS: {
				url = makeUrl("campaigns_path");
				LogD("PrilaNexWebUi", "Campaigns: " + url);
				webView.loadUrl(url);
				break;
			}
			case Ui.ACTION_CUSTOM_URL: {
				// The Url extra must be present. A value starting with "/" gets the host prefixed,
				// and anything else is loaded as given.
				url = getIntent().getStringExtra("Url");
				if (url.startsWith("/")) {
					url = getHost() + url;
				}
				LogD("PrilaNexWebUi", "Depositing: " + url);
				webView.loadUrl(url);
				break;
			}
			case Ui.ACTION_ABANDON_GAME: {
				_transitionScreenMessage = "CALCULATING RESULTS";
				String matchId = getIntent().getStringExtra("MatchId");
				url = makeUrl("match_result_path", ":match_id", matchId);
				byte[] postData =
					makeUrlEncodedPostData(
							"match_score[score]", "abandon",
							"match_score[secret]", secret);
				LogD("PrilaNexWebUi", "Reporting abandon: " + url);

				new HttpRequestTask() {
					@Override
					public void onPostExecute(Result result) {
						if (result == null) {
							LogD("PrilaNexWebUi", "Fallback to home: " + fallbackUrl);
							webView.loadUrl(fallbackUrl, _headers);
						} else if (
							result.redirect != null &&
							result.redirect.length() > 0
						) {
							if (!checkExitMarkers(result.redirect)) {
								javascriptLoadingInterface(webView);
								webView.loadUrl(result.redirect, _headers);
							}
						} else {
							webView.loadData(result.loadedPage, "text/html", "UTF-8");
						}
					}
				}
				.execute(
						"POST",
						url,
						new ByteArrayEntity(postData),
						"application/x-www-form-urlencoded",
						Boolean.valueOf(true),
						intent);
				break;
			}
			case Ui.ACTION_FORCE_ABANDON_GAME: {
				_transitionScreenMessage = "CALCULATING RESULTS";
				String matchId = getIntent().getStringExtra("MatchId");
				url = makeUrl("match_result_path", ":match_id", matchId);
				byte[] postData =
					makeUrlEncodedPostData(
							"match_score[score]", "forceAbandon",
							"match_score[secret]", secret);
				LogD("PrilaNexWebUi", "Reporting force abandon: " + url);

				new HttpRequestTask() {
					@Override
					public void onPostExecute(Result result) {
						if (result == null) {
							LogD("PrilaNexWebUi", "Fallback to home: " + fallbackUrl);
							webView.loadUrl(fallbackUrl, _headers);
						} else if (
							result.redirect != null &&
							result.redirect.length() > 0
						) {
							if (!checkExitMarkers(result.redirect)) {
								javascriptLoadingInterface(webView);
								webView.loadUrl(result.redirect, _headers);
							}
						} else {
							webView.loadData(result.loadedPage, "text/html", "UTF-8");
						}
					}
				}
				.execute(
					"POST",
					url,
					new ByteArrayEntity(postData),
					"application/x-www-form-urlencoded",
					Boolean.valueOf(true),
					intent);
				break;
			}
			default:
				// no op
				break;
		}
		return webView;
	}
	
	/**
	 * Registered in startWebView and unregistered in onDestroy. On a completion broadcast it looks
	 * up _downloadId and dismisses the progress dialog once the row is found. On success it opens
	 * the package installer for the local file with REQUEST_CASH_INSTALLATION, so onActivityResult
	 * sees the outcome.
	 */
	private void registerDownloadsReceiver() {
		_downloadReceiver = new BroadcastReceiver() {
        
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
        
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
					long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
					LogD("PrilaNexWebUi", "Download completed, id: " + downloadId);
					
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(_downloadId);
					DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
					Cursor cursor = manager.query(query);
        
					// With no matching row nothing happens apart from closing the cursor.
					if (cursor.moveToFirst()) {
			            if (_downloadProgress != null) {
			                _downloadProgress.hide();
			                _downloadProgress = null;
			            }

						int columnIndex = cursor.getColumnIndex((DownloadManager.COLUMN_STATUS));
        
						if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(columnIndex)) {
        
							String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
        
							LogD("PrilaNexWebUi", "Local downloaded file to localURI: " + uriString);

			                Intent installationIntent = new Intent(Intent.ACTION_VIEW);
			                installationIntent.setDataAndType(Uri.parse(uriString), "application/vnd.android.package-archive");
			                startActivityForResult(installationIntent, REQUEST_CASH_INSTALLATION);
						}
					}
					cursor.close();
				}
			}
		};
        
		registerReceiver(_downloadReceiver,
				new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles two request codes. After an install attempt, the screen closes with
		// RESULT_OPEN_CASH_GAME only when Ui.isCashIntentAvailable returns true and no result was
		// reported yet; otherwise it stays open. After a document capture it uploads the image and
		// clears the pending document state.
		LogD("PrilaNexWebUi", "onActivityResult " + requestCode + " -> " + resultCode);
		
		if (requestCode == REQUEST_CASH_INSTALLATION) {
			if (Ui.isCashIntentAvailable(_context) && reportResult()) {
				finish(makeResult(RESULT_OPEN_CASH_GAME));
			}
		} else if (requestCode == REQUEST_SELECT_PICTURE) {
			LogD("PrilaNexWebUi", "Image selected, data: " + data);

			byte[] imageData = new byte[0]; // posting an empty document is an exception scenario
			// The camera writes to the file URI prepared in checkExitMarkers, so that URI is used
			// when the returned intent carries no data.
			Uri imageUri = _documentImageUri;
			
			if (data != null && data.getData() != null) {
				LogD("PrilaNexWebUi", "Using image returned by intent: " + data.getData());
				imageUri = data.getData();
			} else {
				LogD("PrilaNexWebUi", "Falling back to image: " + _documentImageUri);
			}
			
			if (imageUri != null) {
				try {
					// -8227 is the code the no-camera dialog passes in. The image read is skipped,
					// and an empty document is still posted.
					if (resultCode == -8227) {
						LogD("PrilaNexWebUi", "Camera was not available");
						// return empty byte array, anyway
					} else {
						Bitmap bm = MediaStore.Images.Media.getBitmap(_context.getContentResolver(), imageUri);
					
						if (bm != null) {
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							// The bitmap is recompressed to JPEG at quality 100 and recycled once
							// compressed, because only the bytes are used afterwards.
							bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
							bm.recycle();
							imageData = stream.toByteArray();
						
							LogD("PrilaNexWebUi", "JPG image size: " + imageData.length);
						}
					}
				
					String boundary = makeBoundary();
					String url = makeUrl("upload_document");
					// Example: a document type of photo gives a "type" field with the value photo
					// and a "document" file part named photo.jpeg holding the JPEG bytes.
					byte[] postData =
						makeMultipartFormPostData(
								boundary,
								"type",     "", "", _documentType,
								"document", "image/jpeg", _documentType + ".jpeg", imageData);
					String contentType = "multipart/form-data; boundary=" + boundary;
					
					// Posted with only four arguments, so no HMAC headers are added and only the
					// session cookie header goes with it. A failed request reloads the current
					// page.
					new HttpRequestTask() {
						@Override
						public void onPostExecute(Result result) {
							if (result == null) {
								LogD("PrilaNexWebUi", "Failed to upload image");
								_webView.reload();
							} else if (
								result.redirect != null &&
								result.redirect.length() > 0
							) {
								if (!checkExitMarkers(result.redirect)) {
									_webView.loadUrl(result.redirect, _headers);
								}
							} else {
								_webView.loadData(result.loadedPage, "text/html", "UTF-8");
							}
						}
					}
					.execute(
							"POST",
							url,
							new ByteArrayEntity(postData),
							contentType);
				} catch (IOException ex) {
					// A failed bitmap read reloads the page without posting anything.
					LogD("PrilaNexWebUi", "Failed to read image data:\n" + ex);
					_webView.reload();
				}
			}
			// Cleared even when nothing was uploaded, so the next camera marker starts fresh.
			_documentImageUri = null;
			_documentType = null;
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
    }
	
	@Override
	public void onDestroy() {
		// Unregisters the receiver and stops the timer. If nothing was reported yet, it reports
		// RESULT_CANCELED, which has the same value as RESULT_CLOSED.
		super.onDestroy();
		
		unregisterReceiver(_downloadReceiver);
		_backgroundTimer.cancel();
		
		if (reportResult()) {
			finish(makeResult(RESULT_CANCELED));
		}
	}

    /**
     * Fixes the requested orientation to whatever the screen shows now, so rotating the device
     * does not change the layout. The natural orientation is found by comparing the configuration
     * with the rotation. A portrait-natural device held sideways reports LANDSCAPE at ROTATION_90,
     * fails both tests, takes the portrait branch and gets SCREEN_ORIENTATION_LANDSCAPE. A device
     * reporting LANDSCAPE at ROTATION_0 passes the first test and also gets LANDSCAPE.
     * unlockScreenOrientation undoes this.
     */
    public static void lockScreenOrientation(Activity activity) {
        WindowManager windowManager =  (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
        Configuration configuration = activity.getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();

        // Search for the natural position of the device
        if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
           (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ||
           configuration.orientation == Configuration.ORIENTATION_PORTRAIT &&
           (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))
        {
            // Natural position is Landscape
            switch (rotation)
            {
                case Surface.ROTATION_0:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_90:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case Surface.ROTATION_180:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                case Surface.ROTATION_270:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                default:
                    break;
            }
        } else {
            // Natural position is Portrait
            switch (rotation)
            {
                case Surface.ROTATION_0:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Surface.ROTATION_90:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_180:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case Surface.ROTATION_270:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                default:
                    break;
            }
        }
    }

	private class CustomWebViewClient extends WebViewClient {

		/**
		 * Holds the outer activity explicitly and calls checkExitMarkers and onReceivedError
		 * through it.
		 */
		private WebUi _context;

		static final String TAG = "PrilaNexWebUi";
		
		public CustomWebViewClient (WebUi context)
		{
			_context = context;
		}
		
		/**
		 * Give the host application a chance to take over the control when a
		 * new url is about to be loaded in the current WebView.
		 *
		 * @param view
		 * 		The WebView that is initiating the callback.
		 * @param url
		 * 		The url to be loaded.
		 *
		 * @return True if the host application wants to leave the current
		 *         WebView.
		 */
		@Override
		public boolean shouldOverrideUrlLoading (WebView view, String url) {
			LogD(TAG, "### shouldOverrideUrlLoading: " + url);
			LogD(TAG, "Url: " + url);
			LogD(TAG, "Headers: ");
			boolean exit = _context.checkExitMarkers(url);

			// Both branches return true, so the WebView never loads a URL on its own. A non-marker
			// URL is reloaded here with _headers after the onload hook is installed, so every
			// in-page navigation carries the cookie, the SDK header and any HMAC headers.
			if(!exit) {
				for (Map.Entry<String,String> header : _headers.entrySet()) {
			        LogD(TAG, "  " + header.getKey() + " = " + header.getValue());
			    }
				
				javascriptLoadingInterface(view);
				view.loadUrl(url, _headers);
				return true;
			} else {
				return true;
			}
		}

		/**
		 * Notify the host application that a page has started loading.
		 *
		 * @param view
		 * 		The WebView that initiated the callback.
		 * @param url
		 * 		The url of the page.
		 */
		@Override
		public void onPageStarted (WebView view, String url, Bitmap favicon) {
		}

		/**
		 * Notify the host application that a page has finished loading.
		 *
		 * @param view
		 * 		The WebView that initiated the callback.
		 * @param url
		 * 		The url of the page.
		 */
		@Override
		public void onPageFinished (WebView view, String url) {
			// Cookies are synced before updateSessionId reads them, so a session cookie set by
			// this page reaches the preferences.
			CookieSyncManager.getInstance().sync();
			updateSessionId();
			// Hand the page's HTML to the skin parser
			_webView.addJavascriptInterface(_skin, "HTMLOUT");
			_webView.loadUrl("javascript:window.HTMLOUT.parseHtml('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
		}

		/**
		 * Notify the host application that the WebView will load the resource
		 * specified by the given url.
		 *
		 * @param view
		 * 		The WebView that initiated the callback.
		 * @param url
		 * 		The url of the resource the WebView will load.
		 */
		@Override
		public void onLoadResource (WebView view, String url) {

		}
	
		/**
		 * Report an error to the host application. These errors are unrecoverable
		 * (i.e. the main resource is unavailable). The errorCode parameter
		 * corresponds to one of the ERROR_* constants.
		 *
		 * @param view
		 * 		The WebView that initiated the callback.
		 * @param errorCode
		 * 		The error code corresponding to an ERROR_* value.
		 * @param description
		 * 		A String describing the error.
		 * @param failingUrl
		 * 		The url that failed to load.
		 */
		@Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
			// Delegates to the activity, which blanks the page and closes with
			// RESULT_PAGE_LOAD_ERROR once.
			_context.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		    LogD(TAG, "Ssl error: " + error);
		    // The superclass's default handling cancels the load that hit the certificate error.
		    super.onReceivedSslError(view, handler, error);
		}
	}
	
	private class CustomWebChromeClient extends WebChromeClient {

	    @Override
	    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
	        // Page console output appears in the log only when verbose logging is on.
	        LogD("PrilaNexWebUi", consoleMessage.message() + " -- From line "
	                             + consoleMessage.lineNumber() + " of "
	                             + consoleMessage.sourceId() );
	        return super.onConsoleMessage(consoleMessage);
	    }
	}
	
	/**
	 * Returns true when the URL must not load in the WebView. A URL ending in .apk, in any letter
	 * case, starts a download. Otherwise the part before "?" is taken as the marker, with
	 * underscores turned into hyphens, so a share_to_sms marker matches share-to-sms. getUrlArgs
	 * returns raw values, so message and title are URL-decoded here, while link is used as it
	 * stands. Marker branches that end the screen also need reportResult to succeed.
	 */
	private boolean checkExitMarkers(final String url) {
		LogD("PrilaNexWebUi", "Checking: " + url);
		boolean handled = false;
		
		if (url.toLowerCase().endsWith(".apk")) {
			final DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			
            // Any earlier copy at this fixed target name is deleted before the new download is
            // queued under the same name.
            File existingApk = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), "CashExtension.apk");
            
            LogD("PrilaNexWebUi", "Cleaning up existing download: " + existingApk.getAbsolutePath());
            if (existingApk.exists()) {
        		if (!existingApk.delete())
        			LogD("PrilaNexWebUi", "Failed to delete " + existingApk);
            }			
			
			request.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, "CashExtension.apk");
			_downloadId = dm.enqueue(request);
			LogD("PrilaNexWebUi", "Started download from: " + url);
			// The dialog is cancelable. Cancelling removes the queued download and nulls the
			// field, so the receiver does not try to hide the dialog again.
			_downloadProgress = ProgressDialog.show(_context, "", "Downloading PrilaNex extension...", true, true,
				    new DialogInterface.OnCancelListener() {
			            public void onCancel(DialogInterface dialog) {
			                dm.remove(_downloadId);
			                _downloadProgress = null;
			            }
				    });
			handled = true;
		} else {
			String scheme = WebUi.getUrlScheme(url);
			scheme = scheme.replace('_', '-');
			Map<String, String> args = getUrlArgs(url);

			String message = null;
			if (args.containsKey("message")) {
				try {
					message = URLDecoder.decode(args.get("message"), "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
			}
			
			// Falls back to this literal title when the URL has no title argument.
			String message_title = "Prilanex";
			if (args.containsKey("title")) {
				try {
					message_title = URLDecoder.decode(args.get("title"), "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
			}

			String link = null;
			if (args.containsKey("link")) {
				link = args.get("link");
			}
			
			// A link that does not match Patterns.WEB_URL is dropped, and invite-with-link then
			// copies nothing.
			if (link != null) {
				if (!Patterns.WEB_URL.matcher(link).matches()) {
					link = null;
				}
			}

			// Runs for every non-APK URL checked, so a session cookie picked up in between is
			// saved even when no page finishes.
			updateSessionId();
			
			// Needs a "type" argument; without one, this marker reaches only the final catch-all.
			// An empty file named after the type is created in the external cache. Its URI is both
			// the camera's output target and the fallback that onActivityResult reads.
			if (scheme.equals("prilanex://open-camera") && args.containsKey("type")) {
				_documentType = args.get("type");
				Intent pickIntent = new Intent();
				pickIntent.setType("image/*");
				pickIntent.setAction(Intent.ACTION_GET_CONTENT);

				File cacheDir = _context.getExternalCacheDir();
				File filename = new File(cacheDir, "prilanex_kyc_" + _documentType);

				try {
					FileOutputStream out = new FileOutputStream(filename);
				    out.flush();
				    out.close();
				    MediaStore.Images.Media.insertImage(_context.getContentResolver(), filename.getAbsolutePath(), filename.getName(), filename.getName());
				}
				catch (Exception e) {
				    e.printStackTrace();
				}
				
				_documentImageUri = Uri.fromFile(filename);

				// The type photo selects the front camera, and any other type the back one. The
				// camera counts as usable only when the CAMERA permission is granted and the
				// chosen hardware feature exists.
				boolean frontFacing = _documentType.equals("photo");
				LogD("PrilaNexWebUi", frontFacing ? "Using front facing camera" : "Using back facing camera");
				
				String feature = frontFacing ? "android.hardware.camera.front" : "android.hardware.camera";
				PackageManager pm = _context.getPackageManager();
				boolean cameraEnabled = pm.checkPermission(Manifest.permission.CAMERA, _context.getPackageName()) == PackageManager.PERMISSION_GRANTED && pm.hasSystemFeature(feature);

				Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, _documentImageUri);
				takePhotoIntent.putExtra("android.intent.extras.CAMERA_FACING", frontFacing?1:0);
				
				Intent chooserIntent = Intent.createChooser(pickIntent, cameraEnabled ? "Select or take a new picture" : "Select a picture");
				if (cameraEnabled)
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});

			    // Without a usable camera a dialog is shown. Both its button and cancelling call
			    // onActivityResult with -8227, so an empty document is posted and the pending type
			    // is cleared.
			    if (!cameraEnabled) {
			        AlertDialog.Builder alert  = new AlertDialog.Builder(_context);
			        alert.setMessage("You need camera for this action");
			        alert.setNegativeButton("OK", new AlertDialog.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			            	onActivityResult(REQUEST_SELECT_PICTURE, -8227, null);
			                _noCameraForKyc.dismiss();
			            }
			        });
			        alert.setCancelable(true);
			        alert.setOnCancelListener(
			                new DialogInterface.OnCancelListener() {
			                    @Override
			                    public void onCancel(DialogInterface dialogInterface) {
			                    	onActivityResult(REQUEST_SELECT_PICTURE, -8227, null);

			                        _noCameraForKyc.dismiss();
			                    }
			                }
			        );
			        _noCameraForKyc = alert.create();
			        _noCameraForKyc.show();
			    } else {
			    	// The capture result returns to onActivityResult under REQUEST_SELECT_PICTURE.
			    	startActivityForResult(takePhotoIntent, REQUEST_SELECT_PICTURE);			    	
				}

				handled = true;
			} else if (scheme.equals("prilanex://open-cash-game")
					&& reportResult()) {
				// The overlay is shown with the new message before finish, so it covers the page
				// while the screen closes.
				_transitionScreenMessage = "LAUNCHING GAME";
				transitionScreen();
				finish(makeResult(RESULT_OPEN_CASH_GAME));
				handled = true;
			} else if (scheme.equals("prilanex://open-settings")) {
				Intent intentSettings = new Intent();
				// Versions newer than Honeycomb open the security settings page, and older ones
				// the application settings page.
				if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB)
					intentSettings.setAction(android.provider.Settings.ACTION_SECURITY_SETTINGS);
				else
					intentSettings.setAction(android.provider.Settings.ACTION_APPLICATION_SETTINGS);

				startActivity(intentSettings);
				handled = true;
			} else if (scheme.equals("prilanex://location-denied")
					&& reportResult()) {
				finish(makeResult(RESULT_LOCATION_DENIED));
				handled = true;
			} else if (scheme.equals("prilanex://cannot-prolong-match")
					&& reportResult()) {
				finish(makeResult(RESULT_CANNOT_PROLONG_GAME));
				handled = true;
			} else if (scheme.equals("prilanex://close")
					&& reportResult()) {
				finish(makeResult(RESULT_CLOSED));
				handled = true;
			} else if (scheme.equals("prilanex://play-again")
					&& reportResult()) {
				_transitionScreenMessage = "LOADING TOURNAMENTS";
				transitionScreen();
				finish(makeResult(RESULT_PLAY_AGAIN));
				handled = true;
			} else if (scheme.equals("prilanex://play-for-fun")
					&& reportResult()) {
				_transitionScreenMessage = "LAUNCHING GAME";
				transitionScreen();
				finish(makeResult(RESULT_PLAY_FOR_FUN));
				handled = true;
			} else if (scheme.equals("prilanex://waiting-room")) {
				// All five arguments must be present, and the two counts must parse as integers,
				// since Integer.parseInt throws otherwise. If any argument is missing, the screen
				// ends with RESULT_PAGE_LOAD_ERROR instead.
				if (args.containsKey("match_id") && args.containsKey("secret") && args.containsKey("player_name") &&
					args.containsKey("player_index") && args.containsKey("max_players"))
				{
					String matchId = args.get("match_id");
					String secret = args.get("secret");
					String playerName = args.get("player_name");
					int playerIndex = Integer.parseInt(args.get("player_index"));
					int maxPlayers = Integer.parseInt(args.get("max_players"));
					if (reportResult()) {
						finish(makeSyncGameFoundResult(matchId, secret, playerName, playerIndex, maxPlayers));
						return true;
					}
				} else {
					if (reportResult()) {
						finish(makeResult(RESULT_PAGE_LOAD_ERROR));
						return true;
					}
				}
			} else if (scheme.equals("prilanex://play")) {
				// match_id and secret become an async-game-ready result. Without them the screen
				// ends with RESULT_PAGE_LOAD_ERROR.
				if (args.containsKey("match_id") && args.containsKey("secret")) {
					String matchId = args.get("match_id");
					String secret = args.get("secret");
					if (reportResult()) {
						_transitionScreenMessage = "LAUNCHING GAME";
						transitionScreen();
						finish(makeAsyncGameReadyResult(matchId, secret));
						return true;
					}
				} else {
					if (reportResult()) {
						finish(makeResult(RESULT_PAGE_LOAD_ERROR));
						return true;
					}
				}
			} else if (scheme.equals("prilanex://xmpp-online")) {
				
				String user = "";
				String pass = "";
				
				if(args.containsKey("username") && args.containsKey("password")) {
					user = args.get("username");
					pass = args.get("password");
				}
				handled = true;
				
			} else if (scheme.equals("prilanex://xmpp-offline")) {

				handled = true;
				
			} else if (scheme.equals("prilanex://share-to-sms") && message != null) {
				// The share and invite branches run only when a decoded message exists, and they
				// do not set handled themselves. Their URLs still count as handled through the
				// prefix check at the end.
				SendToSMS(message);
			} else if (scheme.equals("prilanex://share-to-email") && message != null) {
				SendToEmail(message, message_title);
			} else if (scheme.equals("prilanex://share-to-whatsapp") && message != null) {
				SendToApplication(message, "com.whatsapp");
			} else if (scheme.equals("prilanex://share-to-twitter") && message != null) {
				SendToApplication(message, "com.twitter.android");
			} else if (scheme.equals("prilanex://invite-with-sms") && message != null) {
				SendToSMS(message);
			} else if (scheme.equals("prilanex://invite-with-email") && message != null) {
				SendToEmail(message, message_title);
			} else if (scheme.equals("prilanex://invite-with-whatsapp") && message != null) {
				SendToApplication(message, "com.whatsapp");
			} else if (scheme.equals("prilanex://invite-with-twitter") && message != null) {
				SendToApplication(message, "com.twitter.android");
			} else if (scheme.equals("prilanex://invite-with-link") && message != null) {
				// The link copy also requires a message argument, even though only the link is
				// used.
				CopyToClipboard(link);
			}
		}
		
		// Handle all prilanex actions
		if (!handled && url.startsWith("prilanex://"))
			handled = true;

		// At this point every URL with the marker prefix counts as handled. That includes unknown
		// markers and markers whose branch did not run, such as a share without a message. It also
		// includes an exit marker whose reportResult returned false: its else-if condition then
		// fails, no later branch matches, and the screen stays open.
		return handled;
	}
	
	/**
	 * Does nothing for a null link. Otherwise it copies the link as plain text and reloads the
	 * page.
	 */
	private void CopyToClipboard(String text) {
		
		if (text != null) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText("link", text));
			_webView.reload();
		}
	}
	
	/**
	 * Opens the messaging app through an sms: view intent, with the text in the sms_body extra.
	 */
	private void SendToSMS(String message) {
		if (message != null) {
			Intent shareIntent = new Intent(Intent.ACTION_VIEW);
			shareIntent.setData(Uri.parse("sms:"));
			shareIntent.putExtra("sms_body", message); 
			startActivity(shareIntent);
			_webView.reload();
		}
	}

	/**
	 * Lets the user pick the mail app. The subject is the decoded title, which defaults to the
	 * literal title set in checkExitMarkers.
	 */
	private void SendToEmail(String message, String title) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND); 
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		startActivity(Intent.createChooser(emailIntent, "Send to email..."));
		_webView.reload();
	}

	/**
	 * Sends the text straight to the given package when it is installed, and shows a toast when it
	 * is not. The page reloads in both cases.
	 */
	private void SendToApplication(String message, String packageName) {
		if (applicationInstalled(packageName)) {
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			shareIntent.setType("text/plain");
			shareIntent.setPackage(packageName);
			startActivity(shareIntent);			
		} else {
			Toast.makeText(getApplicationContext(), "Application is not installed", Toast.LENGTH_SHORT).show();
		}
		_webView.reload();
	}
	
	/**
	 * A package counts as installed when getPackageInfo does not throw NameNotFoundException.
	 */
	private boolean applicationInstalled(String packageName) {
		Log.d("PRILANEX INVITE", packageName);
		
		PackageManager packageManager = getPackageManager();
		boolean app_installed = false;
		try {
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}

		return app_installed;
	}
	
	/**
	 * The blank page replaces the WebView's error page before the screen closes with
	 * RESULT_PAGE_LOAD_ERROR. If a result was already reported, the blank page stays and the
	 * screen remains open.
	 */
	private void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		LogD("PrilaNexWebUi", "Web View (" + view.toString() + ") error: " + errorCode + " / " + description + " / " + failingUrl);
		_webView.loadUrl("about:blank");
		if(reportResult()) {
			finish(makeResult(RESULT_PAGE_LOAD_ERROR));
		}
	}
	
	/**
	 * Called from page script through ObjectExtension, off the UI thread. It therefore moves to
	 * the UI thread before starting a 500 ms timer that hides the overlay and the background.
	 */
	public void onLoadCompleted() {
		runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	new CountDownTimer(500, 1000) {
					@Override
					public void onTick(long arg0) {
					}
					
					@Override
					public void onFinish() {
						hideTransitionScreen();
						_background.setVisibility(View.INVISIBLE);
					}
				}.start();
	        }
		});
	}
	
	final class ObjectExtension {
		@JavascriptInterface
		public void onLoad() {
			onLoadCompleted();
		}
	}
	
	/**
	 * Registers ObjectExtension, then evaluates a javascript: URL that sets window.onload to call
	 * webviewScriptAPI.onLoad. That call leads to onLoadCompleted, which hides the overlay.
	 */
	private void javascriptLoadingInterface(WebView view) {
		view.addJavascriptInterface(new ObjectExtension(), "webviewScriptAPI");
		String fulljs = "javascript:(\n";
		fulljs += "    function() { \n";
		fulljs += "        window.onload = function() {\n";
		fulljs += "            webviewScriptAPI.onLoad();\n";
		fulljs += "        };\n";
		fulljs += "    })()\n";
		view.loadUrl(fulljs);
	}
	
	/**
	 * Performs one blocking HTTP call off the UI thread with automatic redirects turned off, so a
	 * 302 answer comes back as Result.redirect for the caller to inspect. Any exception returns
	 * null. An unknown method sends nothing and yields a Result with an empty page and an empty
	 * redirect, which the callers show as an empty page.
	 */
	private class HttpRequestTask extends AsyncTask<Object, Void, HttpRequestTask.Result> {

	    /**
	     * Carries the raw response, the body text and the redirect target. The redirect stays ""
	     * unless the status was 302.
	     */
	    public class Result {
	        public Result(HttpResponse response, String loadedPage, String redirect) {
	            this.response = response;
	            this.loadedPage = loadedPage;
	            this.redirect = redirect;
	        }

	        public HttpResponse response;
	        public String loadedPage;
	        public String redirect;
	    }

	    protected Result doInBackground(Object... args) {

	        // Method = ARG0
	        String method = (String) args[0];
	        // Url = ARG1
	        String url = (String) args[1];
	        // PostData = ARG2
	        HttpEntity postBody = args.length > 2 ? (HttpEntity) args[2] : null;
	        // PostContentType = ARG3
	        String postContentType = args.length > 3 ? (String) args[3] : null;
	        // AddExtraHeaders = ARG4
	        boolean setExtraHeaders = args.length > 4 ? (Boolean) args[4] : false;
	        
	        // The body bytes are read out for the HMAC signature. ByteArrayEntity is repeatable,
	        // so the same entity can still be sent afterwards.
	        byte[] pData = new byte[0];
	        try {
				if (postBody != null)
					pData = EntityUtils.toByteArray(postBody);
			} catch (IOException e) {
				e.printStackTrace();
			}
	        
	        // Intent = ARG5
	        String secret = "";
	        String gameId = "";
	        // Without an intent argument, as in the document upload, the secret and game id stay
	        // "".
	        Intent intent = args.length > 5 ? (Intent) args[5] : null;
	        if (intent != null) {
	        	secret = intent.getStringExtra("GameSecret");
	        	gameId = intent.getStringExtra("GameId");
	        }
	        
	        LogD("PrilaNexWebUi", "HttpRequest Method: " + method + ", Url: " + url);

	        HttpResponse response = null;
	        String loadedPage = "";
	        String redirect = "";

	        try {
	            HttpClient httpclient = new DefaultHttpClient();
	            httpclient.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, false);

	            if (method.equals("GET")) {
	                HttpGet request = new HttpGet(url);
	                // The session cookie header is added only when a session id is known, for
	                // every method.
	                if (_sessionId.length() > 0)
	                    request.setHeader("Cookie", "_session_id=" + _sessionId);
	                response = httpclient.execute(request);
	            } else if (method.equals("POST")) {
	                HttpPost request = new HttpPost(url);
	                request.setEntity(postBody);
	                if (_sessionId.length() > 0)
	                    request.setHeader("Cookie", "_session_id=" + _sessionId);
	                if (postContentType != null)
	                    request.setHeader("Content-Type", postContentType);
	                // HMAC headers are added after the Content-Type header and cover the body
	                // bytes read above.
	                if (setExtraHeaders)
	                    Environment.SetHMACHeaders(request, pData, secret, gameId, postContentType);
	                response = httpclient.execute(request);
	            } else if (method.equals("PUT")) {
	                HttpPut request = new HttpPut(url);
	                request.setEntity(postBody);
	                if (_sessionId.length() > 0)
	                    request.setHeader("Cookie", "_session_id=" + _sessionId);
	                if (postContentType != null)
	                    request.setHeader("Content-Type", postContentType);
	                if (setExtraHeaders)
	                    Environment.SetHMACHeaders(request, pData, secret, gameId, postContentType);
	                response = httpclient.execute(request);
	            }

	            // Default values
	            String location = url;
	            // These are the values used when no request was sent: the request URL as location
	            // and status 200.
	            int statusCode = 200;
	            String reasonPhrase = "";

	            if (response != null) {
	                HttpEntity resEntity = response.getEntity();

	                if (resEntity != null) {
	                    InputStream instream = resEntity.getContent();
	                    BufferedReader in = new BufferedReader(new InputStreamReader(instream));
	                    String line;
	                    // readLine strips line endings, so the body is joined without newlines.
	                    while ((line = in.readLine()) != null)
	                        loadedPage += line;
	                }

	                // Get location header
	                if (response.getFirstHeader("Location") != null)
	                    location = response.getFirstHeader("Location").getValue();

	                statusCode = response.getStatusLine().getStatusCode();
	                reasonPhrase = response.getStatusLine().getReasonPhrase();

	                // Only 302 counts as a redirect. Other 3xx codes return their body with an
	                // empty redirect.
	                if (statusCode == HttpStatus.SC_MOVED_TEMPORARILY)
	                    redirect = location;
	            }

	            LogD("PrilaNexWebUi", "HttpResponse Code: " + statusCode + ", Reason: " + reasonPhrase + ", Location: " + location + ", Content: " + loadedPage);
	        } catch (Exception e) {
	            LogD("PrilaNexWebUi", e.toString());
	            return null;
	        }

	        return new Result(response, loadedPage, redirect);
	    }
	}
	
	/**
	 * Reverses lockScreenOrientation by letting the system choose the orientation again.
	 */
	public static void unlockScreenOrientation(final Activity activity) {
	    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	public static String getUrlScheme(String url) {
		if (url == null) {
			return "";
		} else {
			String[] split = url.split("\\?");
			if (split.length == 0)
				return "";
			else
				return split[0];
		}
	}

	/**
	 * Parses the query after the first "?" into a map with URL-decoded keys and raw values. Pairs
	 * with no value, such as "a=" or "a", are skipped. A value containing "=" keeps only its first
	 * piece, so "a=b=c" stores b. A later duplicate key overwrites an earlier one.
	 */
	public static Map<String, String> getUrlArgs(String url) {
		Map<String, String> args = new HashMap<String, String>();
		
		if (url != null) {
	        int argsStart = url.indexOf("?");
	        if (argsStart >= 0) {
	            String arraySeed = null;
	            int arrayIndex = -1;

	            String[] argsArray = url.substring(argsStart+1).split("&");
	            for (String arg : argsArray) {
	            	String[] argParts = arg.split("=");
	            	if (argParts.length >= 2) {
		    	        String key;
						try {
							key = URLDecoder.decode(argParts[0], "UTF-8");
						} catch (UnsupportedEncodingException e) {
							continue;
						}
						
	                    // Keys containing "[]" get a running index, so ids[]=1&ids[]=2 gives
	                    // ids[0] and ids[1]. The index grows only while the same array key
	                    // repeats. A following names[] key therefore takes the current index and
	                    // becomes names[1].
	                    int arrayStart = key.indexOf("[]");
	    	            if (arrayStart >= 0) {
	                        if (arraySeed == null || key.equals(arraySeed)){
	                            arrayIndex += 1;
	                            arraySeed = key;
	                        }
	                        key = key.substring(0, arrayStart+1) + arrayIndex + key.substring(arrayStart+1);
	                    }
	                    
	                    args.put(key, argParts[1]);
	                }
	            }
	        }
		}
		
		return args;
	}
}
