package co.prilanex.android.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.amazon.device.messaging.ADM;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**
 * One instance serves one host activity. The static receivers link successive instances, so only
 * the newest instance handles broadcasts.
 */
public class Prilanex {

    /**
     * Sent in the Prilanex-SDK header of every background request, as VERSION followed by
     * /Android.
     */
    public static final String VERSION = "1.2.21";

    private static final String TAG = "PrilaNexClient";
    /**
     * A caller may put these prefixes before the game id to pick a non-default server. The
     * constructor strips them before the id is used anywhere else.
     */
    private static final String INTEGRATION_PREFIX = "integration:";
    private static final String QA_PREFIX = "qa:";
    private static final String CUSTOM_PREFIX = "custom:";

    /**
     * Passed to startActivityForResult. onActivityResult ignores any result with another code, and
     * the broadcast receiver passes this code too, so both delivery paths reach the same handler.
     */
    private static final int REQUEST_CODE = 8229;

    /**
     * Read from the PrilaNexLaunchMode extra or derived from a prilanex scheme, and forwarded to
     * the cash extension so it knows what to do when it starts.
     */
    static final int LAUNCH_MODE_REGULAR = 0;
    static final int LAUNCH_MODE_FROM_NOTIFICATION = 1;
    static final int LAUNCH_MODE_FIND_GAME = 2;

    /**
     * Codes passed to EventsListener.onError.
     */
    public static final int SUCCESS = 0;
    public static final int ERROR_UNKNOWN = 1;
    public static final int ERROR_NETWORK = 2;
    public static final int ERROR_LOCATION_UNAVAILABLE = 3;
    public static final int ERROR_LOCATION_DENIED = 4;
    public static final int ERROR_CONFIG = 5;
    public static final int ERROR_NOT_IN_GAME = 6;
    public static final int ERROR_ALREADY_IN_GAME = 7;
    public static final int ERROR_CANNOT_PROLONG_GAME = 8;
    public static final int ERROR_FUN_GAME_NOT_CONFIGURED = 9;
    public static final int ERROR_NOT_ENOUGH_FUNDS = 10;
    public static final int ERROR_DROPPED_FOR_INACTIVITY = 11;

    /**
     * Values for GameInfo.result. ReportGameFinishTask reads match_result from the redirect and
     * falls back to GAME_RESULT_UNKNOWN when the value is absent or not an integer.
     */
    public static final int GAME_RESULT_LOSE = 0;
    public static final int GAME_RESULT_WIN = 1;
    public static final int GAME_RESULT_DRAW = 2;
    public static final int GAME_RESULT_UNKNOWN = 3;
    public static final int GAME_RESULT_BEST_GLOBAL_SCORE = 4;
    public static final int GAME_RESULT_BEST_PRIVATE_SCORE = 5;
    public static final int GAME_RESULT_NOT_BEST_PRIVATE_SCORE = 6;

    /**
     * Select the extra button that messageBox shows. FIX_LOCATION adds one that opens the system
     * location settings.
     */
    private static final int FIX_NOTHING = 0;
    private static final int FIX_LOCATION = 1;

    // last GCM registration is fresh if it's not older than one week.
    private static final long GCM_REG_ID_EXPIRATION_TIME = 1000L * 60L * 60L * 24L * 7L;

    private static final int LOG_MAX_TEXT_LENGTH = 10000;

    private static final String SUPPORT_EMAIL = "logs@support.example";

    /**
     * Summary of a finished match, filled from the silent-results redirect. Amounts stay
     * URL-decoded strings that default to empty, and playersCount defaults to 0.
     */
    public class GameInfo {
        public String entryFee;
        public String winningAmount;
        public int playersCount;
        public int result;
    }

    /**
     * One row of the score list from the silent-results redirect. me is true only when
     * players[i][me] equals true, in any letter case.
     */
    public class PlayerScore {
        public String name;
        public boolean me;
        public String score;
        public String country;
    }

    /**
     * _matchId and _secret identify the running match and go out with forfeit, abandon and finish
     * requests. _playingGame blocks a second match from starting. resetCurrentMatch clears all of
     * them together.
     */
    private String _matchId;
    private boolean _playingGame;

    /**
     * Each entry receives every score passed to reportGameFinish, whether the match is fun or
     * cash.
     */
    private ArrayList<LeaderboardExtension> _leaderboardExtensions = new ArrayList<LeaderboardExtension>();
    /**
     * Starts as a default FunGameExtension and is replaced by the last FunGameExtension passed to
     * the constructor. It builds _funGameClient.
     */
    private FunGameExtension _funGameExtension;
    /**
     * Override extras copied into every WebUi intent. setUserInfo replaces all six, and makeIntent
     * sends null values as empty strings.
     */
    private Map<String, String> _userInfo;
    /**
     * _hasCashExtension means some activity answers the cash extension intent. _isCashExtension
     * below means this package is itself the extension, because its name ends in .cashextension.
     */
    private boolean _hasCashExtension;
    private boolean _isCashExtension;
    /**
     * When a cash extension exists, _noCash hands find-game and notification launches to the
     * extension instead of opening WebUi here. It also makes prolongGame and canProlongGame
     * refuse.
     */
    private boolean _noCash;
    private boolean _verbose;
    /**
     * True while the current match runs through _funGameClient instead of WebUi, so forfeit,
     * abandon and finish go to that client.
     */
    private boolean _funGame;

    private FunGameClient _funGameClient;

    /**
     * Serves as the Context for system services and as the activity that starts WebUi and receives
     * its result.
     */
    private Activity _context;
    /**
     * When true, WebUi is started with startActivity, and its results come back as a local
     * broadcast that the receiver forwards to onActivityResult.
     */
    private boolean _alternativeResultDelivery;
    private String _gameId;
    private String _gameSecret;
    /**
     * Per-match secret from WebUi or the play-again redirect, sent with match requests. It is
     * separate from _gameSecret, which signs POST requests.
     */
    private String _secret;

    /**
     * Latest match, notification and push token. They come from the launch intent, a notification
     * broadcast or the silent-results redirect, are used by notification viewing, startGame and
     * PlayAgainTask, and are forwarded to the cash extension.
     */
    private String _latestMatchId;
    private String _latestNotificationId;
    private String _latestPushToken;

    /**
     * Package name, version code and SHA-1 fingerprint of the signing certificate, filled by
     * readPackageInfo and sent to WebUi.
     */
    private String _bundleId;
    private int _versionCode;
    private String _fingerprint;
    /**
     * STORE_ID from the manifest meta-data. It stays null if the meta-data or the key is missing.
     */
    private String _storeId;
    /**
     * Filled by readDeviceInfo. A field is an empty string when the system returns null, and stays
     * null if reading it throws.
     */
    private String _deviceId;
    private String _androidId;
    private String _phoneNumber;

    /**
     * Push registration ids. _gcmRegId may come from the launch intent, the prefs cache or the
     * registration broadcast; _admRegId comes from ADM.
     */
    private String _gcmRegId;
    private String _admRegId;

    /**
     * Text for the play-again dialog, set from the silent-results redirect. playAgain(boolean)
     * cancels while it is null or empty.
     */
    private String _playAgainPrompt;
    /**
     * When true, reportGameFinish sends the score with ReportGameFinishTask instead of opening
     * WebUi.
     */
    private boolean _backgroundMode;

    /**
     * One of the WebUi server constants. It is chosen in the constructor and passed to
     * Environment, to WebUi intents and to the URL builders.
     */
    private int _server;
    /**
     * Supplies location and routes. Most WebUi screens are opened inside its access callback.
     */
    private Environment _environment;

    private EventsListener _eventsListener;
    /**
     * Prefs file holding the prolongable MatchId and the cached GCM registration.
     */
    private SharedPreferences _prefs;

    /**
     * The latest client's receivers; a client built for a recreated activity unregisters the
     * previous client's before it registers its own.
     */
    private static BroadcastReceiver _receiver;
    /**
     * Same hand-over as _receiver, for the GCM registration receiver that initGcm sets up.
     */
    private static BroadcastReceiver _gcmReceiver;

    /**
     * Shared failure and cancel handlers for every Environment.access call. A failure to load
     * routes is reported as ERROR_NETWORK, and a cancel is reported as onCanceled.
     */
    private Environment.IReturn _onEnvironmentReturn = new Environment.IReturn() {
        @Override
        public void OnRoutesFailure() {
            _eventsListener.onError(ERROR_NETWORK);
        }

        @Override
        public void OnCancel() {
            _eventsListener.onCanceled();
        }
    };

    /**
     * Shorter form with noCash and alternativeResultDelivery both false.
     */
    public Prilanex(
            Activity context,
            EventsListener eventsListener,
            String gameId,
            String gameSecret,
            boolean testMode,
            boolean verbose,
            Extension[] extensions
    ) {
        this(context, eventsListener, gameId, gameSecret, testMode, verbose, extensions, false,false);
    }

	/**
	 * Order matters here. readPackageInfo must set _versionCode and _prefs must exist before
	 * initGcm reads its cache, and _environment must exist before the launch-mode dispatch at the
	 * end calls viewNotification or findGame, which use it.
	 */
	public Prilanex(
			Activity context,
			EventsListener eventsListener,
			String gameId,
			String gameSecret,
			boolean testMode,
			boolean verbose,
			Extension[] extensions,
            boolean noCash,
			boolean alternativeResultDelivery
	) {
        // Verbose logging is honoured only in test mode.
        if(!testMode) {
            verbose = false;
        }
        CpLog.init(context, true);
        _noCash = noCash;
        _context = context;
        _eventsListener = eventsListener;

        _gameId = gameId;
        _gameSecret = gameSecret;

        // The sandbox for test mode, production otherwise. The prefix checks below can override
        // this with the integration, QA or custom server.
        _server = testMode ? WebUi.SERVER_SANDBOX : WebUi.SERVER_PRODUCTION;

        // ai.metaData is null when the manifest declares no meta-data. That case lands in the
        // NullPointerException branch and leaves _storeId null.
        ApplicationInfo ai = null;
        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            _storeId = ai.metaData.getString("co.prilanex.STORE_ID");
        } catch (PackageManager.NameNotFoundException e) {
            LogD(TAG, e.toString());
            e.printStackTrace();
        } catch (NullPointerException e) {
            LogD(TAG, e.toString());
            e.printStackTrace();
        }

		// The prefixes are checked in this order and each strips its own text, so
		// "integration:qa:abc" ends with the QA server and game id "abc".
		if (_gameId.startsWith(INTEGRATION_PREFIX)) {
			_gameId = _gameId.substring(INTEGRATION_PREFIX.length());
			_server = WebUi.SERVER_INTEGRATION;
		}

		if (_gameId.startsWith(QA_PREFIX)) {
			_gameId = _gameId.substring(QA_PREFIX.length());
			_server = WebUi.SERVER_QA;
		}

        // After custom:, the text following the first @ becomes the shared static
        // WebUi.CUSTOM_HOST. So custom:abc@myhost gives game id abc and host myhost, and in a@b@c
        // only b becomes the host.
        if (_gameId.startsWith(CUSTOM_PREFIX)) {
            _gameId = _gameId.substring(CUSTOM_PREFIX.length());
            _server = WebUi.SERVER_CUSTOM;
            if(_gameId.contains("@")) {
                String customServer = _gameId.split("@")[1];
                WebUi.CUSTOM_HOST = customServer;
                _gameId = _gameId.split("@")[0];
            }
        }

        _userInfo = new HashMap<String, String>();
        _verbose = verbose;
		_alternativeResultDelivery = alternativeResultDelivery;

        // The default is created first so that _funGameClient exists even when no FunGameExtension
        // is passed in.
        _funGameExtension = new FunGameExtension();
        if (extensions != null) {
            for (Extension e : extensions) {
                addExtension(e);
            }
        }

        // Fun matches start outside WebUi, so this listener records the match and reports
        // onGameStarted, unless a match is already running.
        _funGameClient = _funGameExtension.makeClient(context, new FunGameEventsListener() {
            @Override
            public void onFunGameStarted(String matchId) {
                if(_playingGame){
                    _eventsListener.onError(ERROR_ALREADY_IN_GAME);
                } else {
                    setCurrentFunMatch(matchId);

                    _eventsListener.onGameStarted(matchId);
                }
            }

            @Override
            public void onFunGameFinished(String matchId) {
            }
        }, verbose);

        readPackageInfo(context);
        readDeviceInfo(context);

        _prefs = _context.getSharedPreferences("PrilaNexMatchInProgressPrefs", Context.MODE_PRIVATE);

        int launchMode = LAUNCH_MODE_REGULAR;
        if (Activity.class.isInstance(_context)) {
            Intent intent = _context.getIntent();
            String action = intent.getAction();
            Uri data = intent.getData();

            // Check for extras from cashextension
            LogD(TAG, "Checking parent activity extras: " + intent.getExtras());
            if (intent.getExtras() != null) {
                if (intent.hasExtra("PrilaNexLaunchMode")) {
                    launchMode = intent.getIntExtra("PrilaNexLaunchMode", launchMode);
                }
                if (intent.hasExtra("PrilaNexGcmRegId")) {
                    // The cash extension keeps this id because it skips push setup. In the main
                    // package, initGcm clears it whenever ADM is unavailable.
                    _gcmRegId = intent.getStringExtra("PrilaNexGcmRegId");
                }
                if (intent.hasExtra("MatchId")) {
                    _latestMatchId = intent.getStringExtra("MatchId");
                }
                if (intent.hasExtra("NotificationId")) {
                    _latestNotificationId = intent.getStringExtra("NotificationId");
                }
                if (intent.hasExtra("PushToken")) {
                    _latestPushToken = intent.getStringExtra("PushToken");
                }
                // A plain launch that arrives as ACTION_VIEW with a "prilanex..." scheme is
                // treated as a find-game request. An explicit PrilaNexLaunchMode extra takes
                // precedence.
                if (launchMode == LAUNCH_MODE_REGULAR &&
                        action != null &&
                        action.equals(Intent.ACTION_VIEW) &&
                        data != null &&
                        data.getScheme().startsWith("prilanex")) {
                    launchMode = LAUNCH_MODE_FIND_GAME;
                }
            }
        }
        LogD(TAG, "Launch Mode: " + launchMode);

        // Set is cash extension and has cash extension flags.
        findCashExtension();

        // Only the main package registers for push; the cash extension gets the GCM id through its
        // launch intent. ADM is tried first, and GCM only when the ADM class is absent.
        if (!_isCashExtension) {
            if (!initAdm()) {
                initGcm();
            }
        }

        if (_receiver != null) {
            LocalBroadcastManager.getInstance(_context).unregisterReceiver(_receiver);
        }
        // Receives every ACTION_SEND local broadcast, including push registration broadcasts.
        // Those carry no Action extra, so they read as ACTION_NONE, which onActivityResult neither
        // handles nor discards.
        LocalBroadcastManager.getInstance(_context).registerReceiver(_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int action = intent.getIntExtra("Action", Ui.ACTION_NONE);
                int result = intent.getIntExtra("Result", 0);

                LogD(TAG, "Received broadcast (" + action + " -> " + result + ") " + intent);
                // ACTION_SHOW_NOTIFICATION stores the match, notification and push token from the
                // broadcast, brings the host activity to front, then opens the notification UI.
                if (action == Ui.ACTION_SHOW_NOTIFICATION) {
                    LogD(TAG, "Showing game results");
                    _latestNotificationId = intent.getStringExtra("NotificationId");
                    _latestMatchId = intent.getStringExtra("MatchId");
                    _latestPushToken = intent.getStringExtra("PushToken");

						// Sent synchronously with ACTION_VIEW, so this receiver, which filters on
						// ACTION_SEND, does not receive it back.
						Intent resultDisplayIntent = new Intent();
						resultDisplayIntent.setAction(Intent.ACTION_VIEW);
						resultDisplayIntent.putExtra("Action", Ui.ACTION_SHOW_NOTIFICATION_HANDLED);
						LocalBroadcastManager.getInstance(_context).sendBroadcastSync(resultDisplayIntent);

						// SINGLE_TOP together with REORDER_TO_FRONT brings the existing host
						// activity forward instead of stacking a new copy.
						Intent refreshIntent = new Intent();
						refreshIntent.setClass(_context, _context.getClass());
						refreshIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
							Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						PendingIntent pendingRefresh = PendingIntent.getActivity(_context, 0, refreshIntent, 0);
						try {
							pendingRefresh.send();
						} catch (PendingIntent.CanceledException e) {
							LogD(TAG, e+"");
						}

					viewNotification();
                }
                // With alternative delivery, this broadcast stands in for the activity result, so
                // it goes through the same handler under REQUEST_CODE.
                if(_alternativeResultDelivery){
                    onActivityResult(REQUEST_CODE, result, intent);
                }
            }
        }, new IntentFilter(Intent.ACTION_SEND));

        _environment = new Environment(_context, _server, _verbose);
        LogD(TAG, "Initialized");

        // A notification launch with noCash and a cash extension present hands over to the
        // extension, which finishes this activity.
        if (launchMode == LAUNCH_MODE_FROM_NOTIFICATION) {
            if (_noCash && _hasCashExtension) {
                launchCashExtension(LAUNCH_MODE_FROM_NOTIFICATION);
            } else {
                viewNotification();
            }
        } else if (launchMode == LAUNCH_MODE_FIND_GAME) {
            findGame();
        } else if(_alternativeResultDelivery) {
			// A regular launch with alternative delivery asks WebUi to resend its stored results.
			// They arrive through the receiver above and are then discarded by onActivityResult.
			WebUi.reSendResults(_context);
		}
    }

    /**
     * Dispatches on the runtime type. An extension of neither kind is ignored, and one of both
     * kinds is added as both.
     */
    private void addExtension(Extension extension) {
        if (LeaderboardExtension.class.isInstance(extension)) {
            addExtension((LeaderboardExtension) extension);
        }
        if (FunGameExtension.class.isInstance(extension)) {
            addExtension((FunGameExtension) extension);
        }
    }

    private void addExtension(LeaderboardExtension extension) {
        _leaderboardExtensions.add(extension);
    }
    /**
     * Only the last fun-game extension takes effect.
     */
    private void addExtension(FunGameExtension extension) {
        _funGameExtension = extension;
    }

    /**
     * Hosts must forward their onActivityResult here when alternative delivery is off. Data with
     * no Action extra counts as ACTION_NONE and is skipped entirely.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogD(TAG, "onActivityResult " + requestCode + " -> " + resultCode);

        if (requestCode == REQUEST_CODE && data != null) {
            int action = data.getIntExtra("Action", Ui.ACTION_NONE);
            // Actions outside the list below, such as leaderboard, deposit, campaigns and custom
            // URL, skip step 1; their results are only discarded in step 2.
            int result = data.getIntExtra("Result", 0);

            // Step 1 - Run game.
            if(action == Ui.ACTION_PROLONG_GAME || action == Ui.ACTION_FIND_GAME ||
                    action == Ui.ACTION_PLAY_AGAIN || action == Ui.ACTION_FORFEIT_GAME ||
                    action == Ui.ACTION_ABANDON_GAME || action == Ui.ACTION_FORCE_ABANDON_GAME ||
                    action == Ui.ACTION_REPORT_GAME_FINISH || action == Ui.ACTION_SHOW_NOTIFICATION){
                // RESULT_ASYNC_GAME_READY starts a match and stores its id in prefs, so
                // canProlongGame and prolongGame can later resume it.
                if(result == WebUi.RESULT_ASYNC_GAME_READY){
                    if(_playingGame){
                        // Returning here also skips step 2, so results refused because a match is
                        // already running are not discarded.
                        _eventsListener.onError(Prilanex.ERROR_ALREADY_IN_GAME);
                        return;
                    }
                    String matchId = data.getStringExtra("MatchId");
                    String secret = data.getStringExtra("Secret");
                    // It also falls through to onWebUiReturned below, which does nothing with it.
                    setCurrentMatch(matchId, secret, true);

                    _eventsListener.onGameStarted(matchId);
                }
                // RESULT_SYNC_GAME_FOUND is a created or joined match. The stored id is cleared, so
                // such a match cannot be prolonged. PlayerIndex 0 means this player created it.
                if(result == WebUi.RESULT_SYNC_GAME_FOUND){
                    if(_playingGame){
                        _eventsListener.onError(Prilanex.ERROR_ALREADY_IN_GAME);
                        return;
                    }
                    String matchId = data.getStringExtra("MatchId");
                    String secret = data.getStringExtra("Secret");
                    String playerName = data.getStringExtra("PlayerName");
                    // A missing PlayerIndex reads as 0, which reports onGameCreated.
                    int playerIndex = data.getIntExtra("PlayerIndex", 0);
                    int maxPlayers = data.getIntExtra("MaxPlayers", 0);

                    setCurrentMatch(matchId, secret,false);

                    if(playerIndex == 0){
                        _eventsListener.onGameCreated(matchId, playerName, maxPlayers);
                    } else {
                        _eventsListener.onGameJoined(matchId, playerName);
                    }
                } else {
                    onWebUiReturned(result);
                }
            }

            // Step 2 - Discard stored results.
            if(action != Ui.ACTION_NONE){
                // Runs for every recognised action, after step 1 has handled its result.
                WebUi.discardResults(_context);
            }
        }
    }

    /**
     * Replaces the map rather than merging into it. A later call always overwrites all six keys,
     * and makeIntent sends nulls as empty strings.
     */
    public void setUserInfo(String firstName, String lastName, String username, String email, String dateOfBirth, String phoneNumber) {
        _userInfo.clear();
        _userInfo.put("PrilaNexFirstNameOverride", firstName);
        _userInfo.put("PrilaNexLastNameOverride", lastName);
        _userInfo.put("PrilaNexUsernameOverride", username);
        _userInfo.put("PrilaNexEmailOverride", email);
        _userInfo.put("PrilaNexDateOfBirthOverride", dateOfBirth);
        _userInfo.put("PrilaNexPhoneNumberOverride", phoneNumber);
    }

    /**
     * Logs through CpLog only when verbose. Calls made in the constructor before _verbose is
     * assigned are dropped.
     */
    private void LogD(String tag, String s) {
        if (_verbose) {
            CpLog.d(_context, tag, s);
        }
    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    private static String bytesToHex(byte[] bytes) {
        // Three characters per byte, minus the colon after the last byte, so a 20-byte SHA-1 gives
        // 59 characters. The array needs at least one byte.
        char[] hexChars = new char[bytes.length * 3 - 1];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns a byte such as -85 into 171, which prints as A then B: 171
            // >>> 4 is 10, and 171 & 0x0F is 11.
            v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            if(j < bytes.length - 1) {
                hexChars[j * 3 + 2] = ':';
            }
        }
        return new String(hexChars);
    }

    /**
     * Hashes every signing certificate, but only the fingerprint of the last one is kept.
     */
    private void readPackageInfo(Context context) {
        if (context == null) return;

        try {
            PackageManager manager = context.getPackageManager();
            _bundleId = context.getPackageName();
            LogD(TAG, "BundleId: " + _bundleId);
            // The version code keys the GCM cache in initGcm.
            _versionCode = manager.getPackageInfo(_bundleId, 0).versionCode;
            LogD(TAG, "VersionCode: " + _versionCode);

            Signature[] sigs = manager.getPackageInfo(_bundleId, PackageManager.GET_SIGNATURES).signatures;

            for(Signature sig : sigs) {
                try {
                    // SHA-1 over the encoded certificate bytes, then printed as colon-separated
                    // upper-case hex.
                    MessageDigest md = MessageDigest.getInstance("SHA1");
                    byte[] publicKey = md.digest(sig.toByteArray());
                    _fingerprint = bytesToHex(publicKey);
                    LogD(TAG, "Fingerprint: " + _fingerprint);
                } catch (NoSuchAlgorithmException e) {
                    LogD(TAG, "Failed to get APK fingerprint, no SHA1 algorithm:\n" + e);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogD(TAG, "Failed to get APK signatures:\n" + e);
        }
    }

    /**
     * Each block fails on its own. The telephony block sets both device id and phone number, so a
     * throw on the device id, for example without phone permission, leaves both null.
     */
    private void readDeviceInfo(Context context) {
		if (context == null) return;

		try {
			TelephonyManager tm = ((TelephonyManager) context.getSystemService(Activity.TELEPHONY_SERVICE));
			_deviceId = tm.getDeviceId();
            if (_deviceId == null) _deviceId = "";
			LogD(TAG, "DeviceId: " + _deviceId);

            _phoneNumber = tm.getLine1Number();
            if (_phoneNumber == null) _phoneNumber = "";
			LogD(TAG, "PhoneNumber: " + _phoneNumber);
		} catch (Exception e) {
			LogD(TAG, "Failed to read Device Id: " + e);
		}

		try {
			_androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (_androidId == null) _androidId = "";
			LogD(TAG, "AndroidId: " + _androidId);
		} catch (Exception e) {
			LogD(TAG, "Failed to get Android Id: " + e);
		}
	}

    /**
     * Base extras every WebUi screen needs, to which callers add action-specific ones. Routes go
     * as JSON text. Most callers run inside Environment.access, so location and routes are ready.
     */
    private Intent makeIntent(Class<?> clazz, int action) {
        Intent intent = new Intent(_context, clazz);
        intent.putExtra("Action", action);
        intent.putExtra("GameId", _gameId);
        intent.putExtra("BundleId", _bundleId);
        intent.putExtra("StoreId", _storeId);
        intent.putExtra("NoCash", _noCash);
        intent.putExtra("HasCashExtension", _hasCashExtension);
        intent.putExtra("PrilaNexDeviceId", _deviceId);
        intent.putExtra("PrilaNexAndroidId", _androidId);
        intent.putExtra("PrilaNexPhoneNumber", _phoneNumber);
        intent.putExtra("Fingerprint", _fingerprint);
        Location location = _environment.getLocation();
        intent.putExtra("Location", location);
        intent.putExtra("WebUiUrls", _environment.getRoutes().toString());
        intent.putExtra("PrilaNexGcmRegId", _gcmRegId);
        intent.putExtra("PrilaNexAdmRegId", _admRegId);
        intent.putExtra("PrilaNexServer", _server);
        intent.putExtra("PrilaNexVerbose", _verbose);
        intent.putExtra("PrilaNexAlternativeResultDelivery", _alternativeResultDelivery);
        // User overrides are added last, under their PrilaNex…Override keys.
        for (Map.Entry<String, String> kvp : _userInfo.entrySet()) {
            String value = kvp.getValue();
            if (kvp.getValue() == null) value = "";
            intent.putExtra(kvp.getKey(), value);
        }
        return intent;
    }

    /**
     * Returns true whenever the ADM class is present, even while registration is still pending, so
     * the caller then skips GCM.
     */
    private boolean initAdm() {
        LogD(TAG, "Initializing ADM");

        boolean admAvailable;
        try {
            // Probing by name lets the method return false on devices without the ADM library
            // before any ADM object is created.
            Class.forName("com.amazon.device.messaging.ADM");
            admAvailable = true;
        } catch (ClassNotFoundException e) {
            admAvailable = false;
        }
        if (!admAvailable) {
            LogD(TAG, "ADM not available");
            return false;
        }

        ADM adm = new ADM(_context);
        _admRegId = adm.getRegistrationId();

        if (_admRegId != null && !_admRegId.isEmpty()) {
            LogD(TAG, "Using cached ADM reg id: " + _admRegId);
        }
        else {
            // A one-shot receiver: it unregisters itself after the first broadcast with a
            // non-empty PrilaNexAdmRegId and ignores the other ACTION_SEND broadcasts.
            LocalBroadcastManager.getInstance(_context).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String regId = intent.getStringExtra("PrilaNexAdmRegId");
                    if (regId != null && regId.length() > 0) {
                        LogD(TAG, "Registered with ADM RegId: " + regId);
                        _admRegId = regId;
                        LocalBroadcastManager.getInstance(_context).unregisterReceiver(this);
                    }
                }
            }, new IntentFilter(Intent.ACTION_SEND));

            adm.startRegister();
        }

        return true;
    }

    /**
     * Returns false only when something throws, with _gcmRegId left empty. The caller does not use
     * the return value.
     */
    private boolean initGcm() {
        LogD(TAG, "Initializing GCM");
        _gcmRegId = "";

        try {
            // A cache hit needs the same nonzero version code and a timestamp under a week old. An
            // id saved at time T under version 42 is reused while now is less than T + 604800000
            // ms and the app is still version 42.
            int oldVersion = _prefs.getInt("GcmRegVersionCode", 0);
            long timestamp = _prefs.getLong("GcmRegTimeStamp", 0L);
            long currentTime = System.currentTimeMillis();

            // Recover registration ID, ensure consistency with app version, and check timestamp
            if (oldVersion != 0 && oldVersion == _versionCode && timestamp != 0L && currentTime < timestamp + GCM_REG_ID_EXPIRATION_TIME) {
                _gcmRegId = _prefs.getString("GcmRegId", "");
                LogD(TAG, "GCM RegId recovered from preferences: " + _gcmRegId);
            }

            // This receiver stays registered until a new client replaces it, and every new
            // non-empty id overwrites the cache and refreshes its timestamp.
            if (_gcmReceiver != null) {
                LocalBroadcastManager.getInstance(_context).unregisterReceiver(_gcmReceiver);
            }
            LocalBroadcastManager.getInstance(_context).registerReceiver(_gcmReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String regId = intent.getStringExtra("PrilaNexGcmRegId");
                    if (regId != null && regId.length() > 0) {
                        LogD(TAG, "Saving GCM RegId: " + regId);
                        _gcmRegId = regId;
                        SharedPreferences.Editor editor = _prefs.edit();
                        editor.putInt("GcmRegVersionCode", _versionCode);
                        editor.putString("GcmRegId", regId);
                        editor.putLong("GcmRegTimeStamp", System.currentTimeMillis());
                        editor.apply();
                    }
                }
            }, new IntentFilter(Intent.ACTION_SEND));

            // The registration service starts only on a cache miss. Its result arrives through the
            // receiver above, which is registered first so the broadcast cannot be missed.
            if(_gcmRegId.length() <= 0 ) {
                LogD(TAG, "Starting GCM registration service");
                Intent registrationServiceIntent = new Intent(_context, GcmRegistrationService.class);
                _context.startService(registrationServiceIntent);
			}

            return true;
        } catch (Exception e) {
            LogD(TAG, "Failed to init GCM");
            _gcmRegId = "";
            return false;
        }
    }

	/**
	 * With alternative delivery there is no activity result; results arrive by local broadcast
	 * instead.
	 */
	private void startActivityForResult(Intent intent) {
		if (_alternativeResultDelivery) {
			_context.startActivity(intent);
		} else {
			_context.startActivityForResult(intent, REQUEST_CODE);
		}
	}

    /**
     * Implicit intent whose action is this package name plus .cashextension.MAIN. It carries the
     * extras that the extension's constructor reads from its launch intent.
     */
    private Intent makeCashExtensionIntent(int launchMode) {
        Intent intent = new Intent(_context.getPackageName() + ".cashextension.MAIN");
        intent.putExtra("PrilaNexLaunchMode", launchMode);
        intent.putExtra("PrilaNexGcmRegId", _gcmRegId);
        intent.putExtra("MatchId", _latestMatchId);
        intent.putExtra("NotificationId", _latestNotificationId);
        intent.putExtra("PushToken", _latestPushToken);
        return intent;
    }

    /**
     * _hasCashExtension is true when an activity resolves that intent. onWebUiReturned also sets
     * it when WebUi asks to open a cash game.
     */
    private void findCashExtension() {
        _isCashExtension = _context.getPackageName().endsWith(".cashextension");
        _hasCashExtension = Ui.isIntentAvailable(_context, makeCashExtensionIntent(LAUNCH_MODE_REGULAR));

        LogD(TAG, "Is cash extension: " + _isCashExtension);
        LogD(TAG, "Has cash extension: " + _hasCashExtension);
    }

    /**
     * Replaces the host activity by starting the target and then finishing the current activity.
     */
    private void substitute(Intent intent) {
        _context.startActivity(intent);
        _context.finish();
    }

    private void launchCashExtension(int launchMode) {
        substitute(makeCashExtensionIntent(launchMode));
    }

    /**
     * Acts only inside the cash extension. It strips the suffix, so a.b.cashextension launches
     * a.b, and finishes the extension. Outside the extension it only logs.
     */
    private void launchMainGame() {
        String packageName = _context.getPackageName();
        if (!packageName.endsWith(".cashextension")) {
            LogD(TAG, "Not inside cash extension");
        }
        else {
            packageName = packageName.substring(0, packageName.length() - ".cashextension".length());
            Intent intent = _context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                LogD(TAG, "Failed to get launch intent for package " + packageName);
            }
            else {
                substitute(intent);
            }
        }
    }

    /**
     * Asks the waiting room whether the latest match can start; its play marker reports
     * onGameStarted.
     */
    public void startGame() {
        // Targets _latestMatchId, not _matchId. The play marker handled in StartGameTask reports
        // the start but does not mark a match as running.
        _context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Starting async game");
                new StartGameTask().execute();
            }
        });
    }

    /**
     * True only when cash is enabled, no match is running and an id has been stashed by an async
     * game start or a background play-again.
     */
    public boolean canProlongGame() {
        return !_noCash && !_playingGame && _prefs != null  && _prefs.contains("MatchId");
    }

    private void startProlongGameActivity() {
        Intent intent = makeIntent(WebUi.class, Ui.ACTION_PROLONG_GAME);
        // Reads the stashed id, which prolongGame has already checked exists.
        intent.putExtra("MatchId", _prefs.getString("MatchId", ""));
        // WebUi signs the prolong request with it.
        intent.putExtra("GameSecret", _gameSecret);
        startActivityForResult(intent);
    }

    /**
     * Match and notification ids are added only when non-empty. The push token and game secret are
     * always added.
     */
    private void startViewNotificationActivity() {
        Intent intent = makeIntent(WebUi.class, Ui.ACTION_SHOW_NOTIFICATION);
        if (_latestMatchId != null && _latestMatchId.length() > 0) {
            intent.putExtra("MatchId", _latestMatchId);
        }
        if (_latestNotificationId != null && _latestNotificationId.length() > 0) {
            intent.putExtra("NotificationId", _latestNotificationId);
        }
        intent.putExtra("PushToken", _latestPushToken);
        intent.putExtra("GameSecret", _gameSecret);
        startActivityForResult(intent);
    }

    /**
     * Unlike canProlongGame, this does not check _playingGame. If WebUi then reports an async
     * start while a match runs, onActivityResult reports ERROR_ALREADY_IN_GAME.
     */
    public void prolongGame() {
        if (_noCash || _prefs == null || !_prefs.contains("MatchId")) {
            _eventsListener.onError(Prilanex.ERROR_CANNOT_PROLONG_GAME);
            return;
        }
        _environment.access(new Environment.IContinue() {
            @Override
            public void OnContinue(Location location, JSONObject routes) {
                startProlongGameActivity();
            }
        }, _onEnvironmentReturn);
    }

    /**
     * forCash is false when called from findGame and true when called from findGameForCash.
     */
    private void startFindGameActivity(boolean forCash){
        Intent intent = makeIntent(WebUi.class, Ui.ACTION_FIND_GAME);
        intent.putExtra("PrilaNexForCash",forCash);
        intent.putExtra("GameId", _gameId);
        intent.putExtra("GameSecret", _gameSecret);
        startActivityForResult(intent);
    }

    /**
     * Always a cash game, like findGameForCash, but with the play-again action.
     */
    private void startPlayAgainActivity(){
        Intent intent = makeIntent(WebUi.class, Ui.ACTION_PLAY_AGAIN);
        intent.putExtra("PrilaNexForCash",true);
        intent.putExtra("GameId", _gameId);
        intent.putExtra("GameSecret", _gameSecret);
        startActivityForResult(intent);
    }

    /**
     * Package-private entry point used by onWebUiReturned on RESULT_PLAY_FOR_FUN. It reports an
     * error if no fun-game client is configured.
     */
    void findGameForFun(){
        if(!_funGameClient.enabled()){
            _eventsListener.onError(Prilanex.ERROR_FUN_GAME_NOT_CONFIGURED);
            return;
        }
        _funGameClient.start();
    }

    /**
     * The WebUi path for play-again, reached from RESULT_PLAY_AGAIN. playAgain(boolean) below is
     * the background path.
     */
    void playAgain(){
        _environment.access(new Environment.IContinue() {
            @Override
            public void OnContinue(Location location, JSONObject routes) {
                startPlayAgainActivity();
            }
        }, _onEnvironmentReturn);
    }

    void findGameForCash(){
        _environment.access(new Environment.IContinue() {
            @Override
            public void OnContinue(Location location, JSONObject routes) {
                startFindGameActivity(true);
            }
        }, _onEnvironmentReturn);
    }

    /**
     * With noCash and a cash extension present, the extension replaces this activity in find-game
     * mode. Otherwise WebUi opens a search that is not for cash.
     */
    public void findGame() {
        if (_noCash && _hasCashExtension) {
            launchCashExtension(LAUNCH_MODE_FIND_GAME);
        }
        else {
            _environment.access(new Environment.IContinue() {
                @Override
                public void OnContinue(Location location, JSONObject routes) {
                    startFindGameActivity(false);
                }
            }, _onEnvironmentReturn);
        }
    }

    /**
     * Fun matches have an empty secret and are never stashed in prefs, so they cannot be
     * prolonged.
     */
    private void setCurrentFunMatch(String matchId){
        _funGame = true;
        _matchId = matchId;
        _secret = "";
        _playingGame = true;
    }

    /**
     * stash true keeps the id in prefs for prolongGame. stash false removes any older stash, so a
     * sync match cannot be prolonged under an old id. Both writes use apply, which persists
     * asynchronously.
     */
    private void setCurrentMatch(String matchId, String secret, boolean stash) {
        if (_prefs != null) {
            if (stash) {
                LogD(TAG, "Saving matchId " + matchId + " to prefs");
                SharedPreferences.Editor editor = _prefs.edit();
                editor.putString("MatchId", matchId);
                editor.apply();
            }
            else {
                LogD(TAG, "Removing matchId from prefs");
                SharedPreferences.Editor editor = _prefs.edit();
                editor.remove("MatchId");
                editor.apply();
            }
        }

        _funGame = false;
        _matchId = matchId;
        _secret = secret;
        _playingGame = true;
    }

    /**
     * Clears both memory and the stashed id, so canProlongGame turns false after any finish,
     * forfeit or abandon.
     */
    private void resetCurrentMatch() {
        if (_prefs != null) {
            LogD(TAG, "Removing matchId from prefs");
            SharedPreferences.Editor editor = _prefs.edit();
            editor.remove("MatchId");
            editor.apply();
        }

        _funGame = false;
        _matchId = "";
        _secret = "";
        _playingGame = false;
    }

    /**
     * Forfeit, abandon and force abandon share this shape. The intent is built with the id and
     * secret, and the finish event and reset follow immediately without waiting for WebUi's
     * result.
     */
    public void forfeitGame() {
        if (!_playingGame) {
            _eventsListener.onError(Prilanex.ERROR_NOT_IN_GAME);
        }
        else {
            if (_funGame) {
                _funGameClient.forfeit();
                _eventsListener.onGameFinished(_matchId);
                resetCurrentMatch();
            }
            else {
                Intent intent = makeIntent(WebUi.class, Ui.ACTION_FORFEIT_GAME);
                intent.putExtra("MatchId", _matchId);
                intent.putExtra("Secret", _secret);
                intent.putExtra("GameSecret", _gameSecret);
                startActivityForResult(intent);
                _eventsListener.onGameFinished(_matchId);
                resetCurrentMatch();
            }
        }
    }

    public void abandonGame() {
        if (!_playingGame) {
            _eventsListener.onError(Prilanex.ERROR_NOT_IN_GAME);
        }
        else {
            if (_funGame) {
                _funGameClient.abandon();
                _eventsListener.onGameFinished(_matchId);
                resetCurrentMatch();
            }
            else {
                Intent intent = makeIntent(WebUi.class, Ui.ACTION_ABANDON_GAME);
                intent.putExtra("MatchId", _matchId);
                intent.putExtra("Secret", _secret);
                intent.putExtra("GameSecret", _gameSecret);
                startActivityForResult(intent);
                _eventsListener.onGameFinished(_matchId);
                resetCurrentMatch();
            }
        }
    }

    public void forceAbandonGame() {
        if (!_playingGame) {
            _eventsListener.onError(Prilanex.ERROR_NOT_IN_GAME);
        }
        else {
            if (_funGame) {
                _funGameClient.forceAbandon();
                _eventsListener.onGameFinished(_matchId);
                resetCurrentMatch();
            }
            else {
                Intent intent = makeIntent(WebUi.class, Ui.ACTION_FORCE_ABANDON_GAME);
                intent.putExtra("MatchId", _matchId);
                intent.putExtra("Secret", _secret);
                intent.putExtra("GameSecret", _gameSecret);
                startActivityForResult(intent);
                _eventsListener.onGameFinished(_matchId);
                resetCurrentMatch();
            }
        }
    }

    /**
     * Reports with empty userdata.
     */
    public void reportGameFinish(final int score) {
        reportGameFinish(score, "");
    }

    /**
     * In background mode the match stays running until ReportGameFinishTask reports onGameFinished
     * and resets it. Otherwise it ends at once, as in forfeitGame.
     */
    public void reportGameFinish(final int score, final String userdata) {
        if (!_playingGame) {
            _eventsListener.onError(Prilanex.ERROR_NOT_IN_GAME);
        }
        else {
            if (_funGame) {
                _funGameClient.finish(score);
                _eventsListener.onGameFinished(_matchId);
                resetCurrentMatch();
            }
            else {
                if(_backgroundMode) {
                    _context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "Starting background score reporting");
                            new ReportGameFinishTask(score, userdata).execute();
                        }
                    });
                }
                else {
                    Intent intent = makeIntent(WebUi.class, Ui.ACTION_REPORT_GAME_FINISH);
                    intent.putExtra("MatchId", _matchId);
                    intent.putExtra("Secret", _secret);
                    intent.putExtra("GameSecret", _gameSecret);
                    intent.putExtra("Score", score);
                    intent.putExtra("Userdata", userdata);
                    startActivityForResult(intent);
                    _eventsListener.onGameFinished(_matchId);
                    resetCurrentMatch();
                }
            }
            // Always submit score to leaderboard extensions.
            for (LeaderboardExtension e : _leaderboardExtensions) {
                e.submitScore(score);
            }
        }
    }

    /**
     * Passes _matchId, which is empty after any reset and null before the first match.
     */
    public void viewLeaderboard() {
        _environment.access(new Environment.IContinue() {
            @Override
            public void OnContinue(Location location, JSONObject routes) {
                Intent intent = makeIntent(WebUi.class, Ui.ACTION_VIEW_LEADERBOARD);
                intent.putExtra("MatchId", _matchId);
                startActivityForResult(intent);
            }
        }, _onEnvironmentReturn);
    }

    /**
     * Opens the deposit screen once location and routes are ready.
     */
    public void deposit() {
        _environment.access(new Environment.IContinue() {
            @Override
            public void OnContinue(Location location, JSONObject routes) {
                Intent intent = makeIntent(WebUi.class, Ui.ACTION_DEPOSIT);
                startActivityForResult(intent);
            }
        }, _onEnvironmentReturn);
    }

    private void campaigns() {
        _environment.access(new Environment.IContinue() {
            @Override
            public void OnContinue(Location location, JSONObject routes) {
                Intent intent = makeIntent(WebUi.class, Ui.ACTION_CAMPAIGNS);
                startActivityForResult(intent);
            }
        }, _onEnvironmentReturn);
    }

    /**
     * Called for the custom-results-redirect marker. The decoded URL goes to WebUi as the Url
     * extra.
     */
    private void customUrl(final String url) {
        _environment.access(new Environment.IContinue() {
            @Override
            public void OnContinue(Location location, JSONObject routes) {
                Intent intent = makeIntent(WebUi.class, Ui.ACTION_CUSTOM_URL);
                intent.putExtra("Url", url);
                startActivityForResult(intent);
            }
        }, _onEnvironmentReturn);
    }

    /**
     * Read only when reportGameFinish runs, so toggling it mid-match changes how that match's
     * score is sent.
     */
    public void setBackgroundMode(boolean flag){
        Log.d(TAG, "Setting background mode: " + flag);
        _backgroundMode = flag;
    }

    /**
     * Needs a prompt from an earlier silent-results redirect and cancels without one. Quiet mode
     * skips the confirmation. Otherwise Yes starts PlayAgainTask and No does nothing, with no
     * listener event.
     */
    public void playAgain(boolean isQuietMode){
        if(_playAgainPrompt == null || _playAgainPrompt.isEmpty()){
            _eventsListener.onCanceled();
            return;
        }

        if(isQuietMode){
            Log.d(TAG, "Starting background play again directly");
            _context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new PlayAgainTask().execute();
                }
            });
            return;
        }

        new AlertDialog.Builder(_context)
            .setTitle("Prilanex")
            .setMessage(_playAgainPrompt)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "Starting background play again from message box");
                            new PlayAgainTask().execute();
                        }
                    });
                }
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
    }

    public void sendLog() {
        Log.d(TAG, "Disabled for security reasons");
    }

    private void viewNotification() {
        _environment.access(new Environment.IContinue() {
            @Override
            public void OnContinue(Location location, JSONObject routes) {
                startViewNotificationActivity();
            }
        }, _onEnvironmentReturn);
    }

    /**
     * Shows a cancelable dialog with a Return button that only closes it.
     */
    private void messageBox(String message, int fixAction){
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setMessage(message);
        builder.setTitle("PrilaNex");
        builder.setNegativeButton("Return", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        if(fixAction == FIX_LOCATION){
            builder.setPositiveButton("Location Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    _context.startActivity(intent);
                }
            });
        }

        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Maps a WebUi result code to listener events. Inside the cash extension, close and failure
     * results also switch back to the main game, which finishes the extension.
     */
    private void onWebUiReturned(int result) {
        Log.d(TAG, "onWebUiReturned " + result);

        switch (result) {
            case WebUi.RESULT_CLOSED:
                _eventsListener.onCanceled();
                if (_isCashExtension) {
                    launchMainGame();
                }
                break;
            // Already handled in onActivityResult before this is reached.
            case WebUi.RESULT_ASYNC_GAME_READY:
                break;
            case WebUi.RESULT_PAGE_LOAD_ERROR:
                messageBox("The prilanex service is temporarily unavailable. Please try again later.", FIX_NOTHING);
                _eventsListener.onError(Prilanex.ERROR_NETWORK);
                if (_isCashExtension) {
                    launchMainGame();
                }
                break;
            case WebUi.RESULT_LOCATION_DENIED:
                messageBox("Prilanex is unavailable in your current location. Please see our Terms & Conditions for more information on geographical restrictions.", FIX_NOTHING);
                _eventsListener.onError(Prilanex.ERROR_LOCATION_DENIED);
                if (_isCashExtension) {
                    launchMainGame();
                }
                break;
            case WebUi.RESULT_CANNOT_PROLONG_GAME:
                resetCurrentMatch();
                _eventsListener.onError(Prilanex.ERROR_CANNOT_PROLONG_GAME);
                if (_isCashExtension) {
                    launchMainGame();
                }
                break;
            case WebUi.RESULT_PLAY_AGAIN:
                playAgain();
                break;
            case WebUi.RESULT_PLAY_FOR_FUN:
                findGameForFun();
                break;
            // Marks the extension present and replaces this activity with it in find-game mode.
            case WebUi.RESULT_OPEN_CASH_GAME:
                _hasCashExtension = true;
                launchCashExtension(LAUNCH_MODE_FIND_GAME);
                break;
            // Codes without a case report ERROR_UNKNOWN.
            default:
                _eventsListener.onError(Prilanex.ERROR_UNKNOWN);
                break;
        }
    }

    /**
     * Base for background requests. resetHeaders attaches the session id stored in PrilaNexPrefs
     * as the _session_id cookie, and an empty value when none is stored.
     */
    public abstract class HttpTask extends AsyncTask<String, Void, String> {
        public void resetHeaders(HttpRequestBase request){
            String sessionId = _context.getSharedPreferences("PrilaNexPrefs", Context.MODE_PRIVATE).getString("SessionId","");
            Log.d(TAG, "Setting sessionId for background request");
            request.setHeader("Cookie","_session_id=" + sessionId);
            request.setHeader("Prilanex-SDK", Prilanex.VERSION + "/Android");
        }
    }

    /**
     * Subclasses supply the URL. onPostExecute receives the redirect URL, an empty string when the
     * response was not a 302, or null on any failure.
     */
    public abstract class HttpGetTask extends HttpTask {

        /**
         * Hides the outer TAG for this task's log lines.
         */
        static final String TAG = "PrilanexHttpGet";

        protected abstract String makeUrl();

        @Override
        protected String doInBackground(String... args) {
            String targetUrl = makeUrl();
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(targetUrl);

            resetHeaders(httpget);
            setRedirectHandler(httpclient);

            try {
                LogD(TAG, "Method: " + httpget.getMethod());
                LogD(TAG, "Url: " + httpget.getURI().toString());
                LogD(TAG, "Headers: ");
                for (org.apache.http.Header h: httpget.getAllHeaders()) {
                    LogD(TAG, "  " + h.getName() + " = " + h.getValue());
                }
                HttpResponse response = httpclient.execute(httpget);

                String body = getLoadedPage(response);
                String redirect = getRedirect(response);

                Log.d(TAG, "Get response body: " + body);
                return redirect;
            } catch (Exception e) {
                LogD(TAG, "Failed to load web page: \n" + e.toString());
                return null;
            }
        }
    }

    /**
     * Sends makeArgs as a form body with HMAC headers built from the game id and secret. It
     * returns the redirect as HttpGetTask does, or null if signing or the request fails.
     */
    public abstract class HttpPostTask extends HttpTask {

        static final String TAG = "PrilanexHttpPost";

        protected abstract String makeUrl();

        protected abstract String makeArgs();

        @Override
        protected String doInBackground(String... args) {
            String targetUrl = makeUrl();
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(targetUrl);

            String argsStr = makeArgs();
            // The same byte array is both sent and signed, so the body matches its signature.
            byte[] body = argsStr.getBytes();

            AbstractHttpEntity entity = new ByteArrayEntity(body);
            httpPost.setEntity(entity);

            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");

            try {
                Environment.SetHMACHeaders(httpPost, body, _gameSecret, _gameId, "application/x-www-form-urlencoded");
            } catch (SignatureException e) {
                LogD(TAG, "Failed to set HMAC headers: \n" + e.getMessage());
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                LogD(TAG, "Failed to set HMAC headers: \n" + e.getMessage());
                e.printStackTrace();
                return null;
            }
            // The cookie and SDK headers are added after signing.
            resetHeaders(httpPost);
            setRedirectHandler(httpClient);

            String redirect;
            try {
                LogD(TAG, "Method: " + httpPost.getMethod());
                LogD(TAG, "Url: " + httpPost.getURI().toString());
                LogD(TAG, "Headers: ");
                for (org.apache.http.Header h: httpPost.getAllHeaders()) {
                    LogD(TAG, "  " + h.getName() + " = " + h.getValue());
                }
                LogD(TAG, "Body:\n" + argsStr);

                HttpResponse response = httpClient.execute(httpPost);

                String loadedPage = getLoadedPage(response);
                redirect = getRedirect(response);
                LogD(TAG, "Response:\n" + loadedPage);
            } catch (Exception e) {
                LogD(TAG, "Failed to load web page: \n" + e.getMessage());
                e.printStackTrace();
                return null;
            }
            LogD(TAG, "Redirect: " + redirect);
            return redirect;
        }
    }

    /**
     * A play marker reports the latest match as started, and not-enough-funds forfeits the current
     * match. Any other redirect is ignored.
     */
    public class StartGameTask extends HttpGetTask {

        @Override
        protected String makeUrl() {
            return WebUi.makeStartGameUrl(_environment.getRoutes(), _server, _latestMatchId);
        }

        @Override
        protected void onPostExecute(String redirect) {
            super.onPostExecute(redirect);

            String scheme = WebUi.getUrlScheme(redirect);

            if(scheme.equals("prilanex://play")){
                _eventsListener.onGameStarted(_latestMatchId);
            }
            if(scheme.equals("prilanex://not-enough-funds")){
                forfeitGame();
            }
        }
    }

    /**
     * Sends the score in the background and turns the marker redirect into result events.
     */
    public class ReportGameFinishTask extends HttpPostTask {

        String _score;
        String _userdata;

        /**
         * The score is kept as decimal text, so 120 becomes "120" in the form body.
         */
        public ReportGameFinishTask(Integer score, String userdata){
            _score = Integer.toString(score);
            _userdata = userdata;
        }

        @Override
        protected String makeUrl() {
            return WebUi.makeReportGameFinishUrl(_environment.getRoutes(), _server, _matchId);
        }

        @Override
        protected String makeArgs() {
            return WebUi.makeArgsString(
                    "match_score[score]", _score,
                    "match_score[secret]", _secret,
                    "match_score[userdata]", _userdata,
                    "silent", "1"
            );
        }

        @Override
        protected void onPostExecute(String redirect) {
            super.onPostExecute(redirect);

            LogD(TAG, "Background score reporting finished: " + redirect);

            String scheme = WebUi.getUrlScheme(redirect).replace('_', '-');
            Map<String,String> args = WebUi.getUrlArgs(redirect);

            if(scheme.equals("prilanex://silent-results")){
                LogD(TAG, "Parsing silent results marker");

                int result = Prilanex.getIntArg(args, "match_result", GAME_RESULT_UNKNOWN);

                GameInfo info = new GameInfo();
                ArrayList<PlayerScore> scores = new ArrayList<PlayerScore>();

                // The default prompt is used when the redirect sends none, so a later
                // playAgain(boolean) has text unless the redirect sent an empty value.
                _playAgainPrompt = Prilanex.getUrlDecodedStringArg(args, "play_again_prompt", "Confirm you want to play again with same entry fee");

                info.result = result;
                info.entryFee = Prilanex.getUrlDecodedStringArg(args, "entry_fee", "");
                info.winningAmount = Prilanex.getUrlDecodedStringArg(args, "winning_amount", "");
                info.playersCount = Prilanex.getIntArg(args, "players_count", 0);

                // Read without URL decoding, unlike the text fields. It becomes the target of
                // startGame and PlayAgainTask.
                _latestMatchId = Prilanex.getStringArg(args, "match_id", "");

                // Reads players[0], players[1] and so on, up to 100 entries, and stops at the
                // first missing name or score. With players 0 to 2 present and player 3 absent,
                // the list has three rows.
                for (int i=0; i<100; ++i) {
                    // % has no special meaning in a regex, so replaceAll is a plain substitution:
                    // i = 4 gives players[4][name].
                    String nameKey = "players[%][name]".replaceAll("%", "" + i);
                    String scoreKey = "players[%][score]".replaceAll("%", "" + i);
                    String meKey = "players[%][me]".replaceAll("%", "" + i);
                    String countryKey = "players[%][country]".replaceAll("%", "" + i);

                    PlayerScore player = new PlayerScore();
                    player.name = Prilanex.getUrlDecodedStringArg(args, nameKey, "");
                    player.score = Prilanex.getUrlDecodedStringArg(args, scoreKey, "");

                    player.me = Prilanex.getStringArg(args, meKey, "").toLowerCase().equals("true");
                    player.country = Prilanex.getUrlDecodedStringArg(args, countryKey, "");

                    if (player.name.length() == 0 || player.score.length() == 0) {
                        break;
                    }
                    scores.add(player);
                }

                // The event order is finished, then reset, then result, so the listener sees no
                // running match when onGameResult arrives. Both events use the match id from the
                // redirect.
                _eventsListener.onGameFinished(_latestMatchId);
                resetCurrentMatch();
                _eventsListener.onGameResult(_latestMatchId, info, scores);
                return;
            }

			// Ends the match under the id still in _matchId, then opens the decoded url inside
			// WebUi.
			if(scheme.equals("prilanex://custom-results-redirect")) {
				LogD(TAG, "Parsing redirect marker");

				_eventsListener.onGameFinished(_matchId);
				resetCurrentMatch();

                String url = args.get("url");
                try {
                    url = URLDecoder.decode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {}
                customUrl(url);
				return;
			}

            // Any other redirect, including none, still ends the match locally.
            _eventsListener.onGameFinished(_matchId);
            resetCurrentMatch();

            LogD(TAG, "Unknown scheme: " + scheme);
        }
    }

    /**
     * Requests a new match from _latestMatchId. A play marker starts it as a prolongable match,
     * and not-enough-funds clears state and reports ERROR_NOT_ENOUGH_FUNDS. Any other reply
     * produces no event.
     */
    public class PlayAgainTask extends HttpPostTask {

        @Override
        protected String makeUrl() {
            return WebUi.makePlayAgainUrl(_environment.getRoutes(), _server, _latestMatchId);
        }

        @Override
        protected String makeArgs() {
            return WebUi.makeArgsString(
                    "match_id", _latestMatchId,
                    "silent", "1"
            );
        }

        @Override
        protected void onPostExecute(String redirect) {
            super.onPostExecute(redirect);

            LogD(TAG, "Background play again finished: " + redirect);

            String scheme = WebUi.getUrlScheme(redirect).replace('_', '-');
            Map<String,String> args = WebUi.getUrlArgs(redirect);

            // Both arguments are required, so a play marker missing either one is ignored.
            if(scheme.equals("prilanex://play") && args.containsKey("match_id") && args.containsKey("secret")) {
                String matchId = args.get("match_id");
                String secret = args.get("secret");

                if (_playingGame) {
                    _eventsListener.onError(Prilanex.ERROR_ALREADY_IN_GAME);
                } else {
                    setCurrentMatch(matchId, secret, true);
                    _eventsListener.onGameStarted(matchId);
                }
            }

            if(scheme.equals("prilanex://not-enough-funds")) {
                resetCurrentMatch();
                _eventsListener.onError(Prilanex.ERROR_NOT_ENOUGH_FUNDS);
            }
        }
    }

    /**
     * Only a 302 counts. Other 3xx codes, successes and a 302 without Location all give an empty
     * string.
     */
    private static String getRedirect(HttpResponse response) {
        String redirect = "";
        int status = response.getStatusLine().getStatusCode();
        if (status == HttpStatus.SC_MOVED_TEMPORARILY) {
            org.apache.http.Header header = response.getFirstHeader("Location");
            redirect = header == null ? "" : header.getValue();
        }
        return redirect;
    }

    /**
     * Joins lines without their line breaks, so a two-line body reads as one string. A read error
     * gives an empty body.
     */
    private static String getLoadedPage(HttpResponse response) {
        String body = "";
        try {
            InputStream inputStream = response.getEntity().getContent();
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = in.readLine()) != null) {
                body += line;
            }
        }
        catch (IOException e) {
            body = "";
        }
        return body;
    }

    private static void setRedirectHandler(DefaultHttpClient client) {
        client.setRedirectHandler(new DefaultRedirectHandler() {
            @Override
            public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
                try {
                    // Redirects to the app's own scheme are returned to the caller instead of being followed.
                    return !getRedirect(response).startsWith("prilanex://") && super.isRedirectRequested(response, context);
                }
                catch (Exception e) {
                    // An error while checking counts as no redirect, leaving the current response
                    // as the result.
                    return false;
                }
            }
        });
    }

    /**
     * Returns the raw value without URL decoding.
     */
    private static String getStringArg(Map<String,String> args, String key, String fallback) {
        return args.containsKey(key) ? args.get(key) : fallback;
    }
    /**
     * Decodes + as a space and %XX as UTF-8 bytes, so top+score%21 becomes top score!.
     */
    private static String getUrlDecodedStringArg(Map<String,String> args, String key, String fallback) {
        try {
            return args.containsKey(key) ? URLDecoder.decode(args.get(key),"UTF-8") : fallback;
        } catch (UnsupportedEncodingException e) {}
        return fallback;
    }

    /**
     * Any parse failure, such as 3.5 or an empty value, gives the fallback.
     */
    private static int getIntArg(Map<String,String> args, String key, int fallback) {
        if (args.containsKey(key)) {
            try {
                return Integer.parseInt(args.get(key));
            } catch (Exception e) {}
        }
        return fallback;
    }
}
