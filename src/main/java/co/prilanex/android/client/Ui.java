/*
 * Collects constants shared across the client: numeric action codes, key strings for intent extras
 * and stored values, fixed dialog text, and suffixes used to find a cash extension. It also has
 * four static helpers. They are independent except that isCashIntentAvailable builds an action
 * string and passes it to isIntentAvailable. None of them keeps state, so any class with a Context
 * can call them.
 */
package co.prilanex.android.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.util.Log;
import android.util.TypedValue;

import java.util.List;

class Ui
{
	/**
	 * This value lies below the 0–17 range of the codes that follow, so it cannot be mistaken for
	 * a real action.
	 */
	public static final int ACTION_NONE = -1;

	/**
	 * The codes are not contiguous: no code has the value 4, 6, 7 or 8. They can't serve as array
	 * indexes, so compare them only by value.
	 */
	public static final int ACTION_INIT = 0;
	public static final int ACTION_FIND_GAME = 1;
	public static final int ACTION_FORFEIT_GAME = 2;
	public static final int ACTION_REPORT_GAME_FINISH = 3;
	public static final int ACTION_PROLONG_GAME = 5;
	public static final int ACTION_SHOW_NOTIFICATION = 9;
	public static final int ACTION_SHOW_NOTIFICATION_HANDLED = 10;
	public static final int ACTION_VIEW_LEADERBOARD = 11;
	public static final int ACTION_DEPOSIT = 12;
	public static final int ACTION_CAMPAIGNS = 13;
	public static final int ACTION_CUSTOM_URL = 14;
	public static final int ACTION_ABANDON_GAME = 15;
	public static final int ACTION_PLAY_AGAIN = 16;
	public static final int ACTION_FORCE_ABANDON_GAME = 17;

	// Allow images from gallery for KYC
	public static final boolean ALLOW_GALLERY_IMAGES_FOR_KYC = false;

	// Notifications
	public static final String EXTRA_NOTIFICATION_ID = "NotificationId";

	/**
	 * Progress, error and button texts are plain English string constants, not Android string
	 * resources, so their wording is changed here.
	 */
	public static final String PROGRESS_MESSAGE_LOCATION_FETCH = "Retrieving your location...";
	public static final String PROGRESS_MESSAGE_DOWNLOAD_CASH_EXTENSION = "Downloading PrilaNex extension...";

	public static final String ERROR_MESSAGE_LOCATION_DISABLED = "Location services are not active. Please be sure that location services are active on your phone to play for cash.";
	public static final String ERROR_MESSAGE_LOCATION_UNAVAILABLE = "Your location cannot be determined. Please be sure that location services are active on your phone to play for cash.";
	public static final String ERROR_MESSAGE_LOCATION_DENIED = "Prilanex is unavailable in your current location. Please see our Terms & Conditions for more information on geographical restrictions.";
	public static final String BUTTON_LOCATION_DISABLED_ACTIVATE = "Activate";
	public static final String BUTTON_LOCATION_DISABLED_SKIP = "Skip";
	public static final String BUTTON_LOCATION_UNAVAILABLE_RETRY = "Retry";
	public static final String BUTTON_LOCATION_UNAVAILABLE_SKIP = "Skip";

	public static final String ERROR_MESSAGE_NO_INTERNET = "You failed to connect to the prilanex network. Please check your internet connection and try again.";
	public static final String BUTTON_NO_INTERNET_RETRY = "Retry";
	public static final String BUTTON_NO_INTERNET_RETURN = "Return";

	public static final String ERROR_MESSAGE_PRILANEX_UNAVAILABLE = "The prilanex service is temporarily unavailable. Please try again later.";
	public static final String BUTTON_PRILANEX_UNAVAILABLE_RETRY = "Retry";
	public static final String BUTTON_PRILANEX_UNAVAILABLE_RETURN = "Return";

	public static final String ERROR_MESSAGE_NO_CAMERA_FOR_KYC = "You need camera for this action";
	public static final String BUTTON_NO_CAMERA_OK = "OK";

	/**
	 * Masks the size bits out of screenLayout and counts large and xlarge layouts as tablets.
	 * Normal, small and an undefined size (0 once masked) all return false. The >= test relies on
	 * the size values rising with screen size.
	 */
	public static boolean isTablet(Context context) { return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE; }
	
	/**
	 * The literal text of each key is what gets stored and looked up. Renaming a constant is
	 * harmless, but changing its string is not. Some values carry a common prefix and others
	 * don't, so copy them exactly.
	 */
	public static final String EXTRA_ACTION = "Action";
	
	public static final String EXTRA_URL = "Url";
	public static final String EXTRA_USERDATA = "Userdata";
	public static final String EXTRA_LOCATION = "Location";
	public static final String EXTRA_SECRET = "Secret";
	
	public static final String EXTRA_RESULT = "Result";
	public static final String EXTRA_FINGERPRINT = "Fingerprint";

	public static final String EXTRA_SCORE = "Score";

	public static final String EXTRA_BUNDLE_ID = "BundleId";
	public static final String EXTRA_STORE_ID = "StoreId";
	public static final String EXTRA_GAME_ID = "GameId";
	public static final String EXTRA_FOR_CASH = "PrilaNexForCash";
	public static final String EXTRA_NO_CASH = "NoCash";

	public static final String EXTRA_SERVER = "PrilaNexServer";
		
	// Game specific parameters	
	public static final String EXTRA_MATCH_ID = "MatchId";
	public static final String EXTRA_PLAYER_INDEX = "PlayerIndex";
	public static final String EXTRA_MAX_PLAYERS = "MaxPlayers";
	public static final String EXTRA_PLAYER_NAME = "PlayerName";
	public static final String EXTRA_LAUNCH_MODE = "PrilaNexLaunchMode";
	
	public static final String EXTRA_VERBOSE = "PrilaNexVerbose";
	
	// Web Ui configuration parameters
	public static final String EXTRA_WEB_UI_URLS = "WebUiUrls";
	public static final String EXTRA_HAS_CASH_EXTENSION = "HasCashExtension";
	
	// User data properties
	public static final String EXTRA_EMAIL_OVERRIDE = "PrilaNexEmailOverride";
	public static final String EXTRA_USERNAME_OVERRIDE = "PrilaNexUsernameOverride";
	public static final String EXTRA_FIRST_NAME_OVERRIDE = "PrilaNexFirstNameOverride";
	public static final String EXTRA_LAST_NAME_OVERRIDE = "PrilaNexLastNameOverride";
	public static final String EXTRA_DATE_OF_BIRTH_OVERRIDE = "PrilaNexDateOfBirthOverride";

	public static final String EXTRA_PHONE_NUMBER = "PrilaNexPhoneNumber";	
	public static final String EXTRA_PHONE_NUMBER_OVERRIDE = "PrilaNexPhoneNumberOverride";
	
	// GCM push notifications related params
	public static final String EXTRA_PUSH_TOKEN = "PushToken";
	public static final String EXTRA_GCM_REG_ID = "PrilaNexGcmRegId";
	public static final String EXTRA_ADM_REG_ID = "PrilaNexAdmRegId";
	public static final String EXTRA_DEVICE_ID = "PrilaNexDeviceId";
	public static final String EXTRA_ANDROID_ID = "PrilaNexAndroidId";

	public static final String STASHED_GCM_REG_ID = "GcmRegId";
	public static final String STASHED_GCM_REG_TIMESTAMP = "GcmRegTimeStamp";
	public static final String STASHED_GCM_REG_VERSION_CODE = "GcmRegVersionCode";
	public static final String STASHED_MATCH_ID = "MatchId";
	
	public static final String PRILANEX_WEB_UI_RESULT_PREFS = "PrilaNexWebUiResultPrefs";
	public static final String PRILANEX_MATCH_IN_PROGRESS_PREFS = "PrilaNexMatchInProgressPrefs";

	public static final String EXTRA_ALTERNATIVE_RESULT_DELIVERY = "PrilaNexAlternativeResultDelivery";

	public static final String EXTRA_GAME_SECRET = "GameSecret";

	/**
	 * isCashIntentAvailable appends the action suffix to the host app's package name.
	 */
	public static final String CASH_EXTENSION_ACTION_SUFFIX = ".cashextension.MAIN";
	public static final String CASH_EXTENSION_PACKAGE_SUFFIX = ".cashextension";

	/**
	 * Asks the package manager for activities that can handle the intent. MATCH_DEFAULT_ONLY keeps
	 * only filters that include the default category, which is what an implicit startActivity
	 * resolves against. True means at least one such activity exists, and an empty list gives
	 * false.
	 */
	public static boolean isIntentAvailable(Context ctx, Intent intent) {
        final PackageManager packageManager = ctx.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public static boolean isCashIntentAvailable(Context context) {
    	// For a host package com.example.game the action becomes
    	// com.example.game.cashextension.MAIN, so each app looks only for an extension tied to its
    	// own package name.
    	String action = context.getPackageName() + CASH_EXTENSION_ACTION_SUFFIX;
    	Log.d("PrilaNex", "Looking up " + action);
    	return isIntentAvailable(context, new Intent(action));
    }
    
    public static int dip(Context context, float value)
	{
		// Scales the value by the display density and then truncates toward zero. For example,
		// 10.5 dp at density 1.5 gives 15.75 px, which is returned as 15.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
	}

}
