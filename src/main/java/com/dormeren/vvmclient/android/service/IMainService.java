/*
 * Requests the screens make of the service. Each request takes the callback that receives its own
 * result. registerToServiceUpdates adds a callback that also gets reports not tied to one request.
 */
package com.dormeren.vvmclient.android.service;

import android.os.RemoteException;

import com.dormeren.vvmclient.android.storage.item.Greeting;

/**
 * What the screens ask of the service. Results come back through MainServiceCallback.
 */
public interface IMainService {
    void registerToServiceUpdates(MainServiceCallback callback) throws RemoteException;

    void unregisterFromServiceUpdates(MainServiceCallback callback) throws RemoteException;

    void closeNUT(MainServiceCallback callback) throws RemoteException;

    void getTranscription(MainServiceCallback callback, String messageUid) throws RemoteException;

    void changePinCode(MainServiceCallback callback, String pin) throws RemoteException;

    void uploadGreeting(MainServiceCallback callback, Greeting greeting) throws RemoteException;
}
