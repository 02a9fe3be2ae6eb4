package com.dormeren.vvmclient.android.util;

import android.net.Uri;
import android.provider.ContactsContract;

public class CommonUtil {

	/** The contacts' content URI; a contact id appended to it names one contact. */
	public static Uri getAPIContactUri() {
		return ContactsContract.Contacts.CONTENT_URI;
	}
}
