/*
 * Callback contract for game events: error codes, game creation and joining, start and finish,
 * results with player scores, and cancellation.
 */
package co.prilanex.android.client;

import java.util.ArrayList;

public interface EventsListener {
	void onError(int errorCode);
	void onGameFinished(String userData);
	void onGameStarted(String userData);
	void onGameCreated(String userData, String gameID, int position);
	void onGameJoined(String userData, String gameID);
	void onGameResult(String userData, Prilanex.GameInfo gameInfo, ArrayList<Prilanex.PlayerScore> playerScores);
	void onCanceled();
}
