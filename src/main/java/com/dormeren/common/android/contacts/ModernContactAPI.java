package com.dormeren.common.android.contacts;

import android.provider.ContactsContract;

public class ModernContactAPI {

	/** The contact editor's phone number extra. */
	public String getAPIContactPhoneNumberParam() {
		return ContactsContract.Intents.Insert.PHONE;
	}
}
