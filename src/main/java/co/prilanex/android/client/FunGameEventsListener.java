/*
 * Callbacks for when a for-fun match starts and finishes, by match id.
 */
package co.prilanex.android.client;

public interface FunGameEventsListener {
	void onFunGameStarted(String matchId);
	void onFunGameFinished(String matchId);
}
