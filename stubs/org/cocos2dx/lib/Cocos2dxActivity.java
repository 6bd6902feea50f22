// Stand-in for the cocos2d-x engine's activity (the engine is not rebuilt): it only makes the
// GL view that the room places; the animations go to the native stand-in libcocos2dcpp.
package org.cocos2dx.lib;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
	protected FrameLayout mFrameLayout;
	protected GLSurfaceView mGLSurfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unlike cocos2d-x, this stub sets no content view and never sets mFrameLayout.
		mGLSurfaceView = new GLSurfaceView(this);
	}
}
