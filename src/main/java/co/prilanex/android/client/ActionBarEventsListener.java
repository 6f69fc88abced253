/*
 * Callbacks the action bar raises: close, toggle the menu, or follow a link.
 */
package co.prilanex.android.client;

public interface ActionBarEventsListener {
	void close();
	void toggleMenu();
	void followLink(String link);
}
