package co.prilanex.android.client;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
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

public class WebUi extends Activity {
	
	private class CustomWebViewClient extends WebViewClient {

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
			_context.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		    LogD(TAG, "Ssl error: " + error);
		    super.onReceivedSslError(view, handler, error);
		}
	}
	
	private class CustomWebChromeClient extends WebChromeClient {

	    @Override
	    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
	        LogD("PrilaNexWebUi", consoleMessage.message() + " -- From line "
	                             + consoleMessage.lineNumber() + " of "
	                             + consoleMessage.sourceId() );
	        return super.onConsoleMessage(consoleMessage);
	    }
	}
	
	private boolean checkExitMarkers(final String url) {
		LogD("PrilaNexWebUi", "Checking: " + url);
		boolean handled = false;
		
		if (url.toLowerCase().endsWith(".apk")) {
			final DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			
            File existingApk = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), "CashExtension.apk");
            
            LogD("PrilaNexWebUi", "Cleaning up existing download: " + existingApk.getAbsolutePath());
            if (existingApk.exists()) {
        		if (!existingApk.delete())
        			LogD("PrilaNexWebUi", "Failed to delete " + existingApk);
            }			
			
			request.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, "CashExtension.apk");
			_downloadId = dm.enqueue(request);
			LogD("PrilaNexWebUi", "Started download from: " + url);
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
			
			if (link != null) {
				if (Patterns.WEB_URL.matcher(link).matches()) {
					link = null;
				}
			}

			updateSessionId();
			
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

				boolean frontFacing = _documentType.equals("photo");
				LogD("PrilaNexWebUi", frontFacing ? "Using front facing camera" : "Using back facing camera");
				
				String feature = frontFacing ? "android.hardware.camera" : "android.hardware.camera.front";
				PackageManager pm = _context.getPackageManager();
				boolean cameraEnabled = pm.checkPermission(Manifest.permission.CAMERA, _context.getPackageName()) == PackageManager.PERMISSION_GRANTED && pm.hasSystemFeature(feature);

				Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, _documentImageUri);
				takePhotoIntent.putExtra("android.intent.extras.CAMERA_FACING", frontFacing?1:0);
				
				Intent chooserIntent = Intent.createChooser(pickIntent, cameraEnabled ? "Select or take a new picture" : "Select a picture");
				if (cameraEnabled)
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});

			    if (!cameraEnabled) {
			        AlertDialog.Builder alert  = new AlertDialog.Builder(_context);
			        alert.setMessage("You need camera for this action");
			        alert.setNegativeButton("OK", new AlertDialog.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			            	onActivityResult(8227, -8227, null);
			                _noCameraForKyc.dismiss();
			            }
			        });
			        alert.setCancelable(true);
			        alert.setOnCancelListener(
			                new DialogInterface.OnCancelListener() {
			                    @Override
			                    public void onCancel(DialogInterface dialogInterface) {
			                    	onActivityResult(8227, -8227, null);

			                        _noCameraForKyc.dismiss();
			                    }
			                }
			        );
			        _noCameraForKyc = alert.create();
			        _noCameraForKyc.show();
			    } else {
			    	startActivityForResult(takePhotoIntent, 8227);			    	
				}

				handled = true;
			} else if (scheme.equals("prilanex://open-cash-game")
					&& reportResult()) {
				_transitionScreenMessage = "LAUNCHING GAME";
				transitionScreen();
				finish(makeResult(7));
				handled = true;
			} else if (scheme.equals("prilanex://open-settings")) {
				Intent intentSettings = new Intent();
				if (android.os.Build.VERSION.SDK_INT > 11)
					intentSettings.setAction(android.provider.Settings.ACTION_SECURITY_SETTINGS);
				else
					intentSettings.setAction(android.provider.Settings.ACTION_APPLICATION_SETTINGS);

				startActivity(intentSettings);
				handled = true;
			} else if (scheme.equals("prilanex://location-denied")
					&& reportResult()) {
				finish(makeResult(3));
				handled = true;
			} else if (scheme.equals("prilanex://cannot-prolong-match")
					&& reportResult()) {
				finish(makeResult(4));
				handled = true;
			} else if (scheme.equals("prilanex://close")
					&& reportResult()) {
				finish(makeResult(0));
				handled = true;
			} else if (scheme.equals("prilanex://play-again")
					&& reportResult()) {
				_transitionScreenMessage = "LOADING TOURNAMENTS";
				transitionScreen();
				finish(makeResult(5));
				handled = true;
			} else if (scheme.equals("prilanex://play-for-fun")
					&& reportResult()) {
				_transitionScreenMessage = "LAUNCHING GAME";
				transitionScreen();
				finish(makeResult(6));
				handled = true;
			} else if (scheme.equals("prilanex://waiting-room")) {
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
						finish(makeResult(2));
						return true;
					}
				}
			} else if (scheme.equals("prilanex://play")) {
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
						finish(makeResult(2));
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
				CopyToClipboard(link);
			}
		}
		
		// Handle all prilanex actions
		if (!handled && url.startsWith("prilanex://"))
			handled = true;

		return handled;
	}
	
	private void CopyToClipboard(String text) {
		
		if (text != null) {
			_webView.reload();
		}
	}
	
	private void SendToSMS(String message) {
		if (message != null) {
			Intent shareIntent = new Intent(Intent.ACTION_VIEW);
			shareIntent.setData(Uri.parse("sms:"));
			shareIntent.putExtra("sms_body", message); 
			startActivity(shareIntent);
			_webView.reload();
		}
	}

	private void SendToEmail(String message, String title) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND); 
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		startActivity(Intent.createChooser(emailIntent, "Send to email..."));
		_webView.reload();
	}

	private void SendToApplication(String message, String packageName) {
		if (applicationInstalled(packageName)) {
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			shareIntent.setType("text/plain");
			shareIntent.setPackage(packageName);
			startActivity(shareIntent);			
		} else {
			Toast toast=Toast.makeText(getApplicationContext(), "Application is not installed", Toast.LENGTH_SHORT);  
			toast.show(); 
		}
		_webView.reload();
	}
	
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
	
	private void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		LogD("PrilaNexWebUi", "Web View (" + view.toString() + ") error: " + errorCode + " / " + description + " / " + failingUrl);
		_webView.loadUrl("about:blank");
		if(reportResult()) {
			finish(makeResult(2));
		}
	}
	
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
	
	private class HttpRequestTask extends AsyncTask<Object, Void, HttpRequestTask.Result> {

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
	        
	        ByteArrayEntity postBodyBytes = (ByteArrayEntity)args[2];
	        byte[] pData = new byte[0];
	        try {
				pData = EntityUtils.toByteArray(postBodyBytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
	        
	        // Intent = ARG5
	        String secret = "";
	        String gameId = "";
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
	            int statusCode = 200;
	            String reasonPhrase = "";

	            if (response != null) {
	                HttpEntity resEntity = response.getEntity();

	                if (resEntity != null) {
	                    InputStream instream = resEntity.getContent();
	                    BufferedReader in = new BufferedReader(new InputStreamReader(instream));
	                    String line;
	                    while ((line = in.readLine()) != null)
	                        loadedPage += line;
	                }

	                // Get location header
	                if (response.getFirstHeader("Location") != null)
	                    location = response.getFirstHeader("Location").getValue();

	                statusCode = response.getStatusLine().getStatusCode();
	                reasonPhrase = response.getStatusLine().getReasonPhrase();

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
	
	private ImageView _background;
	private Context _context;
	private Uri _documentImageUri;
	private String _documentType;
	private long _downloadId;
	private AlertDialog _noCameraForKyc;
	private int _server;
	private String _sessionId;
	private Skin _skin;
	private WebView _webView;
	private String _transitionScreenMessage = "LOADING PRILANEX";
	private Map<String, String> _headers = new HashMap<String, String>();
	private ProgressDialog _downloadProgress = null;
}
