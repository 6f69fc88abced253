/*
 * Callback for a link the player picks from a menu.
 */
package co.prilanex.android.client;

public interface MenuEventsListener {
	void followLink(String link);
}
