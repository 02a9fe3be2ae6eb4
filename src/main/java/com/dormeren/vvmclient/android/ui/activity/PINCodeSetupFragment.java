/*
 * checkPINCode validates the typed code locally and shows the first error; commitPINCode sends the
 * field's text as it is, without checking, after disabling the wizard's validate button. The
 * service call goes out at once when a service is bound, or through mHandler once it starts.
 * mCallback's result is posted back to mHandler, which re-enables validate and either records the
 * change time and tells NutActivityManager to move on, or shows an error.
 */
package com.dormeren.vvmclient.android.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.service.MainServiceCallback;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;

/**
 * Tutorial page on which the user chooses the PIN code of the voicemail.
 */
public class PINCodeSetupFragment extends Fragment {
    private static final String TAG = Logger.getTagForClass(PINCodeSetupFragment.class);

    private EditText mPinCode, mPinCodeConfirm;

    private TextView mError;

    /**
     * PIN code to send once mHandler gets MSG_SERVICE_STARTED
     */
    private String mPendingPinCode;

    /**
     * Runs the pending request on MSG_SERVICE_STARTED and the service results on the UI thread
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Sends whatever mPendingPinCode holds when the service comes up.
            if (msg.what == VVMApplication.MSG_SERVICE_STARTED)
                sendPinCode();
        }
    };

    private final MainServiceCallback mCallback = new MainServiceCallback() {
        @Override
        public void onChangePinCodeEnd(final boolean success) throws RemoteException {
            // Called from the service thread
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                            "NUT|PIN code change result: " + success);
                    // Validate is re-enabled on both outcomes, undoing the disable in
                    // commitPINCode.
                    NutActivityManager.enableValidate(true);
                    if (success) {
                        // The time of the last successful change is kept as epoch milliseconds.
                        VVMApplication.getConfiguration().setPinCodeLastSetDate(System.currentTimeMillis());
                        ((NutActivityManager) getActivity()).acknowledgeValidate();
                    } else {
                        // On refusal the user stays on this page and can try again.
                        showError(getString(R.string.pin_code_error_change));
                    }
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pin_code_setup, container, false);
        mPinCode = v.findViewById(R.id.pin_code_new);
        mPinCodeConfirm = v.findViewById(R.id.pin_code_confirm);
        mError = v.findViewById(R.id.pin_code_error);
        return v;
    }

    /**
     * @return true when the PIN code has digits only, a valid length and is confirmed; else the
     *         error is shown
     */
    public boolean checkPINCode() {
        // Checks run in order and only the first failure is shown; e.g. "12a" reports the digits
        // error even though it would also be too short for a minimum of 4.
        String pin = mPinCode.getText().toString();
        int min = getResources().getInteger(R.integer.pin_code_min_length);
        int max = getResources().getInteger(R.integer.pin_code_max_length);
        String error = null;
        // The * lets an empty field pass here; the length test then rejects it whenever the
        // minimum is above zero.
        if (!pin.matches("[0-9]*"))
            error = getString(R.string.pin_code_error_digits);
        else if (pin.length() < min || pin.length() > max)
            error = getString(R.string.pin_code_error_length, min, max);
        else if (!pin.equals(mPinCodeConfirm.getText().toString()))
            error = getString(R.string.pin_code_error_mismatch);

        if (error != null) {
            showError(error);
            return false;
        }
        // A valid entry hides any error left from an earlier check.
        mError.setVisibility(View.GONE);
        return true;
    }

    /**
     * Sends the PIN code to the platform; the tutorial moves on when the platform accepts it.
     */
    public void commitPINCode() {
        // Kept in a field so a send delayed until the service starts uses the code typed at this
        // call.
        mPendingPinCode = mPinCode.getText().toString();
        NutActivityManager.enableValidate(false);
        if (VVMApplication.getIService() != null) {
            sendPinCode();
        } else {
            VVMApplication.startService(mHandler);
        }
    }

    private void sendPinCode() {
        try {
            VVMApplication.getIService().changePinCode(mCallback, mPendingPinCode);
        } catch (RemoteException e) {
            Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "NUT|MainService.changePinCode - RemoteException: " + e.getLocalizedMessage());
            // A failed call re-enables validate so the user can retry.
            NutActivityManager.enableValidate(true);
        }
    }

    private void showError(String error) {
        mError.setText(error);
        mError.setVisibility(View.VISIBLE);
    }
}
