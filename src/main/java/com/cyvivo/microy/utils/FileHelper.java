/*
 * Scales images down to a bounded JPEG inside an "images" folder under the app's private files
 * directory. initialze must run first; until then getImageFile throws and scaleImage writes
 * nothing.
 */
package com.cyvivo.microy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileHelper {
	private static final int MAX_SIZE = 480;

	private static File sDir;

	public static void initialze(Context context) {
		sDir = new File(context.getFilesDir(), "images");
		sDir.mkdirs();
	}

	public static void scaleImage(String path, String name) {
		if (path.startsWith("file://")) {
			path = path.substring(7);
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles the sample size until both sides fit within 480 px; e.g. 2000x1500 gives 8 and
		// decodes to 250x187.
		while (options.outWidth / sample > MAX_SIZE
				|| options.outHeight / sample > MAX_SIZE) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// Null when the file can't be decoded, and then no file is written.
		if (bitmap == null) {
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(getImageFile(name));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.close();
		} catch (IOException e) {
			// The IOException from a missing initialze call also ends up here.
			e.printStackTrace();
		}
	}

	public static File getImageFile(String name) throws IOException {
		if (sDir == null) {
			throw new IOException("FileHelper is not initialized");
		}
		return new File(sDir, name);
	}
}
