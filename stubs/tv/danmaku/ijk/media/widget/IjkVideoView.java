// Stand-in for ijkplayer's video view (a player, not rebuilt): it keeps and logs its URI and state.
package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Only stores the URI and flags and logs; unlike ijkplayer's view, nothing is decoded, shown or
 * played.
 */
public class IjkVideoView extends FrameLayout {
	private Uri mUri;
	private boolean mPlaying;
	private boolean mMuted;

	public IjkVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVideoURI(Uri uri) {
		mUri = uri;
		Log.i("IjkVideoView", "uri " + uri);
	}

	public Uri getVideoURI() {
		return mUri;
	}

	public void start() {
		mPlaying = mUri != null;
		Log.i("IjkVideoView", "start " + mUri);
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	public void mute() {
		mMuted = true;
	}

	public void unmute() {
		mMuted = false;
	}

	public boolean isMuted() {
		return mMuted;
	}

	public void stopPlayback() {
		mPlaying = false;
		Log.i("IjkVideoView", "stop " + mUri);
	}

	public void release(boolean clearTargetState) {
		mPlaying = false;
	}

	public void stopBackgroundPlay() {
	}
}
