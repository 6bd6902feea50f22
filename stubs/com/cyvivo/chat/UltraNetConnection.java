// Stand-in for the UltraNet RTMP client library (not available). It talks to the chat server of
// stubs/ (stubserver.StubServer) with one JSON array a line: [method, args...] both ways. What
// the server sends is handed to the handler's public method of that name and argument count,
// from the connection's own reader thread.
package com.cyvivo.chat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;

public class UltraNetConnection {
	private static final int DEFAULT_PORT = 1935;

	private Object mHandler;
	private Socket mSocket;
	private Writer mOut;

	public void client(Object handler) {
		mHandler = handler;
	}

	public boolean connect(String url, Object... args) {
		URI uri = URI.create(url);
		String path = uri.getPath();
		JSONArray hello = new JSONArray().put("connect").put(path.substring(path.lastIndexOf('/') + 1));
		for (Object arg : args) {
			hello.put(arg);
		}
		try {
			final Socket socket = new Socket(uri.getHost(), uri.getPort() < 0 ? DEFAULT_PORT : uri.getPort());
			synchronized (this) {
				mSocket = socket;
				mOut = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			}
			send(hello);
			Thread reader = new Thread("UltraNetConnection") {
				@Override
				public void run() {
					read(socket);
				}
			};
			reader.setDaemon(true);
			reader.start();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * This stub ignores the callback argument; replies come back only as server calls dispatched
	 * to the handler.
	 */
	public void call(String method, Object callback, Object... args) {
		JSONArray msg = new JSONArray().put(method);
		for (Object arg : args) {
			msg.put(arg);
		}
		send(msg);
	}

	private synchronized void send(JSONArray msg) {
		if (mOut == null) {
			return;
		}
		try {
			mOut.write(msg.toString() + "\n");
			mOut.flush();
		} catch (IOException e) {
			mOut = null;
		}
	}

	public synchronized void close() {
		mOut = null;
		try {
			if (mSocket != null) {
				mSocket.close();
			}
		} catch (IOException e) {
		}
	}

	private void read(Socket socket) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				JSONArray msg = new JSONArray(line);
				Object[] args = new Object[msg.length() - 1];
				for (int i = 0; i < args.length; i++) {
					// Each argument reaches the handler as a String or null, so only handler
					// methods taking String or Object parameters can receive them.
					args[i] = msg.isNull(i + 1) ? null : msg.get(i + 1).toString();
				}
				dispatch(msg.getString(0), args);
			}
		} catch (IOException | JSONException e) {
			// closed
		}
	}

	private void dispatch(String name, Object[] args) {
		for (Method m : mHandler.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				try {
					m.setAccessible(true);
					m.invoke(mHandler, args);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.getCause().printStackTrace();
				}
				return;
			}
		}
	}
}
