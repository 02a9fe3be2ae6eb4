package com.dormeren.vvmclient.android.service;

import android.os.RemoteException;

/**
 * Service results. Each method does nothing unless overridden; the service calls them from its
 * own thread.
 */
public class MainServiceCallback {
    public void onSyncStart() throws RemoteException {
    }

    public void onSyncEnd() throws RemoteException {
    }

    public void onStdGreetingSyncEnd() throws RemoteException {
    }

    public void onGetTranscriptionEnd(boolean result) throws RemoteException {
    }

    public void onChangePinCodeEnd(boolean result) throws RemoteException {
    }

    public void onError(int messageResId) throws RemoteException {
    }
}
