package co.prilanex.android.client;

import android.content.Context;

/**
 * Makes the client for play-for-fun. This default one is used when the caller hands in none, and
 * its client is not enabled, so playing for fun reports ERROR_FUN_GAME_NOT_CONFIGURED.
 */
public class FunGameExtension implements Extension {

	/**
	 * The context, listener and verbose flag are ignored; each call returns a new client whose
	 * calls do nothing.
	 */
	public FunGameClient makeClient(Context context, FunGameEventsListener eventsListener, boolean verbose) {
		return new FunGameClient() {
			public boolean enabled() { return false; }
			public void start() {}
			public void forfeit() {}
			public void abandon() {}
			public void forceAbandon() {}
			public void finish(int score) {}
		};
	}
}
