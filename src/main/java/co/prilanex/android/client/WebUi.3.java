package co.prilanex.android.client;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.Map;
import org.apache.http.entity.ByteArrayEntity;

public class WebUi extends Activity {
	private WebView _webView;
	private String _transitionScreenMessage = "LOADING PRILANEX";
	private Context _context;
	private Skin _skin;
	private String _documentType;
	private Uri _documentImageUri;
	private long _downloadId;
	private BroadcastReceiver _downloadReceiver;
	private Map<String, String> _headers = new HashMap<String, String>();
    private ProgressDialog _downloadProgress = null;
	
	private class CustomWebChromeClient extends WebChromeClient {
		
		@Override  
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {  
			LogD("PrilaNexWebUi", consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of "  
	                + consoleMessage.sourceId() );  	
			return super.onConsoleMessage(consoleMessage);
		}
	}
	
	private WebView startWebView() {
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
		Location location = (Location) intent.getExtras().get("Location");
		String gcmRegId = intent.getStringExtra("PrilaNexGcmRegId");
		String admRegId = intent.getStringExtra("PrilaNexAdmRegId");
		String deviceId = intent.getStringExtra("PrilaNexDeviceId");
		String phoneNumber = intent.getStringExtra("PrilaNexPhoneNumber");
		boolean isTablet = Ui.isTablet(_context);
		String url = null;
		
		LogD("PrilaNexWebUi", "WebUi.GCM regID: " + gcmRegId);
				
		CookieSyncManager.createInstance(_context);
		recoverSessionId();
		setWebViewSessionId();
		registerDownloadsReceiver();
		
		final WebView webView = new WebView(_context);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.addJavascriptInterface(_skin, "HTMLOUT");
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false); 
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		
		CookieManager.getInstance().setAcceptCookie(true);
		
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
		
		resetHeaders();
		
		if (action == 1) {
			_skin.resetCache();
		}

		switch (action) {
			case 1:
			case 9:
			case 16: {
				if (action == 16) {
					_transitionScreenMessage = "LOADING TOURNAMENTS";
				}

				intent.getBooleanExtra("PrilaNexForCash", false);
				String notificationId = "";
				String pushToken = "";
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
			case 2: {
				_transitionScreenMessage = "CALCULATING RESULTS";
				String matchId = getIntent().getStringExtra("MatchId");
				url = makeUrl("match_result_path", ":match_id", matchId);
				byte[] postData =
					makeUrlEncodedPostData(
							"match_score[score]", "forfeit",
							"match_score[secret]", secret);
				LogD("PrilaNexWebUi", "Reporting forfeit: " + url);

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
			case 3: {
				_transitionScreenMessage = "CALCULATING RESULTS";
				String matchId = getIntent().getStringExtra("MatchId");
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
			case 5: {
				String matchId = getIntent().getStringExtra("MatchId");
				url = makeUrl("match_prolong_path", ":match_id", matchId);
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
			case 11: {
				String matchId = getIntent().getStringExtra("MatchId");
				url = makeUrl("view_leaderboard_path", ":match_id", matchId);
				LogD("PrilaNexWebUi", "Viewing leaderboard: " + url);
				webView.loadUrl(url);
				break;
			}
			case 12: {
				url = makeUrl("deposit_path");
				LogD("PrilaNexWebUi", "Depositing: " + url);
				webView.loadUrl(url);
				break;
			}
			case 13: {
				url = makeUrl("campaigns_path");
				LogD("PrilaNexWebUi", "Campaigns: " + url);
				webView.loadUrl(url);
				break;
			}
			case 14: {
				url = getIntent().getStringExtra("Url");
				if (url.startsWith("/")) {
					url = getHost() + url;
				}
				LogD("PrilaNexWebUi", "Depositing: " + url);
				webView.loadUrl(url);
				break;
			}
			case 15: {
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
			case 17: {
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
			                startActivityForResult(installationIntent, 8228);
						}
					}
				}
			}
		};
        
		registerReceiver(_downloadReceiver,
				new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogD("PrilaNexWebUi", "onActivityResult " + requestCode + " -> " + resultCode);
		
		if (requestCode == 8228) {
			if (Ui.isCashIntentAvailable(_context) && reportResult()) {
				finish(makeResult(7));
			}
		} else if (requestCode == 8227) {
			LogD("PrilaNexWebUi", "Image selected, data: " + data);

			byte[] imageData = new byte[0]; // posting an empty document is an exception scenario
			Uri imageUri = _documentImageUri;
			
			if (data != null && data.getData() != null) {
				LogD("PrilaNexWebUi", "Using image returned by intent: " + data.getData());
				imageUri = data.getData();
			} else {
				LogD("PrilaNexWebUi", "Falling back to image: " + _documentImageUri);
			}
			
			if (imageUri != null) {
				try {
					if (resultCode == -8227) {
						LogD("PrilaNexWebUi", "Camera was not available");
						// return empty byte array, anyway
					} else {
						Bitmap bm = MediaStore.Images.Media.getBitmap(_context.getContentResolver(), imageUri);
					
						if (bm != null) {
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
							bm.recycle();
							imageData = stream.toByteArray();
						
							LogD("PrilaNexWebUi", "JPG image size: " + imageData.length);
						}
					}
				
					String boundary = makeBoundary();
					String url = makeUrl("upload_document");
					byte[] postData =
						makeMultipartFormPostData(
								boundary,
								"type",     "", "", _documentType,
								"document", "image/jpeg", _documentType + ".jpeg", imageData);
					String contentType = "multipart/form-data; boundary=" + boundary;
					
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
					LogD("PrilaNexWebUi", "Failed to read image data:\n" + ex);
				}
			}
			_documentImageUri = null;
			_documentType = null;
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(_downloadReceiver);
		
		if (reportResult()) {
			finish(makeResult(RESULT_CANCELED));
		}
	}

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
}
