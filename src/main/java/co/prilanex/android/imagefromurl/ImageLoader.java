/*
 * Puts an image into an ImageView, either from a web address or from an app asset. For web images,
 * a static map shared by every loader is checked first; on a miss, a new thread downloads and
 * decodes the image, caches any bitmap that decoded, and posts it to the view on the main looper.
 * Asset images are read and decoded on the caller's thread.
 */
package co.prilanex.android.imagefromurl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows an image from a web address, downloaded off the UI thread and kept in memory by address,
 * or from the asset "<name>.png" for any other source.
 */
public class ImageLoader {
	static final String TAG = "PrilaNexImageLoader";

	/**
	 * Static, so all loaders in the process share it; download threads write to it, hence the
	 * synchronized wrapper.
	 */
	private static final Map<String, Bitmap> _cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	private Context _context;
	private Handler _handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		_context = context;
	}

	public void displayImage(final String source, int placeholderResId, final ImageView view) {
		// Zero means no placeholder, so whatever the view showed stays until the new image is set.
		if (placeholderResId != 0) {
			view.setImageResource(placeholderResId);
		}
		if (source.startsWith("http://") || source.startsWith("https://")) {
			Bitmap cached = _cache.get(source);
			if (cached != null) {
				view.setImageBitmap(cached);
				return;
			}
			new Thread(new Runnable() {
				public void run() {
					try {
						InputStream in = new URL(source).openStream();
						final Bitmap bitmap = BitmapFactory.decodeStream(in);
						in.close();
						// Data that does not decode is neither cached nor shown, so the
						// placeholder stays.
						if (bitmap == null) {
							return;
						}
						_cache.put(source, bitmap);
						// Views may only be touched on the main thread, so the bitmap is posted
						// there instead of set from the download thread.
						_handler.post(new Runnable() {
							public void run() {
								view.setImageBitmap(bitmap);
							}
						});
					} catch (IOException e) {
						Log.d(TAG, "Failed to load " + source + ": " + e);
					}
				}
			}).start();
		} else {
			try {
				// Runs on the caller's thread; a missing or unreadable asset is only logged.
				InputStream in = _context.getAssets().open(source + ".png");
				view.setImageBitmap(BitmapFactory.decodeStream(in));
				in.close();
			} catch (IOException e) {
				Log.d(TAG, "No image asset " + source + ": " + e);
			}
		}
	}
}
