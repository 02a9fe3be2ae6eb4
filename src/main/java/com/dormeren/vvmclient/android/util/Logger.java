/*
 * Static pass-throughs to android.util.Log at five levels, plus a tag helper returning a class's
 * simple name, which is empty for anonymous classes.
 */
package com.dormeren.vvmclient.android.util;

import android.util.Log;

public class Logger {

	public static String getTagForClass(Class<?> cls) {
		return cls.getSimpleName();
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
