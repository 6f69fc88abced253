package co.prilanex.android.client;

import static co.prilanex.android.client.ClientHarness.open;
import static co.prilanex.android.client.ClientHarness.tap;
import static co.prilanex.android.client.ClientHarness.unity;
import static co.prilanex.android.client.ClientHarness.waitFor;
import static co.prilanex.android.client.ClientHarness.waitForUnity;
import static co.prilanex.android.client.ClientHarness.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import co.prilanex.android.unityadapter.CpUnityPlayerActivity;
import co.prilanex.android.unityadapter.CpUnityPlayerNativeActivity;
import co.prilanex.android.unityadapter.CpUnityPlayerProxyActivity;
import co.prilanex.android.unityadapter.UnityAdapter;
import co.prilanex.server.GameServer;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PrilanexJobsTest {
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
	 * Opening WebUi makes it load its page, so the last loaded URL shows what the client asked
	 * for.
	 */
	private String url(Intent intent) {
		return shadowOf(webView(open(intent))).getLastLoadedUrl();
	}

	/** Opens the page WebUi asked for, taps a marker on it and hands the result back. */
	private void findGameEndingWith(String marker) throws Exception {
		game.adapter.findGame();
		Intent intent = game.nextWebUi();
		WebUi ui = open(intent);
		// The tap goes through WebUi's own web view client, and the link decides the result WebUi
		// finishes with.
		tap(ui, marker);
		game.returnResult(intent, ui);
	}

	/**
	 * Waits until a request with this method and path prefix arrives, then returns the last one
	 * that matches.
	 */
	private GameServer.Request waitForRequest(final String method, final String path) throws Exception {
		final GameServer.Request[] found = new GameServer.Request[1];
		waitFor(() -> {
			for (GameServer.Request r : game.server.requests) {
				// Keeps scanning after a hit, so the latest matching request wins.
				if (r.method.equals(method) && r.uri.startsWith(path)) found[0] = r;
			}
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void launcherStartsNativePlayerWithTheLaunchExtrasAndFinishes() {
		// Extras on the launch intent must be passed on to the player activity.
		Intent launch = new Intent(game.app, CpUnityPlayerProxyActivity.class).putExtra("MatchId", "m9");
		Activity proxy = Robolectric.buildActivity(CpUnityPlayerProxyActivity.class, launch).setup().get();
		Intent started = shadowOf(proxy).getNextStartedActivity();
		assertEquals(CpUnityPlayerNativeActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("m9", started.getStringExtra("MatchId"));
		// The proxy finishes right after handing over, so it stays out of the back stack.
		assertTrue(proxy.isFinishing());
	}

	@Test
	public void bindReadsManifestAndReplaysStashedResultOnce() throws Exception {
		// A result delivered before any adapter exists is stashed, as after a process restart, and
		// replayed at bind.
		Intent stashed = new Intent().putExtra("Action", 1).putExtra("Result", 1).putExtra("MatchId", "m5").putExtra("Secret", "x");
		UnityAdapter.onActivityResult(8229, 1, stashed);
		game.meta("co.prilanex.NO_CASH", true).meta("co.prilanex.ALTERNATIVE_RESULTS_DELIVERY", true).bind();
		waitForUnity("Game.onGameStarted(m5)");
		// A second adapter must not replay the stash again, so onGameStarted(m5) appears once.
		new UnityAdapter("Game", true);
		assertEquals(1, Collections.frequency(unity(), "Game.onGameStarted(m5)"));

		game.adapter.findGame();
		Intent intent = game.nextWebUi();
		// NO_CASH and alternative delivery from the manifest reach WebUi as extras, and the page
		// requested is the download page with cash=false.
		assertTrue(intent.getBooleanExtra("NoCash", false));
		assertTrue(intent.getBooleanExtra("PrilaNexAlternativeResultDelivery", false));
		assertEquals(WebUi.SERVER_CUSTOM, intent.getIntExtra("PrilaNexServer", -1));
		assertTrue(url(intent).endsWith("&cash=false&installed_cash_game=false&page=download"));
	}

	@Test
	public void resultOfThePlainPlayerActivityReachesTheClient() throws Exception {
		// The same cancel path, but with the plain player activity instead of the native one.
		game.bind(CpUnityPlayerActivity.class, new Intent(game.app, CpUnityPlayerActivity.class));
		findGameEndingWith("prilanex://close");
		waitForUnity("Game.onCanceled(0)");
	}

	@Test
	public void findGamePlayStartsTheMatch() throws Exception {
		game.bind();
		String matchId = game.findAndPlay();
		// A successful play sends exactly one message to Unity: the start.
		assertEquals(Collections.singletonList("Game.onGameStarted(" + matchId + ")"), unity());
	}

	@Test
	public void findGameEndsWithoutMatch() throws Exception {
		game.bind();
		// location-denied ends with onError(4) and the location-denied dialog.
		findGameEndingWith("prilanex://location-denied");
		waitForUnity("Game.onError(4)");
		assertEquals(Ui.ERROR_MESSAGE_LOCATION_DENIED, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		game.adapter.findGame();
		Intent intent = game.nextWebUi();
		WebUi ui = open(intent);
		// A page load error, here -2 for a failed host lookup, ends with onError(2) and the
		// server-unavailable dialog.
		shadowOf(webView(ui)).getWebViewClient().onReceivedError(webView(ui), -2, "host lookup", "http://x/");
		game.returnResult(intent, ui);
		waitForUnity("Game.onError(2)");
		assertEquals(Ui.ERROR_MESSAGE_PRILANEX_UNAVAILABLE, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void waitingRoomCreatesOrJoinsTheMatch() throws Exception {
		game.bind();
		// player_index 0 creates the match, and Unity gets the id, max players and name.
		findGameEndingWith("prilanex://waiting-room?match_id=m5&secret=s&player_name=Ann&player_index=0&max_players=2");
		waitForUnity("Game.onGameCreated(m5 2 Ann)");
		// Forfeiting m5 opens a WebUi, which is taken from the queue so the next findGame finds
		// its own.
		game.adapter.forfeitGame();
		game.nextWebUi();
		// player_index 1 joins an existing match instead of creating one.
		findGameEndingWith("prilanex://waiting-room?match_id=m6&secret=s&player_name=Bob&player_index=1&max_players=2");
		waitForUnity("Game.onGameJoined(m6 Bob)");
		// Another waiting room without ending m6 first reports onError(7).
		findGameEndingWith("prilanex://waiting-room?match_id=m7&secret=s&player_name=Cy&player_index=1&max_players=2");
		waitForUnity("Game.onError(7)");
	}

	@Test
	public void alternativeDeliveryBroadcastsAndResendsAfterRestart() throws Exception {
		game.meta("co.prilanex.ALTERNATIVE_RESULTS_DELIVERY", true).bind();
		game.adapter.findGame();
		WebUi ui = open(game.nextWebUi());
		// With alternative delivery, no activity result is handed back; the play reaches the
		// adapter as a local broadcast.
		tap(ui, "prilanex://play?match_id=m1&secret=s1");
		waitForUnity("Game.onGameStarted(m1)");

		game.adapter.findGame();
		ui = open(game.nextWebUi());
		// The game's process is gone while WebUi shows: nobody hears the broadcast.
		ClientHarness.setStatic(LocalBroadcastManager.class, "mInstance", null);
		tap(ui, "prilanex://play?match_id=m2&secret=s2");
		// Dropping the client makes the next bind behave like a fresh process, which must pick up
		// the unheard result.
		ClientHarness.setStatic(UnityAdapter.class, "_client", null);
		game.bind();
		waitForUnity("Game.onGameStarted(m2)");
		// A further bind must not deliver the same result again.
		game.bind();
		assertEquals(1, Collections.frequency(unity(), "Game.onGameStarted(m2)"));
	}

	@Test
	public void startGameAsksTheWaitingRoomOfTheNotifiedMatch() throws Exception {
		// Launch mode 1 with a match id and push token makes bind open WebUi with Action 9
		// straight away.
		game.bind(new Intent(game.app, CpUnityPlayerNativeActivity.class).putExtra("PrilaNexLaunchMode", 1)
				.putExtra("MatchId", "m42").putExtra("PushToken", "t"));
		assertEquals(9, game.nextWebUi().getIntExtra("Action", 0));
		game.adapter.startGame();
		waitForUnity("Game.onGameStarted(m42)");
		// startGame also asks the server for that match's waiting room.
		waitForRequest("GET", "/mobile/matches/m42/waiting_room");
	}

	@Test
	public void prolongOnlyAfterStashedMatchAndDropsItWhenRefused() throws Exception {
		game.bind();
		// Prolonging is not offered before any match, nor while the match just started is still
		// bound.
		assertFalse(game.adapter.canProlongGame());
		String matchId = game.findAndPlay();
		assertFalse(game.adapter.canProlongGame());

		// Rebinding after a match, as a restart would, offers prolonging that match.
		game.bind();
		assertTrue(game.adapter.canProlongGame());
		game.adapter.prolongGame();
		Intent intent = game.nextWebUi();
		assertEquals(matchId, intent.getStringExtra("MatchId"));
		final WebUi ui = open(intent);
		// WebUi finishes by itself after sending the signed PUT; nothing is tapped.
		waitFor(() -> ui.isFinishing());
		assertTrue(waitForRequest("PUT", "/mobile/matches/" + matchId + "/prolong").headers.get("Authorization").startsWith("APIAuth game1:"));
		game.returnResult(intent, ui);
		// Prolonging restarts the same match, so its start message appears a second time.
		waitFor(() -> Collections.frequency(unity(), "Game.onGameStarted(" + matchId + ")") == 2);

		game.bind();
		game.adapter.prolongGame();
		intent = game.nextWebUi();
		// With the server down, the cannot-prolong-match link ends in onError(8), and the stashed
		// match is dropped so prolonging is no longer offered.
		game.server.stop();
		WebUi refused = open(intent);
		tap(refused, "prilanex://cannot-prolong-match");
		game.returnResult(intent, refused);
		waitForUnity("Game.onError(8)");
		assertFalse(game.adapter.canProlongGame());
	}

	@Test
	public void forfeitAbandonAndForceAbandonPostToTheMatch() throws Exception {
		game.bind();
		// Each pair is the adapter call and the Action that the WebUi opened after it must carry.
		String[][] ends = {{"forfeit", "2"}, {"abandon", "15"}, {"forceAbandon", "17"}};
		for (String[] end : ends) {
			String matchId = game.findAndPlay();
			if (end[0].equals("forfeit")) game.adapter.forfeitGame();
			if (end[0].equals("abandon")) game.adapter.abandonGame();
			if (end[0].equals("forceAbandon")) game.adapter.forceAbandonGame();
			waitForUnity("Game.onGameFinished(" + matchId + ")");
			Intent intent = game.nextWebUi();
			assertEquals(Integer.parseInt(end[1]), intent.getIntExtra("Action", 0));
			open(intent);
			GameServer.Request post = waitForRequest("POST", "/mobile/matches/" + matchId + "/result");
			// The score field carries the end's name, not a number, followed by the match secret
			// from WebUi's extras.
			assertEquals("match_score[score]=" + end[0] + "&match_score[secret]=" + intent.getStringExtra("Secret"), post.body);
		}
		// Clears earlier messages so the next assertion sees only what this forfeit produces.
		ShadowLog.clear();
		game.adapter.forfeitGame();
		// With no match in progress, forfeiting only reports onError(6).
		assertEquals(Collections.singletonList("Game.onError(6)"), unity());
	}

	@Test
	public void reportScoreThroughWebUiOrInBackground() throws Exception {
		game.bind();
		String first = game.findAndPlay();
		// In foreground mode the score goes through a WebUi, and WebUi posts it once opened.
		game.adapter.reportGameFinish(1234);
		waitForUnity("Game.onGameFinished(" + first + ")");
		open(game.nextWebUi());
		assertTrue(waitForRequest("POST", "/mobile/matches/" + first + "/result").body.startsWith("match_score[score]=1234&"));

		String second = game.findAndPlay();
		// In background mode the client posts the score itself and reports the result to Unity.
		game.adapter.setBackgroundMode(true);
		game.adapter.reportGameFinish(777);
		waitForUnity("Game.onGameResult(" + second + " 1)");
		// onGameFinished must come immediately before the final onGameResult message.
		assertEquals(unity().indexOf("Game.onGameFinished(" + second + ")"), unity().size() - 2);
		// These fields come from the loopback server's answer to the background post.
		assertEquals("1.00", game.adapter.getGameResultsGameInfo().entryFee);
		assertEquals(Prilanex.GAME_RESULT_WIN, game.adapter.getGameResultsGameInfo().result);
		assertEquals("777", game.adapter.getGameResultsPlayerScore(0).score);
		assertTrue(game.adapter.getGameResultsPlayerScore(0).me);
		assertTrue(waitForRequest("POST", "/mobile/matches/" + second + "/result").headers.get("Authorization").startsWith("APIAuth game1:"));
	}

	@Test
	public void backgroundReportWithNoAnswerStillEndsItsMatch() throws Exception {
		game.bind();
		String matchId = game.findAndPlay();
		game.adapter.setBackgroundMode(true);
		// Stopping the server means the background post gets no answer.
		game.server.stop();
		game.adapter.reportGameFinish(4321);
		waitForUnity("Game.onGameFinished(" + matchId + ")");
		// The match still ended, so a later forfeit finds nothing and reports onError(6).
		game.adapter.forfeitGame();
		assertEquals("Game.onError(6)", unity().get(unity().size() - 1));
	}

	@Test
	public void playAgainAfterSilentResults() throws Exception {
		game.bind();
		// With no earlier results, playAgain only cancels.
		game.adapter.playAgain(true);
		assertEquals(Collections.singletonList("Game.onCanceled(0)"), unity());

		game.findAndPlay();
		game.adapter.setBackgroundMode(true);
		game.adapter.reportGameFinish(5);
		waitFor(() -> game.adapter.getGameResultsGameInfo() != null);
		// With true, playAgain starts a new match straight away; with false, it first asks for
		// confirmation.
		game.adapter.playAgain(true);
		waitFor(() -> unity().get(unity().size() - 1).startsWith("Game.onGameStarted("));
		String again = unity().get(unity().size() - 1);

		game.adapter.reportGameFinish(6);
		waitFor(() -> unity().get(unity().size() - 1).startsWith("Game.onGameResult("));
		game.adapter.playAgain(false);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Confirm you want to play again with same entry fee", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming starts a match different from the one before.
		waitFor(() -> unity().get(unity().size() - 1).startsWith("Game.onGameStarted(") && !unity().get(unity().size() - 1).equals(again));
	}

	@Test
	public void depositLeaderboardAndUserInfoOpenTheirRoutes() throws Exception {
		game.bind();
		game.adapter.deposit();
		// Deposit opens the deposit_path route exactly, with no query added.
		assertEquals(game.server.host() + "/mobile/deposit", url(game.nextWebUi()));
		game.adapter.viewLeaderboard();
		Intent intent = game.nextWebUi();
		assertEquals(11, intent.getIntExtra("Action", 0));
		assertTrue(url(intent).contains("/leaderboard"));

		game.adapter.setUserInfo("Ann", "Lee", "ann", "ann@example.com", "1990-01-02", "555");
		game.adapter.findGame();
		// Stored user info is added to the home page query; the phone also goes in as
		// device[phone_number].
		assertTrue(url(game.nextWebUi()).contains("&first_name=Ann&last_name=Lee&username=ann&date_of_birth=1990-01-02"
				+ "&mobile_phone=555&email=ann@example.com&device[phone_number]=555&"));

		game.adapter.sendLog();
		// sendLog only logs a refusal under the client's tag.
		assertEquals("Disabled for security reasons", ShadowLog.getLogsForTag("PrilaNexClient").get(ShadowLog.getLogsForTag("PrilaNexClient").size() - 1).msg);
	}

	@Test
	public void deepLinkFindsAGame() throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("prilanex://find-game"))
				.setClass(game.app, CpUnityPlayerNativeActivity.class).putExtra("com.android.browser.application_id", "browser");
		game.bind(view);
		assertEquals(1, game.nextWebUi().getIntExtra("Action", 0));
	}

	@Test
	public void playForFunWithoutExtensionIsAnError() throws Exception {
		game.bind();
		findGameEndingWith("prilanex://play-for-fun");
		// The default FunGameExtension's client is disabled, so play-for-fun reports onError(9).
		waitForUnity("Game.onError(9)");
	}

	@Test
	public void noCashGameHandsFindGameToInstalledCashExtension() throws Exception {
		// Registers an installed activity that answers the cash extension's MAIN action in the
		// default category.
		ComponentName extension = new ComponentName("com.veltaren.plugin.cashextension", "com.veltaren.plugin.cashextension.Main");
		shadowOf(game.app.getPackageManager()).addActivityIfNotPresent(extension);
		IntentFilter filter = new IntentFilter("com.veltaren.plugin.cashextension.MAIN");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(game.app.getPackageManager()).addIntentFilterForActivity(extension, filter);

		game.meta("co.prilanex.NO_CASH", true).bind();
		game.adapter.findGame();
		// A no-cash game hands findGame to that activity with launch mode 2 and finishes itself,
		// starting no WebUi.
		Intent handOver = shadowOf(game.player).getNextStartedActivity();
		assertEquals("com.veltaren.plugin.cashextension.MAIN", handOver.getAction());
		assertEquals(2, handOver.getIntExtra("PrilaNexLaunchMode", 0));
		assertTrue(game.player.isFinishing());
		assertNull(shadowOf(game.player).getNextStartedActivity());
	}
}
