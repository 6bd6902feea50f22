// Stand-in for the apollox image loader's disk cache (not available).
package im.apollox.imageloader;

import java.io.File;

public class DiscCache {
	static File sDir;

	static File file(String url) {
		return sDir == null ? null : new File(sDir, Integer.toHexString(url.hashCode()));
	}

	public static void clear() {
		File[] files = sDir == null ? null : sDir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
	}
}
