package co.prilanex.android.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import co.prilanex.android.unityadapter.CpUnityPlayerNativeActivity;
import co.prilanex.android.unityadapter.UnityAdapter;
import co.prilanex.server.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the device's and Unity's part around the client: the game server's stand-in, the app's
 * manifest meta-data and signature, the player activity, and the renderer that WebView lacks here.
 */
public class ClientHarness {
	public final GameServer server;
	public final Application app = RuntimeEnvironment.getApplication();
	public Activity player;
	public UnityAdapter adapter;

	/**
	 * The statics are cleared first, since an earlier test's client would otherwise still answer
	 * for this one.
	 */
	public ClientHarness() throws Exception {
		resetStatics();
		server = new GameServer().start();
		meta("co.prilanex.GAME_ID", "custom:game1@" + server.host());
		meta("co.prilanex.SECRET", "s3cr3t");
		meta("co.prilanex.NO_CASH", false);
		// EnvironmentTest expects android_signature to be the SHA1 of exactly these five bytes.
		packageInfo().signatures = new Signature[] {new Signature("0102030405")};
	}

	/** Forgets what an earlier test's game left in process-wide statics. */
	static void resetStatics() throws Exception {
		setStatic(UnityAdapter.class, "_client", null);
		setStatic(UnityAdapter.class, "_stash", null);
		// The broadcast manager's singleton would keep receivers registered by an earlier test.
		setStatic(LocalBroadcastManager.class, "mInstance", null);
		ShadowLog.clear();
		// Logs also go to the console; GameLoopExample switches this off.
		ShadowLog.stream = System.out;
	}

	static void setStatic(Class<?> clazz, String name, Object value) throws Exception {
		Field field = clazz.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	public PackageInfo packageInfo() {
		// The mutable entry is what the app reads back, so meta and signatures set here take
		// effect.
		return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
	}

	public ClientHarness meta(String key, Object value) {
		PackageInfo info = packageInfo();
		// A fresh package has no meta-data bundle yet.
		if (info.applicationInfo.metaData == null) info.applicationInfo.metaData = new Bundle();
		// Only Boolean and String values are supported; anything else fails the String cast.
		if (value instanceof Boolean) info.applicationInfo.metaData.putBoolean(key, (Boolean) value);
		else info.applicationInfo.metaData.putString(key, (String) value);
		return this;
	}

	/** Starts the player activity as the launcher would, then binds as the game's script does. */
	public ClientHarness bind(Class<? extends Activity> playerClass, Intent launch) {
		player = Robolectric.buildActivity(playerClass, launch).setup().get();
		// Built after the player activity exists. "Game" is the prefix of every Unity message, as
		// in "Game.onGameStarted(m1)".
		adapter = new UnityAdapter("Game", true);
		return this;
	}

	public ClientHarness bind(Intent launch) {
		return bind(CpUnityPlayerNativeActivity.class, launch);
	}

	public ClientHarness bind() {
		return bind(new Intent(app, CpUnityPlayerNativeActivity.class));
	}

	public void stop() {
		try {
			// Tests that stop the server themselves would otherwise fail in tearDown.
			server.stop();
		} catch (IllegalStateException alreadyStopped) {
		}
	}

	/** Runs the UI thread until the condition holds; AsyncTasks and the server run meanwhile. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 15 s with a "timed out" assertion failure.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Runs posted UI work and AsyncTask callbacks before each check; the 20 ms sleep lets
			// the server and worker threads move on.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** What Unity received, as "Game.method(args)". */
	public static List<String> unity() {
		List<String> messages = new ArrayList<String>();
		// Unity calls show up as log entries under the tag "Unity". The list keeps growing until
		// ShadowLog.clear.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
		return messages;
	}

	public static void waitForUnity(final String message) throws Exception {
		waitFor(() -> unity().contains(message));
	}

	/** The next WebUi the client asked for, for a result or (alternative delivery) not. */
	public Intent nextWebUi() throws Exception {
		final Intent[] found = new Intent[1];
		waitFor(() -> {
			// Drains the started activities; any non-WebUi intent met on the way is consumed and
			// lost.
			for (Intent next; (next = shadowOf(player).getNextStartedActivity()) != null; ) {
				if (next.getComponent() != null && next.getComponent().getClassName().equals(WebUi.class.getName())) {
					found[0] = next;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	public static WebUi open(Intent intent) {
		return Robolectric.buildActivity(WebUi.class, intent).setup().get();
	}

	public static WebView webView(WebUi ui) {
		return find((ViewGroup) ui.getWindow().getDecorView());
	}

	/**
	 * Depth-first; the first WebView found is returned.
	 */
	private static WebView find(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof WebView) return (WebView) child;
			if (child instanceof ViewGroup) {
				WebView found = find((ViewGroup) child);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The renderer's part: a tap on a link goes through WebUi's own web view client. */
	public static void tap(WebUi ui, String url) {
		WebView view = webView(ui);
		// Calls WebUi's own client directly, as a real renderer would on a click; the return value
		// is ignored.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	/** The renderer's part: fetches what WebUi last asked its web view to load. */
	public static String load(WebUi ui) throws Exception {
		WebView view = webView(ui);
		// The extra headers are replayed, so the server sees the same signing headers WebUi would
		// send.
		HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
		for (Map.Entry<String, String> header : shadowOf(view).getLastAdditionalHttpHeaders().entrySet()) {
			connection.setRequestProperty(header.getKey(), header.getValue());
		}
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0; ) bytes.write(b);
		return bytes.toString("UTF-8");
	}

	public static String playLink(String page) {
		Matcher m = Pattern.compile("href=\"(prilanex://play[^\"]*)\"").matcher(page);
		assertTrue(m.find());
		return m.group(1);
	}

	/** Android's part: hands WebUi's result back to the player activity. */
	public void returnResult(Intent started, WebUi ui) {
		// A tap that does not finish WebUi leaves no result to hand back.
		assertTrue(ui.isFinishing());
		shadowOf(player).receiveResult(started, shadowOf(ui).getResultCode(), shadowOf(ui).getResultIntent());
	}

	/** findGame up to the home page, then a tap on the page's play link. */
	public String findAndPlay() throws Exception {
		adapter.findGame();
		Intent intent = nextWebUi();
		WebUi ui = open(intent);
		String link = playLink(load(ui));
		tap(ui, link);
		returnResult(intent, ui);
		// The match id comes from the link's query, and start is confirmed by Unity's message.
		String matchId = WebUi.getUrlArgs(link).get("match_id");
		waitForUnity("Game.onGameStarted(" + matchId + ")");
		return matchId;
	}
}
