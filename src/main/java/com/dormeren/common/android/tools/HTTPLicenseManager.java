package com.dormeren.common.android.tools;

import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.preferences.VVMPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the subscriber id to the licence server (POST, text body) on its own thread. The licence
 * is granted only when the server answers HTTP 200, and then recorded: the number needs no more
 * registration. Any failure counts as refused and leaves it needed.
 */
public class HTTPLicenseManager extends Thread {
	private static final String TAG = Logger.getTagForClass(HTTPLicenseManager.class);

	public interface Listener {
		void onLicenseAnswer(boolean granted);
	}

	private final Listener mListener;
	private final String mSubscriberId;
	private final String mUrl;

	public HTTPLicenseManager(Listener listener, String subscriberId, String url) {
		mListener = listener;
		mSubscriberId = subscriberId;
		mUrl = url;
	}

	@Override
	public void run() {
		boolean granted = false;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write((mSubscriberId == null ? "" : mSubscriberId).getBytes("UTF-8"));
			out.close();
			granted = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			Logger.w(TAG, "VVMC2.1|Licence request failed: " + e);
		} finally {
			if (conn != null) conn.disconnect();
		}
		// run() is the bottom of this thread's stack, so the log tag carries no caller line number.
		Logger.i(TAG, "VVMC2.1|Licence " + (granted ? "granted" : "refused"));
		if (granted) VVMPreferences.getInstance(VVMApplication.getContext()).put(VVMPreferences.NEED_REGISTRATION, false);
		if (mListener != null) mListener.onLicenseAnswer(granted);
	}
}
