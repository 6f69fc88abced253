package co.prilanex.android.client;

/**
 * Receives every score reported for a cash match.
 */
public interface LeaderboardExtension extends Extension {
	void submitScore(int score);
}
