package co.prilanex.android.client;

/**
 * Plays a match for fun, outside the cash service.
 */
public interface FunGameClient {
	/**
	 * When this is false, playing for fun ends in the not-configured error.
	 */
	boolean enabled();
	void start();
	void forfeit();
	void abandon();
	void forceAbandon();
	void finish(int score);
}
