package com.belvomex.capture.client;

/**
 * Receives each change of a {@link CaptureClient}'s connection state.
 */
public interface ConnectionCallback {
    void onConnectionStateChanged(ConnectionState connectionState);
}
