/*
 * Runs each IMainService request as a task on a single-thread executor, so platform calls run one
 * at a time in the order they were submitted. Each task goes through request, which builds the URL
 * from the configured platform address. Results go to the callback passed with the call, to the
 * registered callbacks, or to both. Offline and unreachable-platform errors go only to the
 * registered ones. The service hands itself to VVMApplication on creation and clears that on
 * destruction.
 */
package com.dormeren.vvmclient.android.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus;
import com.dormeren.vvmclient.android.storage.item.Greeting;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.data.db.schema.DB;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to the voicemail platform over HTTP (Configuration.getPlatformUrl()) on one background
 * thread, and reports through the callbacks.
 */
public class MainService extends Service implements IMainService {
    private static final String TAG = Logger.getTagForClass(MainService.class);
    /**
     * Used for both the connect and the read timeout, so each phase of a silent request gives up
     * after about 15 seconds.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * With one worker, requests never overlap, so the single mSyncing flag describes the one
     * request that runs.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Copy-on-write lets the worker go through the callbacks while other threads register or
     * unregister; addIfAbsent keeps each callback at most once.
     */
    private final CopyOnWriteArrayList<MainServiceCallback> mCallbacks = new CopyOnWriteArrayList<MainServiceCallback>();
    /**
     * Volatile because the worker writes it and other threads read it through getSyncStatus.
     */
    private volatile boolean mSyncing = false;

    /**
     * Lets report and reportRegistered invoke any callback method under one RemoteException
     * handler.
     */
    private interface Call {
        void on(MainServiceCallback callback) throws RemoteException;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Service|MainService created");
        VVMApplication.setIService(this);
    }

    @Override
    public void onDestroy() {
        VVMApplication.setIService(null);
        // shutdown lets queued tasks finish but rejects new ones, so a request made after this
        // makes execute throw RejectedExecutionException.
        mExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binder is given out; the instance reaches callers through VVMApplication.setIService
        // instead.
        return null;
    }

    /**
     * @return true while a request to the platform runs
     */
    public boolean getSyncStatus() {
        return mSyncing;
    }

    @Override
    public void registerToServiceUpdates(MainServiceCallback callback) throws RemoteException {
        mCallbacks.addIfAbsent(callback);
    }

    @Override
    public void unregisterFromServiceUpdates(MainServiceCallback callback) throws RemoteException {
        mCallbacks.remove(callback);
    }

    @Override
    public void closeNUT(MainServiceCallback callback) throws RemoteException {
        mExecutor.execute(() -> {
            // The status becomes READY only when the platform answered 200.
            if (request("POST", "/nut/close", null) != null) {
                SubscribingStatus.get().setCurrentStatus(SubscribingStatus.ProvisioningStatus.READY);
            }
        });
    }

    @Override
    public void getTranscription(final MainServiceCallback callback, final String messageUid) throws RemoteException {
        mExecutor.execute(() -> {
            String text = request("GET", "/transcription?uid=" + Uri.encode(messageUid), null);
            if (text == null) {
                report(callback, c -> c.onGetTranscriptionEnd(false));
                return;
            }
            ContentValues values = new ContentValues();
            values.put(DB.Messages.TEXT, text);
            // The returned text is stored in the TEXT column of the row with that UID before the
            // caller is told of success.
            getContentResolver().update(DB.Messages.CONTENT_URI, values, DB.Messages.UID + "=?", new String[]{messageUid});
            report(callback, c -> c.onGetTranscriptionEnd(true));
            reportRegistered(c -> c.onSyncStart());
            reportRegistered(c -> c.onSyncEnd());
        });
    }

    @Override
    public void changePinCode(final MainServiceCallback callback, final String pin) throws RemoteException {
        mExecutor.execute(() -> {
            // Any non-null answer counts as success, even an empty body: a 200 with nothing in it
            // gives "" and ok is true.
            boolean ok = request("POST", "/pin", pin.getBytes(StandardCharsets.UTF_8)) != null;
            report(callback, c -> c.onChangePinCodeEnd(ok));
        });
    }

    @Override
    public void uploadGreeting(final MainServiceCallback callback, final Greeting greeting) throws RemoteException {
        mExecutor.execute(() -> {
            // A greeting without a file is still sent, with an empty body.
            byte[] audio = new byte[0];
            try {
                if (greeting.getFile() != null) {
                    audio = readAll(new FileInputStream(greeting.getFile()));
                }
            } catch (IOException e) {
                Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Greeting|Greeting file not read: " + e.getLocalizedMessage());
                // An unreadable file ends the task without telling any callback.
                return;
            }
            // Success is reported both to the passed callback and to each registered one.
            if (request("POST", "/greeting?type=" + greeting.getType().name(), audio) != null) {
                report(callback, c -> c.onStdGreetingSyncEnd());
                reportRegistered(c -> c.onStdGreetingSyncEnd());
            }
        });
    }

    /**
     * Sends one request to the platform.
     *
     * @return the answer's text on 200, else null; an unreachable platform (or offline mode) is
     * reported to the registered callbacks
     */
    private String request(String method, String path, byte[] body) {
        // Offline mode returns before mSyncing is set and before any connection is opened.
        if (VVMApplication.isOfflineMode()) {
            reportRegistered(c -> c.onError(R.string.service_error_offline));
            return null;
        }
        mSyncing = true;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(VVMApplication.getConfiguration().getPlatformUrl() + path);
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Platform|" + method + " " + url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            // Only requests with a body switch to output, so a GET sends no body.
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = connection.getResponseCode();
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Platform|answer " + code);
            // A non-200 answer returns null without an onError report, unlike an IOException.
            return code == HttpURLConnection.HTTP_OK ? new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Platform|unreachable: " + e.getLocalizedMessage());
            reportRegistered(c -> c.onError(R.string.service_error_platform_unreachable));
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            mSyncing = false;
        }
    }

    /**
     * Reads the stream to its end in 8 KiB chunks and closes it even when a read fails.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Iterates a snapshot of the list, so a callback registered during the loop is not called this
     * time.
     */
    private void reportRegistered(Call call) {
        for (MainServiceCallback callback : mCallbacks) {
            report(callback, call);
        }
    }

    /**
     * A null callback is skipped, and a RemoteException from one callback is logged so the
     * remaining ones still run.
     */
    private void report(MainServiceCallback callback, Call call) {
        if (callback == null) {
            return;
        }
        try {
            call.on(callback);
        } catch (RemoteException e) {
            Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Service|callback failed: " + e.getLocalizedMessage());
        }
    }
}
