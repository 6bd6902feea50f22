// Stand-in for ijkplayer's native media player (a device library, not rebuilt).
package tv.danmaku.ijk.media.player;

import android.util.Log;

public class IjkMediaPlayer {

	/**
	 * Loads no native libraries, unlike ijkplayer.
	 */
	public static void loadLibrariesOnce(Object libLoader) {
		Log.i("IjkMediaPlayer", "loadLibrariesOnce");
	}

	public static void native_profileBegin(String libName) {
		Log.i("IjkMediaPlayer", "profileBegin " + libName);
	}

	public static void native_profileEnd() {
		Log.i("IjkMediaPlayer", "profileEnd");
	}
}
