package co.prilanex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import co.prilanex.android.client.ClientHarness;
import co.prilanex.android.client.Prilanex;
import co.prilanex.android.client.WebUi;
import co.prilanex.android.unityadapter.CpUnityPlayerProxyActivity;
import co.prilanex.android.unityadapter.UnityAdapter;

import com.veltaren.plugin.NotificationClass;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the game's Android side the way Unity does, on Robolectric: the game server's stand-in on
 * loopback, the launcher, and the calls the game's script makes. Run it with
 * "mvn -q -Pexample test".
 */
@RunWith(RobolectricTestRunner.class)
public class GameLoopExample {
	/**
	 * Index of the first Unity message not yet printed; the list only grows during this test, so
	 * each message prints once.
	 */
	private int seen = 0;

	private void printUnityMessages() {
		List<String> messages = ClientHarness.unity();
		for (; seen < messages.size(); seen++) System.out.println("  Unity receives " + messages.get(seen));
	}

	@Test
	public void gameLoop() throws Exception {
		// The device's part: the game's manifest meta-data, a signed package and the server.
		ClientHarness device = new ClientHarness();
		// ClientHarness echoes logs to System.out; dropping the stream leaves only this example's
		// own lines in the output.
		ShadowLog.stream = null;
		System.out.println("Game server stand-in at " + device.server.host());

		// The launcher starts the proxy, which starts the player activity.
		Activity proxy = Robolectric.buildActivity(CpUnityPlayerProxyActivity.class).setup().get();
		Intent playerIntent = shadowOf(proxy).getNextStartedActivity();
		System.out.println("Launcher -> " + playerIntent.getComponent().getShortClassName());
		device.bind(playerIntent);
		UnityAdapter prilanex = device.adapter;

		// The game's script: find a game; the player taps Play on the page WebUi shows.
		prilanex.findGame();
		Intent webUi = device.nextWebUi();
		WebUi screen = ClientHarness.open(webUi);
		String play = ClientHarness.playLink(ClientHarness.load(screen));
		System.out.println("findGame: WebUi shows the home page; the player taps " + play);
		ClientHarness.tap(screen, play);
		device.returnResult(webUi, screen);
		// findGame's result reaches Unity asynchronously; reading before the first message arrives
		// would print nothing.
		ClientHarness.waitFor(() -> ClientHarness.unity().size() == 1);
		printUnityMessages();

		// The match is played; the score goes to the server in the background.
		prilanex.setBackgroundMode(true);
		prilanex.reportGameFinish(4200);
		System.out.println("reportGameFinish(4200) in background mode");
		// In background mode the results come from the server off the UI thread, so they are null
		// until that answer is handled.
		ClientHarness.waitFor(() -> prilanex.getGameResultsGameInfo() != null);
		printUnityMessages();
		Prilanex.GameInfo info = prilanex.getGameResultsGameInfo();
		Prilanex.PlayerScore score = prilanex.getGameResultsPlayerScore(0);
		System.out.println("Results: result " + info.result + ", entry fee " + info.entryFee + ", winning " + info.winningAmount
				+ ", players " + info.playersCount + "; player 0: " + score.name + " (" + score.country + ") " + score.score
				+ (score.me ? ", me" : ""));

		// A daily reminder at 08:30 and 20:00 for the next week.
		NotificationClass notifications = NotificationClass.instance();
		notifications.setContext(device.player);
		long now = System.currentTimeMillis();
		// Times of day in seconds: 8*3600+30*60 = 30600 for 08:30 and 20*3600 = 72000 for 20:00.
		// The window ends 7*24*3600*1000 = 604800000 ms after now.
		notifications.ShowNotification(device.player.getClass().getName(), "app_icon", device.app.getPackageName(),
				"Daily bonus", "Your bonus is waiting", new int[] {8 * 3600 + 30 * 60, 20 * 3600}, now, now + 7L * 24 * 3600 * 1000);
		System.out.println("Stored schedule: " + device.app.getSharedPreferences("MyPrefs", 0).getAll());
		device.stop();
	}
}
