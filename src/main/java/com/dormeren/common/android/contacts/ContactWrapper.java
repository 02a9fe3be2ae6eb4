package com.dormeren.common.android.contacts;

import android.graphics.Bitmap;

/** A contact matched by phone number, or an unmatched one that shows the number itself. */
public class ContactWrapper {
	private final long mId;
	private final String mDisplayName;
	private final String mLabel;
	private final Bitmap mImage;
	private final String mPhone;
	private final String mMail;

	ContactWrapper(long id, String displayName, String label, Bitmap image, String phone, String mail) {
		mId = id;
		mDisplayName = displayName;
		mLabel = label;
		mImage = image;
		mPhone = phone;
		mMail = mail;
	}

	/** No contact matches the number. */
	ContactWrapper(String number) {
		this(-1, number, null, null, null, null);
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public String getLabel() {
		return mLabel;
	}

	public Bitmap getImage() {
		return mImage;
	}

	public String getPhone() {
		return mPhone;
	}

	public boolean isUnmatched() {
		return mPhone == null;
	}

	public String getMail() {
		return mMail;
	}

	public long getId() {
		return mId;
	}
}
