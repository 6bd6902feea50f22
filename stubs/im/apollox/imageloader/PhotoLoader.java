// Stand-in for the apollox image loader (not available): fetches an http or file URL off the main
// thread, keeps the bytes in DiscCache, decodes them and sets them on the view.
package im.apollox.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoLoader {
	private static PhotoLoader sInstance;

	private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static synchronized PhotoLoader getIntance() {
		if (sInstance == null) {
			sInstance = new PhotoLoader();
		}
		return sInstance;
	}

	public void bind(String url, View view) {
		bind(url, view, 0);
	}

	public void bind(final String url, final View view, final int size) {
		if (DiscCache.sDir == null) {
			DiscCache.sDir = new File(view.getContext().getCacheDir(), "photos");
			DiscCache.sDir.mkdirs();
		}
		// This stub stores the URL as the view's tag, replacing any tag set elsewhere. The posted
		// runnable uses it to drop a result when the view has since been bound to another URL.
		view.setTag(url);
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				byte[] data = load(url);
				if (data == null) {
					return;
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				if (size > 0) {
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(data, 0, data.length, options);
					// Sampling example: a 1280x720 image bound with size 300 gives 1280 / 300 = 4.
					options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / size);
					options.inJustDecodeBounds = false;
				}
				final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				if (bitmap == null) {
					return;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!url.equals(view.getTag())) {
							return;
						}
						if (view instanceof ImageView) {
							((ImageView) view).setImageBitmap(bitmap);
						} else {
							view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
						}
					}
				});
			}
		});
	}

	private static byte[] load(String url) {
		File cached = DiscCache.file(url);
		try {
			if (cached != null && cached.exists()) {
				return read(new FileInputStream(cached));
			}
			byte[] data;
			if (url.startsWith("file://")) {
				data = read(new FileInputStream(url.substring(7)));
			} else {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				if (conn.getResponseCode() != 200) {
					return null;
				}
				data = read(conn.getInputStream());
			}
			if (cached != null) {
				FileOutputStream out = new FileOutputStream(cached);
				out.write(data);
				out.close();
			}
			return data;
		} catch (IOException e) {
			return null;
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
