/*
 * Has no layout of its own: onCreate makes one send attempt and finishes at once, so the caller
 * learns the outcome only from the result code.
 */
package com.dormeren.vvmclient.android.ui.activity;

import android.os.Bundle;
import android.telephony.SmsManager;

import com.dormeren.common.android.ui.toolkit.Activity;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.util.Logger;

/**
 * Sends the activation SMS to the platform and finishes with RESULT_OK, or with
 * BootStrap.REQESUT_ACTIVATION_SMS_FAILED when it cannot be sent.
 */
public class NUTSmsActivity extends Activity {
    private static final String TAG = Logger.getTagForClass(NUTSmsActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // No sent or delivery intents are passed, so RESULT_OK means only that the call did
            // not throw, not that the SMS arrived.
            SmsManager.getDefault().sendTextMessage(getString(R.string.activation_sms_number), null,
                    getString(R.string.activation_sms_text), null, null);
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "NUT|Activation SMS sent");
            setResult(RESULT_OK);
        } catch (Exception e) {
            Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "NUT|Activation SMS failed: " + e.getLocalizedMessage());
            setResult(BootStrap.REQESUT_ACTIVATION_SMS_FAILED);
        }
        finish();
    }
}
