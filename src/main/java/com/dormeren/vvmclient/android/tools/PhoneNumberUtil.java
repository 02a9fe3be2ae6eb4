/*
 * Formats a phone number for display with the platform's PhoneNumberUtils, taking the region from
 * the SIM and falling back to the device locale, and returns the input unchanged when formatting
 * does not apply.
 */
package com.dormeren.vvmclient.android.tools;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class PhoneNumberUtil {

	/** A phone number formatted for the SIM's country (else the locale's); anything else as it is. */
	public static String getDisplayFormatedPhoneNumber(String number, Context context) {
		if (number == null || !PhoneNumberUtils.isGlobalPhoneNumber(number)) {
			return number;
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String country = tm.getSimCountryIso();
		if (country == null || country.length() == 0) {
			country = Locale.getDefault().getCountry();
		}
		// The region code is upper-cased, for example "gb" becomes "GB". Locale.US keeps that
		// mapping independent of the device language.
		String formatted = PhoneNumberUtils.formatNumber(number, country.toUpperCase(Locale.US));
		return formatted == null ? number : formatted;
	}
}
