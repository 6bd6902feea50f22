// Stand-in for the RTMP publisher library (not available): only its event interface is used.
package com.bratetix.rtmp;

public class RtmpPublisher {
	public interface EventHandler {
		void onRtmpConnecting(String msg);

		void onRtmpConnected(String msg);

		void onRtmpVideoStreaming(String msg);

		void onRtmpAudioStreaming(String msg);

		void onRtmpStopped(String msg);

		void onRtmpDisconnected(String msg);

		void onRtmpOutputFps(double fps);
	}
}
