package co.prilanex.android.client;

import static co.prilanex.android.client.ClientHarness.open;
import static co.prilanex.android.client.ClientHarness.tap;
import static co.prilanex.android.client.ClientHarness.waitFor;
import static co.prilanex.android.client.ClientHarness.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.prilanex.server.GameServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebUiScreenTest {
	private ClientHarness game;
	/**
	 * Kept so that closeOnTheBarCancels can return the screen's result for this same intent.
	 */
	private Intent intent;
	private WebUi ui;

	@Before
	public void setUp() throws Exception {
		game = new ClientHarness();
		game.bind();
		game.adapter.findGame();
		intent = game.nextWebUi();
		ui = open(intent);
	}

	@After
	public void tearDown() {
		game.stop();
	}

	/**
	 * Collects root and its descendants depth-first in child order, keeping those that are
	 * instances of type. get(0) is therefore the first match in tree order.
	 */
	private static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
		}
		return found;
	}

	/**
	 * Returns the first TextView whose text equals text exactly, or null when none does. Callers
	 * climb getParent() from it to reach the clickable row.
	 */
	private View withText(View root, String text) {
		for (TextView view : views(root, TextView.class)) {
			if (view.getText().toString().equals(text)) return view;
		}
		return null;
	}

	/** The renderer's part: the page's script hands its HTML to the skin. */
	private void render(String html) {
		((Skin) shadowOf(webView(ui)).getJavascriptInterface("HTMLOUT")).parseHtml(html);
		// The skin's work is posted to the main looper, so the looper is idled before any views
		// are checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private GameServer.Request upload() throws Exception {
		// Uploads run off the test thread, so this polls until the last recorded request is to
		// /mobile/documents. Only the last request is looked at.
		waitFor(() -> !game.server.requests.isEmpty() && game.server.requests.get(game.server.requests.size() - 1).uri.equals("/mobile/documents"));
		return game.server.requests.get(game.server.requests.size() - 1);
	}

	@Test
	public void pageMetaFillsBarAndMenuWhoseLinksLoad() throws Exception {
		// ClientHarness.load supplies the page HTML whose meta tags fill the bar's balance and the
		// side menu.
		render(ClientHarness.load(ui));
		ActionBar bar = views(ui.getWindow().getDecorView(), ActionBar.class).get(0);
		assertNotNull(withText(bar, "$12.50"));
		Menu menu = views(ui.getWindow().getDecorView(), Menu.class).get(0);
		assertNotNull(withText(menu, "Player"));

		// The label sits two levels below the clickable menu row.
		View item = (View) withText(menu, "Deposit").getParent().getParent();
		item.performClick();
		assertEquals(game.server.host() + "/mobile/deposit", shadowOf(webView(ui)).getLastLoadedUrl());

		// A second page replaces the bar's content. The old balance text disappears, and the new
		// one takes the ARGB colour from the meta.
		render("<meta content=\"%7B%22backButton%22%3A%22%2Fmobile%2Fcampaigns%22%2C%22balance%22%3A999%2C%22balanceColor%22%3A%22CC00FF00%22%7D\" name=\"Prilanex-Top-Bar-Content\">"
				+ "<meta content=\"%7B%7D\" name=\"Prilanex-Side-Menu-Content\">");
		assertTrue(withText(bar, "$12.50") == null);
		assertEquals(0xCC00FF00, ((TextView) withText(bar, "$9.99")).getCurrentTextColor());
		// A colour that is not hex keeps the one before, and the rest of the page's skin applies.
		render("<meta content=\"%7B%22backButton%22%3A%22%2Fmobile%2Fcampaigns%22%2C%22balance%22%3A500%2C%22balanceColor%22%3A%22nothex%22%7D\" name=\"Prilanex-Top-Bar-Content\">"
				+ "<meta content=\"%7B%7D\" name=\"Prilanex-Side-Menu-Content\">");
		assertEquals(0xCC00FF00, ((TextView) withText(bar, "$5.00")).getCurrentTextColor());
		// goBack loads the backButton path from the last page's bar meta, resolved against the
		// server host.
		bar.goBack();
		assertEquals(game.server.host() + "/mobile/campaigns", shadowOf(webView(ui)).getLastLoadedUrl());
	}

	@Test
	@Config(qualifiers = "land-xhdpi")
	public void landscapeMenuIsAsWideAsTheScreen() {
		// On landscape xhdpi the menu may be at most one pixel narrower than the screen, which
		// allows for rounding, and never wider.
		int width = views(ui.getWindow().getDecorView(), Menu.class).get(0).getLayoutParams().width;
		int screen = ui.getResources().getDisplayMetrics().widthPixels;
		assertTrue(width + " of " + screen, width <= screen && width > screen - 2);
	}

	@Test
	public void backGoesThroughHistoryBeforeClosing() throws Exception {
		// WebView history comes first. With history, back moves one page and the screen stays
		// open. Without history, the screen finishes with result code 0.
		shadowOf(webView(ui)).setCanGoBack(true);
		ui.onBackPressed();
		assertEquals(1, shadowOf(webView(ui)).getGoBackInvocations());
		assertFalse(ui.isFinishing());

		shadowOf(webView(ui)).setCanGoBack(false);
		ui.onBackPressed();
		assertTrue(ui.isFinishing());
		assertEquals(0, shadowOf(ui).getResultCode());
	}

	@Test
	public void closeOnTheBarCancels() throws Exception {
		// Child 2 of the bar is its close control. Returning the result to the game must make
		// Unity receive Game.onCanceled(0).
		views(ui.getWindow().getDecorView(), ActionBar.class).get(0).getChildAt(2).performClick();
		assertTrue(ui.isFinishing());
		game.returnResult(intent, ui);
		ClientHarness.waitForUnity("Game.onCanceled(0)");
	}

	@Test
	public void shareAndInviteMarkers() throws Exception {
		// The screen handles each marker link itself instead of loading it. SMS starts an sms:
		// intent with the body. Email starts a chooser whose inner intent takes the title as its
		// subject. WhatsApp without the app installed only shows a toast.
		tap(ui, "prilanex://share-to-sms?message=Beat%20me");
		Intent sms = shadowOf(ui).getNextStartedActivity();
		assertEquals(Uri.parse("sms:"), sms.getData());
		assertEquals("Beat me", sms.getStringExtra("sms_body"));

		tap(ui, "prilanex://invite-with-email?message=Join&title=Invite");
		Intent chooser = shadowOf(ui).getNextStartedActivity();
		assertEquals("Invite", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));

		tap(ui, "prilanex://share-to-whatsapp?message=Hi");
		assertEquals("Application is not installed", ShadowToast.getTextOfLatestToast());

		// invite-with-link copies the link to the clipboard and leaves the screen open.
		tap(ui, "prilanex://invite-with-link?message=Join&link=https://example.com/i/42");
		ClipboardManager clipboard = (ClipboardManager) ui.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("https://example.com/i/42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertFalse(ui.isFinishing());
	}

	/** The device's media provider, as far as a camera intent needs it: a scanned file keeps its uri. */
	public static class MediaProvider extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * call turns the given path into a file uri under EXTRA_STREAM. Every other method returns
		 * null or 0.
		 */
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void cameraPhotoIsUploadedAsMultipart() throws Exception {
		// Registering under MediaStore.AUTHORITY routes the screen's media store calls here. The
		// camera feature must be declared as well, or the no-camera box appears instead.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		shadowOf(ui.getPackageManager()).setSystemFeature("android.hardware.camera", true);
		tap(ui, "prilanex://open-camera?type=passport");
		Intent capture = shadowOf(ui).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The capture intent asks for camera facing 0 and names its output file through
		// EXTRA_OUTPUT.
		assertEquals(0, capture.getIntExtra("android.intent.extras.CAMERA_FACING", -1));

		// The camera's part: it writes the photo where it was asked to.
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		FileOutputStream photo = new FileOutputStream(new File(output.getPath()));
		// Writes a 4x4 PNG to the file the camera was asked to fill.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
		photo.close();
		shadowOf(ui).receiveResult(capture, Activity.RESULT_OK, null);

		GameServer.Request post = upload();
		assertTrue(post.headers.get("Content-type").startsWith("multipart/form-data; boundary="));
		// The type goes up as a form field, and the photo goes up as a file part named after the
		// type.
		assertTrue(post.body.contains("name=\"type\"\r\n\r\npassport"));
		assertTrue(post.body.contains("filename=\"passport.jpeg\"\r\nContent-Type: image/jpeg"));
	}

	@Test
	public void withoutCameraTheBoxAndAnEmptyDocument() throws Exception {
		// Without the camera feature the screen shows the no-camera box. The negative button still
		// uploads, and the part's content is empty, as the blank line directly before the boundary
		// shows.
		tap(ui, "prilanex://open-camera?type=photo");
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Ui.ERROR_MESSAGE_NO_CAMERA_FOR_KYC, shadowOf(box).getMessage().toString());
		box.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		String body = upload().body;
		assertTrue(body.contains("filename=\"photo.jpeg\"\r\nContent-Type: image/jpeg\r\nContent-Transfer-Encoding: binary\r\n\r\n\r\n--"));
	}

	@Test
	public void extensionDownloadInstallAndHandOver() throws Exception {
		// An apk link on the server is handed to DownloadManager rather than loaded in the
		// WebView.
		tap(ui, game.server.host() + "/downloads/CashExtension.apk");
		DownloadManager downloads = (DownloadManager) ui.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager shadowDownloads = shadowOf(downloads);
		assertEquals(1, shadowDownloads.getRequestCount());
		long id = -1;
		DownloadManager.Request request = null;
		while (request == null && id < 100) request = shadowDownloads.getRequest(++id);
		assertEquals(Uri.parse(game.server.host() + "/downloads/CashExtension.apk"), shadowOf(request).getUri());

		// Marking the download successful and broadcasting its completion makes the screen start
		// the package installer for a result.
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		ui.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(ui).getNextStartedActivityForResult().intent;
		assertEquals("application/vnd.android.package-archive", install.getType());

		// The extension's activity gets an intent filter for its MAIN action. Once the install
		// returns OK, the screen can then resolve it and finish with RESULT_OPEN_CASH_GAME.
		ComponentName extension = new ComponentName("com.veltaren.plugin.cashextension", "com.veltaren.plugin.cashextension.Main");
		shadowOf(ui.getPackageManager()).addActivityIfNotPresent(extension);
		IntentFilter filter = new IntentFilter("com.veltaren.plugin.cashextension.MAIN");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(ui.getPackageManager()).addIntentFilterForActivity(extension, filter);
		shadowOf(ui).receiveResult(install, Activity.RESULT_OK, null);
		assertTrue(ui.isFinishing());
		assertEquals(WebUi.RESULT_OPEN_CASH_GAME, shadowOf(ui).getResultCode());
	}
}
