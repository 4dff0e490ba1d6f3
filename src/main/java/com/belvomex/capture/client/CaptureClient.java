/*
 * Drives a client connection to the Capture service through an RPC client and receives that
 * client's callbacks itself. connect resets the attempt count and opens the connection. If the
 * service isn't running, it retries with a growing delay; any other failure reports a
 * disconnection with the error attached. Each state change replaces an immutable ConnectionState
 * and is pushed to the ConnectionCallback. Notifications keep a list of DeviceClients up to date
 * and forward decoded data, errors and device state to one Listener. That Listener is called
 * without a null check, so setListener must come before connect.
 */
package com.belvomex.capture.client;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Event;
import com.belvomex.capture.Notification;
import com.belvomex.capture.Property;
import com.belvomex.capture.client.callbacks.PropertyCallback;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.rpc.RpcClient;
import com.belvomex.capture.rpc.http.HttpRpcClient;
import com.belvomex.utils.StringUtils;

import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CaptureClient implements RpcClient.Listener, DeviceClient.StateListener {
    private static final Logger log = Logger.getLogger(CaptureClient.class.getName());
    /**
     * Snapshot of the Configuration taken at construction; later changes to the builder don't
     * affect this client.
     */
    private final Configuration.Final config;
    private final RpcClient rpcClient;
    private final DeviceClientList devices;
    private ConnectionCallback connectionStateListener;
    private ConnectionState connectionState;
    /**
     * Set when a connection fails, reported with the DISCONNECTING and DISCONNECTED states, then
     * cleared once DISCONNECTED is announced.
     */
    private CaptureError reasonForDisconnection;
    /**
     * Attempts since the last connect call, incremented in establishRpcConnection before each try.
     */
    private int connectionAttempts;
    private int maxRetries;
    private Listener listener;

    public interface Listener {
        void onData(DataEvent dataEvent);

        void onError(CaptureError captureError);

        void onDeviceStateEvent(DeviceStateEvent deviceStateEvent);
    }

    public CaptureClient(AppKey appKey) {
        this(new Configuration().appKey(appKey));
    }

    public CaptureClient(Configuration configuration) {
        log.fine("CaptureClient() called with: configuration = [" + configuration + "]");

        this.config = configuration.makeFinal();
        // The RPC client is built with this object as its listener, so every connection and
        // notification callback below arrives here.
        this.rpcClient = newDefaultRpcClient();
        this.devices = new DeviceClientList();
        this.connectionState = new ConnectionState();

        configureLogging(config.logLevels);
    }

    public RpcClient newDefaultRpcClient() {
        return new HttpRpcClient.Builder()
                .setListener(this).build();
    }

    public void connect(ConnectionCallback connectionStateListener) {
        // With zero retries there is exactly one connection attempt.
        connect(0, connectionStateListener);
    }

    public void connect(int maxRetries, ConnectionCallback connectionStateListener) {
        log.fine(
                "connect() called with: maxRetries = [" + maxRetries + "], callback = [" + connectionStateListener + "]");

        this.maxRetries = maxRetries;
        this.connectionStateListener = connectionStateListener;
        this.updateConnectionState(ConnectionState.CONNECTING);

        // Reset before establishRpcConnection increments it, so the first attempt counts as 1.
        connectionAttempts = 0;

        establishRpcConnection();
    }

    public void disconnect() {
        log.fine("disconnect() called");

        // With no live RPC connection, the disconnected path runs directly so that devices are
        // cleared and DISCONNECTED is still reported.
        if (rpcClient.isConnected()) {
            updateConnectionState(ConnectionState.DISCONNECTING, reasonForDisconnection);
            rpcClient.disconnect();

        } else {
            onDisconnected();
        }
    }

    public void setListener(Listener listener) {
        log.fine("setListener() called with: listener = [" + listener + "]");

        this.listener = listener;
    }

    @Override
    public void onConnected() {
        log.fine("onConnected() called");

        // Pushing the count past maxRetries means a later connection failure is never retried.
        connectionAttempts = maxRetries + 1;

        updateConnectionState(ConnectionState.CONNECTED);
    }

    @Override
    public void onNotification(Notification notification) {
        log.fine("onNotification() called with: notification = [" + notification + "]");

        final int handle = notification.handle;
        final Event event = notification.event;
        // Notifications without an event carry nothing to act on.
        if (null == event) return;

        switch (event.getId()) {
            case Event.DEVICE_ARRIVAL:
                devices.add(new DeviceClient(event.device, rpcClient, this));
                break;

            case Event.DEVICE_REMOVAL:
                devices.remove(event.device);
                break;

            case Event.LISTENER_START: // Capture is ready
                // READY is reached only through this event.
                updateConnectionState(ConnectionState.READY);
                break;

            case Event.DATA_DECODED:
                // The notification handle selects the DeviceClient; the device sees the event
                // before the Listener receives the DataEvent.
                DeviceClient deviceClient = devices.get(handle);
                deviceClient.dispatch(event);
                DataEvent dataEvent = new DataEvent(deviceClient, event.getDecodedData());
                listener.onData(dataEvent);
                break;

            case Event.DEVICE_OWNERSHIP:
                DeviceClient softClient = devices.get(handle);
                softClient.updateOwnership(event.getString());
                break;

            case Event.POWER_STATE:
            case Event.BUTTON:
            case Event.BATTERY_LEVEL_CHANGE:
                DeviceClient client = devices.get(handle);
                client.dispatch(event);
                break;
        }
    }

    @Override
    public void onError(RpcError rpcError) {
        log.fine("onError() called with: rpcError = [" + rpcError + "]");

        CaptureError error = new CaptureError(rpcError);

        // A disabled Bluetooth adapter is reported as a CONNECTED state that carries the error,
        // not through Listener.onError.
        if (error.getCode() == CaptureError.BLUETOOTH_NOT_ENABLED) {
            updateConnectionState(ConnectionState.CONNECTED, error);

        } else {
            listener.onError(error);
        }
    }

    @Override
    public void onDisconnected() {
        log.fine("onDisconnected() called");

        // Devices are cleared before DISCONNECTED is announced, so the callback sees an empty
        // device list.
        devices.removeAll();
        updateConnectionState(ConnectionState.DISCONNECTED, reasonForDisconnection);
        // Cleared after reporting so a later disconnection doesn't carry a stale error.
        reasonForDisconnection = null;
    }

    @Override
    public void onConnectionFailure(RpcError error) {
        log.fine("onConnectionFailure() called");

        // Only SERVICE_NOT_RUNNING can trigger a retry; for any other code the retry isn't
        // attempted and the client disconnects with the error.
        if (error.getCode() != CaptureError.SERVICE_NOT_RUNNING || !retryRpcConnection()) {
            reasonForDisconnection = new CaptureError(error);
            disconnect();
        }
    }

    private void configureLogging(Map<String, Level> logLevels) {
        // With no configured levels, the "com.belvomex" logger is limited to SEVERE.
        if (logLevels.isEmpty()) {
            Logger.getLogger("com.belvomex").setLevel(Level.SEVERE);
        }

        // Each entry sets the level of the logger with that name; enableLogging puts its level
        // under "com.belvomex".
        for (Map.Entry<String, Level> levelEntry : logLevels.entrySet()) {
            Logger.getLogger(levelEntry.getKey()).setLevel(levelEntry.getValue());
        }
    }

    private void setProperty(Property property, PropertyCallback callback) {
        // isConnected is true only in the CONNECTED state, so in READY or any other state nothing
        // is sent and the callback is never invoked.
        if (isConnected()) {
            rpcClient.setProperty(property, new PropertyCallbackAdapter(callback));
        }
    }

    private boolean retryRpcConnection() {
        try {
            // The delay grows by 100 ms per attempt. With maxRetries 2: after attempt 1 it waits
            // 100 ms, after attempt 2 it waits 200 ms, and after attempt 3 the check 3 <= 2 fails,
            // so there are maxRetries + 1 attempts in all.
            if (connectionAttempts <= maxRetries) {
                final int retryDelay = connectionAttempts * 100;
                log.finer(StringUtils.format("Retrying connection after %d millisecond delay", retryDelay));
                Thread.sleep(retryDelay);
                establishRpcConnection();
                return true;

            } else {
                log.finer("Not retrying connection");

                if (connectionAttempts >= maxRetries) {
                    log.finer(StringUtils.format("Still unable to connect after %d retries", maxRetries));
                }

                return false;
            }

        } catch (InterruptedException e) {
            // An interrupted wait counts as no retry, so onConnectionFailure goes on to
            // disconnect.
            return false;
        }
    }

    private void establishRpcConnection() {
        ++connectionAttempts;
        rpcClient.connect(config.appKey);
    }

    public boolean isConnected() {
        return connectionState.isConnected();
    }

    private void updateConnectionState(int state) {
        notifyConnectionStateListener(connectionState.transitionTo(state));
    }

    private void updateConnectionState(int state, CaptureError error) {
        notifyConnectionStateListener(connectionState.transitionTo(state, error));
    }

    private void notifyConnectionStateListener(ConnectionState cs) {
        // The new state is stored before the callback runs, so a callback that calls isConnected
        // sees it.
        connectionState = cs;
        if (null != connectionStateListener) {
            connectionStateListener.onConnectionStateChanged(cs);
        }
    }

    public Collection<DeviceClient> getDevices() {
        return devices.getAllOpen();
    }

    @Override
    public void onDeviceStateChange(DeviceClient device, DeviceState state) {
        // 4: the device has been opened
        if (state.intValue() == 4) {
            // Marking the device open makes it visible through getDevices, which returns
            // devices.getAllOpen().
            devices.markAsOpen(device);
        }

        // Every device state change reaches the Listener, not only the open state.
        listener.onDeviceStateEvent(new DeviceStateEvent(device, state));
    }
}
