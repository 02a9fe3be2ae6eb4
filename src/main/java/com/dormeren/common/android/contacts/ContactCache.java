/*
 * Resolves phone numbers to ContactWrapper objects through the contacts provider and keeps the
 * results per number in one process-wide instance. getContact answers from the map and queries the
 * provider only on a miss, while refreshContact always queries again and overwrites the entry.
 * Both go through lookup, which falls back to an unmatched wrapper holding just the number;
 * lookupMail adds the matched contact's first email address.
 */
package com.dormeren.common.android.contacts;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.android.util.PermissionUtil;
import com.dormeren.vvmclient.android.util.StringUtil;

import java.io.InputStream;
import java.util.HashMap;

/** Contacts looked up by phone number, kept until refreshed. */
public class ContactCache {
	private static final String TAG = Logger.getTagForClass(ContactCache.class);
	private static ContactCache sInstance;

	/**
	 * Keys are the numbers exactly as passed in, so two spellings of one number get separate
	 * entries. Unmatched results are cached too, so they stay unmatched until refreshContact is
	 * called.
	 */
	private final HashMap<String, ContactWrapper> mContacts = new HashMap<String, ContactWrapper>();

	public static synchronized ContactCache getInstance() {
		if (sInstance == null) sInstance = new ContactCache();
		return sInstance;
	}

	public synchronized void refreshContact(String number) {
		mContacts.put(number, lookup(number));
	}

	public synchronized ContactWrapper getContact(String number) {
		ContactWrapper contact = mContacts.get(number);
		if (contact == null) {
			contact = lookup(number);
			mContacts.put(number, contact);
		}
		return contact;
	}

	private ContactWrapper lookup(String number) {
		Context context = Application.getContext();
		if (StringUtil.isEmpty(number) || !PermissionUtil.checkPermissions(context, Manifest.permission.READ_CONTACTS)) {
			return new ContactWrapper(number);
		}
		ContentResolver cr = context.getContentResolver();
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor c = cr.query(uri, new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME,
				ContactsContract.PhoneLookup.TYPE, ContactsContract.PhoneLookup.LABEL, ContactsContract.PhoneLookup.NUMBER},
				null, null, null);
		if (c == null) {
			return new ContactWrapper(number);
		}
		try {
			// When several contacts share the number, only the first row is used.
			if (!c.moveToFirst()) {
				return new ContactWrapper(number);
			}
			// Column indexes follow the projection order: 0 id, 1 display name, 2 type, 3 label, 4
			// number.
			long id = c.getLong(0);
			String label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), c.getInt(2),
					c.getString(3)).toString();
			Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Contact|Matched contact " + id);
			// A contact without a photo has no stream, and keeps no image
			InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(cr,
					ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
			return new ContactWrapper(id, c.getString(1), label, photo == null ? null : BitmapFactory.decodeStream(photo),
					c.getString(4), lookupMail(cr, id));
		} finally {
			// The cursor is closed on every return inside the try, including the unmatched one.
			c.close();
		}
	}

	/**
	 * Gives the first address row for the contact id, or null when there is none or the query
	 * returns no cursor.
	 */
	private String lookupMail(ContentResolver cr, long contactId) {
		Cursor c = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS},
				ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{Long.toString(contactId)}, null);
		if (c == null) return null;
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
