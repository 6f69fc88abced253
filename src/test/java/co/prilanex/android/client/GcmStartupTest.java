/*
 * Checks how the client reuses, renews or replaces its GCM registration id, which it keeps in the
 * match-in-progress preferences. An id with version code 1 and a timestamp a minute old is passed
 * straight to WebUi without starting a service. An eight-day-old one starts
 * GcmRegistrationService, which writes back the new id, version and timestamp. A registration
 * broadcast reporting an authentication failure makes the client store a fallback id.
 */
package co.prilanex.android.client;

import static co.prilanex.android.client.ClientHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs in the surefire execution whose classes lack the ADM stand-in, as on devices without
 * Amazon's messaging: Prilanex then registers with GCM.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmStartupTest {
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
	 * The file where the client keeps the registration id, its version code and its timestamp.
	 */
	private SharedPreferences prefs() {
		return game.app.getSharedPreferences("PrilaNexMatchInProgressPrefs", 0);
	}

	private String regIdSentToWebUi() throws Exception {
		game.adapter.findGame();
		return game.nextWebUi().getStringExtra("PrilaNexGcmRegId");
	}

	@Test
	public void freshCachedIdIsReused() throws Exception {
		// One minute old with version code 1 counts as fresh.
		prefs().edit().putInt("GcmRegVersionCode", 1).putLong("GcmRegTimeStamp", System.currentTimeMillis() - 60000)
				.putString("GcmRegId", "cached").commit();
		game.bind();
		// A fresh id must not start the registration service at bind.
		assertNull(shadowOf(game.app).getNextStartedService());
		assertEquals("cached", regIdSentToWebUi());
	}

	@Test
	public void weekOldIdIsRenewedAndCached() throws Exception {
		// Eight days back, older than a week, so bind must renew the id.
		long weekAgo = System.currentTimeMillis() - 8L * 24 * 3600 * 1000;
		prefs().edit().putInt("GcmRegVersionCode", 1).putLong("GcmRegTimeStamp", weekAgo).putString("GcmRegId", "old").commit();
		game.bind();
		Intent started = shadowOf(game.app).getNextStartedService();
		assertEquals(GcmRegistrationService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records a service start, so the test creates the service itself.
		Robolectric.buildService(GcmRegistrationService.class, started).create();

		final String id = "gcm-com.veltaren.plugin-" + GcmRegistrationService.GCM_SENDER_ID;
		// Registration finishes asynchronously, so the test waits until the preferences hold the
		// new id.
		waitFor(() -> id.equals(prefs().getString("GcmRegId", null)));
		assertEquals(1, prefs().getInt("GcmRegVersionCode", 0));
		assertTrue(prefs().getLong("GcmRegTimeStamp", 0) > weekAgo);
		assertEquals(id, regIdSentToWebUi());
	}

	@Test
	public void authenticationFailureFallsBackToTheRegistrar() throws Exception {
		game.bind();
		// Simulates the registration broadcast for this package reporting AUTHENTICATION_FAILED.
		game.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage("com.veltaren.plugin")
				.putExtra("error", "AUTHENTICATION_FAILED"));
		// Runs the main looper so the receiver handles the broadcast before the preferences are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		// The fallback id is stored under the same key the client later hands to WebUi.
		assertEquals("gcm-com.veltaren.plugin-YOUR_GCM_SENDER_ID", prefs().getString("GcmRegId", null));
	}
}
