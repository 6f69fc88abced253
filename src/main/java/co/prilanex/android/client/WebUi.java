package co.prilanex.android.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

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
  public static final String PRILANEX_ARG_GCM_REG_ID = "device[gcm_reg_id]";
  public static final String PRILANEX_ARG_ADM_REG_ID = "device[adm_reg_id]";
  public static final String PRILANEX_ARG_DEVICE_ANDROID_ID = "device[android_id]";
  public static final String PRILANEX_ARG_SDK_VERSION = "sdk_version";
  public static final String PRILANEX_ARG_ANDROID_SIGNATURE = "android_signature";
  public static final String PRILANEX_ARG_DEVICE_PHONE_NUMBER = "device[phone_number]";
  public static final String PRILANEX_ARG_MOBILE_PHONE = "mobile_phone";
  public static final String PRILANEX_ARG_INSTALLED_CASH_GAME = "installed_cash_game";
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
   * Request codes for onActivityResult; they must stay distinct from each other and from any other
   * request codes this activity uses.
   */
  private static final int REQUEST_SELECT_PICTURE = 8227;
  private static final int REQUEST_CASH_INSTALLATION = 8228;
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
  /**
   * The % is a placeholder for the player's index within the players array.
   */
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
  public static final String POST_ARGUMENT_SCORE = "match_score[score]";
  public static final String POST_ARGUMENT_SECRET = "match_score[secret]";
  public static final String POST_ARGUMENT_USERDATA = "match_score[userdata]";

  private LinearLayout _transitionScreen;
  /**
   * Text shown on the transition screen until hideTransitionScreen removes it with GONE, so it
   * takes up no layout space afterwards.
   */
  private String _transitionScreenMessage = "LOADING PRILANEX";
  private ImageView _background;
  private WebView _webView;
  /**
   * Starts true.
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
  private Map<String, String> _headers = new HashMap<String, String>();
  private String _sessionId;
  private boolean _verbose;
  private JSONObject _urls;
  private Context _context;
  private ActionBar _actionBar;
  private Menu _menu;
  private Skin _skin;
  private Uri _documentImageUri;
  private String _documentType;
  private boolean _resultReported;
  private String version() {
    // The SDK header value has the form "1.2.21/Android".
    return "1.2.21" + "/Android";
  }
  /**
   * Clears every header before adding the session cookie and SDK header, so headers added earlier
   * through setHeaders do not survive a reset. If _sessionId is null the cookie value becomes
   * "_session_id=null".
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
   * Entries whose keys already exist are overwritten; other existing headers are kept.
   */
  private void setHeaders(Map<String, String> headers) {
    for (Map.Entry<String, String> entry : headers.entrySet()) {
      _headers.put(entry.getKey(), entry.getValue());
    }
  }
  /**
   * Debug output is written only when _verbose is set.
   */
  private void LogD(String TAG, String logMessage) {
    if (_verbose)
      CpLog.d(_context, TAG, logMessage);
  }
  public static final String PRODUCTION_HOST = "https://app.prilanex.co";
  public static final String SANDBOX_HOST = "https://app.sandbox.prilanex.co";
  public static final String INTEGRATION_HOST = "http://integration.prilanex.co";

  public static final String QA_HOST = "http://app.qa.prilanex.co";
  /**
   * Non-final so it can be set before SERVER_CUSTOM is selected; getHost reads it on every call.
   */
  public static String CUSTOM_HOST = "";
  public static final int SERVER_INTEGRATION = 0;
  public static final int SERVER_SANDBOX = 1;
  public static final int SERVER_PRODUCTION = 2;
  public static final int SERVER_QA = 3;
  public static final int SERVER_CUSTOM = 4;

  public static final String STASHED_SESSION_ID = "SessionId";

  // Utilities
  public static String getHost(int server) {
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
   * Resolves the host from _server on every call, so a change to _server or CUSTOM_HOST takes
   * effect on the next request.
   */
  private String getHost() {
    return getHost(_server);
  }

  public static final int RESULT_ASYNC_GAME_READY = 1;
  public static final int RESULT_PAGE_LOAD_ERROR = 2;
  public static final int RESULT_LOCATION_DENIED = 3;
  public static final int RESULT_CANNOT_PROLONG_GAME = 4;
  public static final int RESULT_PLAY_AGAIN = 5;
  public static final int RESULT_PLAY_FOR_FUN = 6;
  public static final int RESULT_OPEN_CASH_GAME = 7;
  public static final int RESULT_SYNC_GAME_FOUND = 8;
  /**
   * RESULT_CLOSED is also the default Result when none was stashed.
   */
  public static final int RESULT_CLOSED = 0;

  /**
   * One-shot guard: returns true only on the first call for this activity instance, so a result is
   * reported at most once even if several markers or close paths fire.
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
   * Action echoes what the caller asked for and Result says what happened; receivers match on both
   * extras.
   */
  private static Intent makeResult(int action, int result) {
    Intent returnIntent = new Intent(Intent.ACTION_SEND);
    returnIntent.putExtra("Action", action);
    returnIntent.putExtra("Result", result);
    return returnIntent;
  }

  private Intent makeResult(int result) {
    // Copies the Action extra from the intent that started this activity, so the caller can tell
    // which request the result answers; 0 is used when none was given.
    return makeResult(getIntent().getIntExtra("Action", 0 /* N/A */), result);
  }

  private Intent makeAsyncGameReadyResult(String matchId, String secret) {
    Intent returnIntent = makeResult(RESULT_ASYNC_GAME_READY);
    returnIntent.putExtra("MatchId", matchId);
    returnIntent.putExtra("Secret", secret);
    return returnIntent;
  }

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
   * Keeps the result in private preferences so reSendResults can deliver it again later.
   * PlayerName, PlayerIndex and MaxPlayers from a sync-game result are not stored, so a resent
   * sync result carries only MatchId and Secret.
   */
  private void stashResults(Context context, Intent data) {
    LogD(TAG, "Stashing WebUI results");
    SharedPreferences sharedPrefs = context.getApplicationContext()
        .getSharedPreferences("PrilaNexWebUiResultPrefs",
            Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPrefs.edit();

    // The -1 default matches the "nothing stashed" sentinel, so an intent without an Action
    // stashes a result that reSendResults will skip.
    editor.putInt("Action", data.getIntExtra("Action", -1));
    editor.putInt("Result", data.getIntExtra("Result", RESULT_CLOSED));
    editor.putString("MatchId", data.getStringExtra("MatchId"));
    editor.putString("Secret", data.getStringExtra("Secret"));

    // apply writes asynchronously, so a reSendResults call made straight after may still read the
    // previous values from disk only if the in-memory cache is bypassed; within one process the
    // cache is updated immediately.
    editor.apply();
  }

  /**
   * Only the Action key is reset to -1; Result, MatchId and Secret stay in the preferences but are
   * ignored by reSendResults until a new stash overwrites them.
   */
  public static void discardResults(Context context) {
    SharedPreferences sharedPrefs =
        context.getApplicationContext().getSharedPreferences("PrilaNexWebUiResultPrefs",
            Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putInt("Action", -1);
    editor.apply();
  }

  public static void reSendResults(Context context){
    SharedPreferences sharedPrefs = context.getApplicationContext()
        .getSharedPreferences("PrilaNexWebUiResultPrefs",
            Context.MODE_PRIVATE);

    // -1 is the "nothing stashed" sentinel shared with discardResults and stashResults; any other
    // stored Action means a result is waiting to be resent.
    int action = sharedPrefs.getInt("Action", -1);
    // Results are only rebroadcast while a stashed Action exists, so a call after discardResults
    // sends nothing.
    if (action != -1){
      int resultCode = sharedPrefs.getInt("Result", RESULT_CLOSED);
      Intent data = makeResult(action, resultCode);

      // Missing strings come back as empty rather than null, so receivers of a resent result
      // always get non-null MatchId and Secret extras.
      data.putExtra("MatchId", sharedPrefs.getString("MatchId", ""));
      data.putExtra("Secret", sharedPrefs.getString("Secret", ""));
      // Resend the results.
      LocalBroadcastManager.getInstance(context).sendBroadcast(data);
    }
  }

  private void hideTransitionScreen() {
    _transitionScreen.setVisibility(View.GONE);
  }

  public static final String PACKAGE_NAME_WHATSAPP = "com.whatsapp";
  public static final String PACKAGE_NAME_TWITTER = "com.twitter.android";

  public static final String PAGE_DOWNLOAD = "download";
  public static final String PATH_KEY_HOME = "home_path";
  public static final String PATH_KEY_CAMPAIGNS = "campaigns_path";
  public static final String PATH_KEY_UPLOAD_DOCUMENT = "upload_document";
  public static final String PATH_KEY_DEPOSIT = "deposit_path";
  public static final String PATH_KEY_READY = "play_mobile_waiting_room_path";
  /**
   * Deliberately shares the home_path key, so play-for-cash and home resolve to the same route.
   */
  public static final String PATH_KEY_PLAY_FOR_CASH = "home_path";  // Play For Cash uses the home path.
  public static final String PATH_KEY_VIEW_LEADERBOARD = "view_leaderboard_path";
  public static final String PATH_KEY_SILENT_PLAY_AGAIN = "silent_play_again_path";
  public static final String PATH_KEY_MATCH_PROLONG = "match_prolong_path";
  public static final String PATH_KEY_MATCH_RESULT = "match_result_path";
  public static final String ROUTES_PATH = "/mobile/routes";
  public static final String SIDE_MENU_CONTENT_META = "Prilanex-Side-Menu-Content";
  public static final String TOP_BAR_CONTENT_META = "Prilanex-Top-Bar-Content";
  public static final String STORE_ID_METADATA = "co.prilanex.STORE_ID";
  private ProgressDialog _downloadProgress = null;
  private long _downloadId;
  private AlertDialog _noCameraForKyc;
  private BroadcastReceiver _downloadReceiver;
  private int _server;

}
