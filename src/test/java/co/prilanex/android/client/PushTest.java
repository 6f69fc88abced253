/*
 * Checks how push messages reach the game under Robolectric. GCM and ADM broadcasts that carry a
 * push token become notifications, and the tap intent of each notification carries the token and
 * the match id. Tapping a notification either opens the notification web view through a client
 * that is already bound, or launches the game through the proxy activity. Each test gets a fresh
 * ClientHarness in setUp and stops it in tearDown. Broadcasts and pending intents are delivered on
 * the main looper, so tests idle it after each send. Robolectric does not run the services the app
 * starts, so runStartedService plays that part.
 */
package co.prilanex.android.client;

import static co.prilanex.android.client.ClientHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import co.prilanex.android.unityadapter.CpUnityPlayerNativeActivity;
import co.prilanex.android.unityadapter.CpUnityPlayerProxyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Fresh per test. It holds the app, the bound player, the adapter and the test server that
	 * every assertion reads.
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

	private NotificationManager notifications() {
		return (NotificationManager) game.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * The package is fixed, so only that package's receivers get the broadcast. Title, message,
	 * match_id and notification_id are the same in every test. Only the action (GCM or ADM) and
	 * push_token vary, and a null token checks that a push without a token is dropped.
	 */
	private static Intent push(String action, String token) {
		return new Intent(action).setPackage("com.veltaren.plugin").putExtra("title", "Your turn")
				.putExtra("message", "Bob played").putExtra("match_id", "m3").putExtra("notification_id", "n1")
				.putExtra("push_token", token);
	}

	/** The system's part: runs the service the app was asked to start. */
	private void runStartedService(Class<? extends android.app.Service> service) throws Exception {
		// Takes the oldest pending start request, so services must be run in the order the app
		// asked for them. The assertion fails when that request names another class.
		Intent started = shadowOf(game.app).getNextStartedService();
		assertEquals(service.getName(), started.getComponent().getClassName());
		// Calling create and then startCommand with start id 1 runs the service the way a started
		// service is run.
		Robolectric.buildService(service, started).create().startCommand(0, 1);
	}

	@Test
	public void admStartupUsesCachedIdElseTheHandlersRegistration() throws Exception {
		// With an id already cached under registration_id, findGame must report it at once and no
		// registration service may be started.
		game.app.getSharedPreferences("ADMStandIn", 0).edit().putString("registration_id", "adm-cached").commit();
		game.bind();
		game.adapter.findGame();
		assertEquals("adm-cached", game.nextWebUi().getStringExtra("PrilaNexAdmRegId"));
		assertNull(shadowOf(game.app).getNextStartedService());

		// Once the cache is cleared, binding asks AdmMessageHandler to register. Idling lets that
		// request be posted before it is run.
		game.app.getSharedPreferences("ADMStandIn", 0).edit().clear().commit();
		game.bind();
		shadowOf(Looper.getMainLooper()).idle();
		runStartedService(AdmMessageHandler.class);
		// Registration finishes asynchronously, so findGame is retried until the reported id
		// becomes the handler's value.
		waitFor(() -> {
			game.adapter.findGame();
			return "adm-com.veltaren.plugin".equals(game.nextWebUi().getStringExtra("PrilaNexAdmRegId"));
		});
	}

	@Test
	public void pushMessagesWithTokenBecomeNotifications() throws Exception {
		// A GCM push without a token must post no notification at all.
		game.app.sendBroadcast(push("com.google.android.c2dm.intent.RECEIVE", null));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

		game.app.sendBroadcast(push("com.google.android.c2dm.intent.RECEIVE", "t1"));
		shadowOf(Looper.getMainLooper()).idle();
		Notification gcm = shadowOf(notifications()).getNotification(0);
		assertEquals("Your turn", shadowOf(gcm).getContentTitle().toString());
		// The push's push_token extra reaches the tap intent under the name PushToken.
		assertEquals("t1", shadowOf(gcm.contentIntent).getSavedIntent().getStringExtra("PushToken"));

		// ADM pushes go through AdmMessageHandler as a started service, which posts the
		// notification later. waitFor polls until notification 0 carries t2 in place of the GCM
		// one.
		game.app.sendBroadcast(push("com.amazon.device.messaging.intent.RECEIVE", "t2"));
		shadowOf(Looper.getMainLooper()).idle();
		runStartedService(AdmMessageHandler.class);
		waitFor(() -> "t2".equals(shadowOf(shadowOf(notifications()).getNotification(0).contentIntent).getSavedIntent().getStringExtra("PushToken")));
		assertEquals("m3", shadowOf(shadowOf(notifications()).getNotification(0).contentIntent).getSavedIntent().getStringExtra("MatchId"));
	}

	/**
	 * Posts a GCM notification with token t1 and sends its content intent as a tap would. The
	 * looper is idled after each step so the receiver and any started activity have run.
	 */
	private void tapNotification() throws Exception {
		game.app.sendBroadcast(push("com.google.android.c2dm.intent.RECEIVE", "t1"));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(notifications()).getNotification(0).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tapWithRunningGameOpensTheNotificationView() throws Exception {
		// The player activity was recreated, and the game's script bound a new client to it.
		Activity recreated = game.bind().player;
		game.bind();
		tapNotification();
		Intent view = game.nextWebUi();
		// Only the new client's receiver brought its activity to front.
		PendingIntent refresh = PendingIntent.getActivity(recreated, 0, new Intent(recreated, CpUnityPlayerNativeActivity.class), PendingIntent.FLAG_NO_CREATE);
		assertSame(game.player, shadowOf(refresh).getSavedContext());
		assertEquals(9, view.getIntExtra("Action", 0));
		assertEquals("m3", view.getStringExtra("MatchId"));
		assertEquals("n1", view.getStringExtra("NotificationId"));
		assertEquals("t1", view.getStringExtra("PushToken"));
		// Drains every started activity. None may be the proxy activity, because a running game
		// must not be launched again.
		for (Intent started; (started = shadowOf(game.app).getNextStartedActivity()) != null; ) {
			assertTrue(started.toString(), started.getComponent() == null
					|| !started.getComponent().getClassName().equals(CpUnityPlayerProxyActivity.class.getName()));
		}
		WebView page = ClientHarness.webView(ClientHarness.open(view));
		String url = shadowOf(page).getLastLoadedUrl();
		// Opening the view loads the game's home page with the notification id and token at the
		// end of the query, and signs the request with an APIAuth header.
		assertTrue(url, url.startsWith(game.server.host() + "/mobile/games/game1/home?") && url.endsWith("&notification_id=n1&push_token=t1"));
		assertTrue(shadowOf(page).getLastAdditionalHttpHeaders().get("Authorization").startsWith("APIAuth game1:"));
	}

	@Test
	public void tapWithoutGameLaunchesItInNotificationMode() throws Exception {
		// No client is bound here, so the tap must start the proxy activity with
		// PrilaNexLaunchMode 1.
		tapNotification();
		Intent launch = shadowOf(game.app).getNextStartedActivity();
		assertEquals(CpUnityPlayerProxyActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals(1, launch.getIntExtra("PrilaNexLaunchMode", 0));

		// The proxy activity in turn starts the native player activity. Binding a client to that
		// activity delivers the waiting notification view with the push's match and token.
		Intent player = shadowOf(Robolectric.buildActivity(CpUnityPlayerProxyActivity.class, launch).setup().get()).getNextStartedActivity();
		assertEquals(CpUnityPlayerNativeActivity.class.getName(), player.getComponent().getClassName());
		game.bind(player);
		Intent view = game.nextWebUi();
		assertEquals(9, view.getIntExtra("Action", 0));
		assertEquals("m3", view.getStringExtra("MatchId"));
		assertEquals("t1", view.getStringExtra("PushToken"));
	}
}
