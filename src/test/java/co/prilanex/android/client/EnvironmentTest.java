/*
 * Checks Environment through the whole client: the routes fetch and the signed home-page load,
 * choosing the newest location, the contents of the HMAC headers, and the retry and return paths
 * of the failure dialog. Each test gets a fresh ClientHarness with its loopback server and stops
 * it afterwards. The hmac helper recomputes signatures separately, so the assertions compare
 * against a canonical string rebuilt by the test itself.
 */
package co.prilanex.android.client;

import static co.prilanex.android.client.ClientHarness.unity;
import static co.prilanex.android.client.ClientHarness.waitFor;
import static co.prilanex.android.client.ClientHarness.waitForUnity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.webkit.WebView;

import java.security.MessageDigest;
import java.security.SignatureException;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.methods.HttpPost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentTest {
	/**
	 * Fresh for each test; its constructor resets the process-wide statics an earlier test may
	 * have left behind.
	 */
	private ClientHarness game;

	@Before
	public void setUp() throws Exception {
		game = new ClientHarness();
	}

	@After
	public void tearDown() {
		game.stop();
	}

	/**
	 * Independent HmacSHA1 with no-wrap Base64, the same encoding the client uses, so signatures
	 * can be compared as strings.
	 */
	private static String hmac(String key, String text) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
		return Base64.encodeToString(mac.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	@Test
	public void findGameOpensHomePageFromServerRoutesWithSigningHeaders() throws Exception {
		game.bind();
		game.adapter.findGame();
		Intent intent = game.nextWebUi();
		// findGame starts WebUi with Action 1 and passes the loaded routes along as WebUiUrls.
		assertEquals(1, intent.getIntExtra("Action", 0));
		assertEquals("/mobile/deposit", new org.json.JSONObject(intent.getStringExtra("WebUiUrls")).getString("deposit_path"));
		// The first request the server saw is the routes fetch, which carries the SDK header.
		assertEquals("1.2.21/Android", game.server.requests.get(0).headers.get("Prilanex-sdk"));

		WebView view = ClientHarness.webView(ClientHarness.open(intent));
		String url = shadowOf(view).getLastLoadedUrl();
		// No location is known here, so lat and lng are empty in the home-page query.
		assertTrue(url, url.startsWith(game.server.host() + "/mobile/games/game1/home?sdk_version=1.2.21/Android&lat=&lng="));
		String fingerprint = "";
		// Expected fingerprint: uppercase hex SHA1 of the bytes 1 to 5 that the harness installs
		// as the package signature.
		for (byte b : MessageDigest.getInstance("SHA1").digest(new byte[] {1, 2, 3, 4, 5})) fingerprint += String.format("%02X", b);
		assertTrue(url, url.contains("&bundle_id=com.veltaren.plugin&android_signature=" + fingerprint + "&cash=true&installed_cash_game=false"));

		Map<String, String> headers = shadowOf(view).getLastAdditionalHttpHeaders();
		assertEquals("1.2.21/Android", headers.get("Prilanex-SDK"));
		// Rebuilds the canonical string from the loaded URL's path and query and the headers WebUi
		// sent; page loads are signed as form-urlencoded.
		String canonical = "application/x-www-form-urlencoded," + headers.get("Content-MD5") + ","
				+ url.substring(game.server.host().length()) + "," + headers.get("Date");
		assertEquals("APIAuth game1:" + hmac("s3cr3t", canonical), headers.get("Authorization"));
	}

	/**
	 * Longitude is the negated latitude, so one number checks both; e.g. 20.5 gives lng -20.5.
	 */
	private static Location at(double latitude, long time) {
		Location location = new Location("test");
		location.setLatitude(latitude);
		location.setLongitude(-latitude);
		location.setTime(time);
		return location;
	}

	@Test
	public void homePageGetsTheNewestKnownLocation() throws Exception {
		LocationManager locations = (LocationManager) game.app.getSystemService(Context.LOCATION_SERVICE);
		// The network fix at time 2000 is newer than the GPS fix at 1000, so 20.5 must reach the
		// URL.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(10.5, 1000));
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(20.5, 2000));
		game.bind();
		game.adapter.findGame();
		String url = shadowOf(ClientHarness.webView(ClientHarness.open(game.nextWebUi()))).getLastLoadedUrl();
		assertTrue(url, url.contains("&lat=20.5&lng=-20.5&"));
	}

	@Test
	public void signaturesCoverBodyPathAndQuery() throws Exception {
		// Nothing connects to this address; only its path and query enter the signature.
		HttpPost post = new HttpPost("http://127.0.0.1:1/mobile/matches/m1/result?x=1");
		byte[] body = "match_score[score]=12".getBytes("UTF-8");
		Environment.SetHMACHeaders(post, body, "key", "g7", "text/plain");

		String md5 = Base64.encodeToString(MessageDigest.getInstance("MD5").digest(body), Base64.NO_WRAP);
		assertEquals(md5, post.getFirstHeader("Content-MD5").getValue());
		String date = post.getFirstHeader("Date").getValue();
		// The date must have the English GMT shape the signer formats.
		assertTrue(date, date.matches("[A-Z][a-z]{2}, \\d{2} [A-Z][a-z]{2} \\d{4} \\d{2}:\\d{2}:\\d{2} GMT"));
		assertEquals("APIAuth g7:" + hmac("key", "text/plain," + md5 + ",/mobile/matches/m1/result?x=1," + date),
				post.getFirstHeader("Authorization").getValue());

		try {
			// An empty secret has to throw instead of producing headers.
			Environment.GenerateHMACHeaders("", "g7", "text/plain", "http://h/");
			fail("signed without a secret");
		} catch (SignatureException expected) {
		}
	}

	/**
	 * Waits for a dialog other than after, so a retry's new dialog can be told apart from the
	 * previous one.
	 */
	private AlertDialog waitForDialog(final AlertDialog after) throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != after);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void unreachableServerOffersRetryAndReturnReportsNetworkError() throws Exception {
		game.bind();
		// The server is down but the device still reports a network, so the dialog uses the
		// server-unavailable wording.
		game.server.stop();
		game.adapter.findGame();

		AlertDialog box = waitForDialog(null);
		assertEquals(Ui.ERROR_MESSAGE_PRILANEX_UNAVAILABLE, shadowOf(box).getMessage().toString());
		assertEquals("PrilaNex", shadowOf(box).getTitle().toString());
		// Retry runs access again, which fails again and shows a second dialog.
		box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		AlertDialog again = waitForDialog(box);
		// Returning while online reports onError(2) to Unity and starts no WebUi.
		again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitForUnity("Game.onError(2)");
		assertTrue(shadowOf(game.player).getNextStartedActivity() == null);
	}

	@Test
	public void noConnectionReturnCancels() throws Exception {
		game.bind();
		game.server.stop();
		// Without an active network the dialog uses the no-internet wording, and Return cancels
		// instead of reporting an error.
		shadowOf((ConnectivityManager) game.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		game.adapter.findGame();

		AlertDialog box = waitForDialog(null);
		assertEquals(Ui.ERROR_MESSAGE_NO_INTERNET, shadowOf(box).getMessage().toString());
		box.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitForUnity("Game.onCanceled(0)");
		// The cancel is the only message Unity gets.
		assertEquals(1, unity().size());
	}
}
