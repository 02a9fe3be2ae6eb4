package com.dormeren.vvmclient.android.media;

import android.net.Uri;

/** The audio a MediaBar plays. */
public class MediaFile {
	private final Uri mUri;

	public MediaFile(Uri uri) {
		mUri = uri;
	}

	public Uri getUri() {
		return mUri;
	}
}
