// Stand-in for the camera + encoder + RTMP publisher library (a device, not rebuilt): it keeps
// the camera, torch, beauty and sizes, and reports publishing through the EventHandler.
package com.bratetix.live.core;

import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.bratetix.rtmp.RtmpPublisher;

public class Publisher {
	private static final String TAG = "Publisher";

	private RtmpPublisher.EventHandler mHandler;
	private int mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
	private boolean mTorch;
	private boolean mBeauty = true;
	private boolean mCameraRunning;
	private boolean mPaused;
	private String mUrl;
	private int mPreviewWidth = 1280;
	private int mPreviewHeight = 720;
	private int mOutputWidth;
	private int mOutputHeight;

	/**
	 * This stub ignores the view, so nothing is ever drawn to it.
	 */
	public void setGLSurfaceView(GLSurfaceView view) {
	}

	public void setPublishEventHandler(RtmpPublisher.EventHandler handler) {
		mHandler = handler;
	}

	public void setPreviewResolution(int width, int height) {
		mPreviewWidth = width;
		mPreviewHeight = height;
	}

	public void setOutputResolution(int width, int height) {
		mOutputWidth = width;
		mOutputHeight = height;
	}

	public void setVideoHDMode() {
	}

	public int getPreviewWidth() {
		return mPreviewWidth;
	}

	public int getPreviewHeight() {
		return mPreviewHeight;
	}

	public int getNumberOfCameras() {
		return Camera.getNumberOfCameras();
	}

	public int getCamraId() {
		return mCameraId;
	}

	public void switchCameraFace(int id) {
		mCameraId = id;
		mTorch = false;
		Log.i(TAG, "camera " + id);
	}

	public boolean isFaceCamera() {
		if (mCameraId >= Camera.getNumberOfCameras()) {
			return false;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	public void turnLightOn() {
		mTorch = true;
	}

	public void turnLightOff() {
		mTorch = false;
	}

	public boolean isTorchOn() {
		return mTorch;
	}

	public void changeBeauty(boolean on) {
		mBeauty = on;
	}

	public boolean isBeautyOn() {
		return mBeauty;
	}

	public void startCamera() {
		mCameraRunning = true;
	}

	public void stopCamera() {
		mCameraRunning = false;
		stopPublish();
	}

	public boolean isCameraRunning() {
		return mCameraRunning;
	}

	public void pauseLive() {
		mPaused = true;
	}

	public void resumeLive() {
		mPaused = false;
	}

	public boolean isPaused() {
		return mPaused;
	}

	/**
	 * This stub opens no RTMP connection. The handler hears connecting and then connected at once,
	 * on the caller's thread. A repeat of the current URL does nothing.
	 */
	public synchronized void startPublish(String url) {
		if (url.equals(mUrl)) {
			return;
		}
		mUrl = url;
		Log.i(TAG, "publish " + url + " " + mOutputWidth + "x" + mOutputHeight);
		if (mHandler != null) {
			mHandler.onRtmpConnecting("正在连接 " + url);
			mHandler.onRtmpConnected("已连接 " + url);
		}
	}

	public synchronized void stopPublish() {
		if (mUrl != null && mHandler != null) {
			mHandler.onRtmpStopped("已停止 " + mUrl);
		}
		mUrl = null;
	}

	public String getPublishUrl() {
		return mUrl;
	}
}
