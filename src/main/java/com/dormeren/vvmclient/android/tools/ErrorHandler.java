/*
 * Turns error reports from the service into toasts. register hands one fixed callback object to
 * the service, and unregister must pass that same object to stop the reports. Each onError posts
 * to a handler on the main looper, which shows a short toast of the given string resource. A
 * RemoteException from registering or unregistering is logged and swallowed, so the caller cannot
 * tell whether it worked.
 */
package com.dormeren.vvmclient.android.tools;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.dormeren.common.android.ui.toolkit.ToastManager;
import com.dormeren.vvmclient.android.service.IMainService;
import com.dormeren.vvmclient.android.service.MainServiceCallback;
import com.dormeren.vvmclient.android.util.Logger;

/**
 * Shows each error that the service reports as a toast, on the activity or, without one, on the
 * application context.
 */
public class ErrorHandler {
    private static final String TAG = Logger.getTagForClass(ErrorHandler.class);

    private final Activity mActivity;
    /**
     * Bound to the main looper rather than to the creating thread, so posts reach the UI thread
     * wherever this object is built.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Created once per ErrorHandler, so register and unregister always pass the service the same
     * object.
     */
    private final MainServiceCallback mCallback = new MainServiceCallback() {
        @Override
        public void onError(final int messageResId) throws RemoteException {
            // The service reports from its own thread; toasts are shown on the main thread.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A null activity falls back to the application context, so toasts still show
                    // when no activity was given.
                    Context context = mActivity != null ? mActivity : VVMApplication.getContext();
                    ToastManager.getInstance().shortToast(context, messageResId);
                }
            });
        }
    };

    public ErrorHandler(Activity activity) {
        mActivity = activity;
    }

    public void register(IMainService service) {
        try {
            service.registerToServiceUpdates(mCallback);
        } catch (RemoteException e) {
            Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Service|register failed: " + e.getLocalizedMessage());
        }
    }

    public void unregister(IMainService service) {
        try {
            service.unregisterFromServiceUpdates(mCallback);
        } catch (RemoteException e) {
            Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Service|unregister failed: " + e.getLocalizedMessage());
        }
    }
}
