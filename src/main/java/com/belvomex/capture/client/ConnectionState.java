package com.belvomex.capture.client;

import com.belvomex.capture.CaptureError;

import javax.annotation.Nullable;

/**
 * Immutable. Every transition returns a new object, and an error belongs only to the state it was
 * created with.
 */
public final class ConnectionState {
    public static final int DISCONNECTED = 0;
    public static final int DISCONNECTING = 1;
    public static final int CONNECTING = 2;
    public static final int CONNECTED = 3;
    public static final int READY = 4;

    /**
     * One of the constants above.
     */
    private final int state;
    private final @Nullable CaptureError error;

    public ConnectionState() {
        this(DISCONNECTED, null);
    }

    private ConnectionState(int state, @Nullable CaptureError error) {
        this.state = state;
        this.error = error;
    }

    /**
     * Copies the properties of this state and creates a new state object with the provided error.
     *
     * @param error An error to apply to the new state object.
     * @return The new state.
     */
    public ConnectionState copyWith(CaptureError error) {
        // Keeps the current state value and replaces any error with the given one.
        return transitionTo(state, error);
    }

    /**
     * Returns a new connection state object with the passed state value.
     * <p>
     * Any previously set error will not persist in the new state.
     *
     * @param state The new state value.
     * @return The new ConnectionState object.
     */
    public ConnectionState transitionTo(int state) {
        return transitionTo(state, null);
    }

    /**
     * Returns a new ConnectionState object.
     *
     * @param state The new state value.
     * @param error An optional error to pass to the new object.
     * @return The new ConnectionState object.
     */
    public ConnectionState transitionTo(int state, @Nullable CaptureError error) {
        // Any state may follow any other; no transition is rejected.
        return new ConnectionState(state, error);
    }

    /**
     * The raw state value (as defined in this class) for the ConnectionState.
     *
     * @return The raw state value.
     */
    public int intValue() {
        return state;
    }

    public boolean isConnecting() {
        return state == CONNECTING;
    }

    public boolean isConnected() {
        return state == CONNECTED;
    }

    public boolean isReady() {
        return state == READY;
    }

    public boolean isDisconnecting() {
        return state == DISCONNECTING;
    }

    public boolean isDisconnected() {
        return state == DISCONNECTED;
    }

    public boolean hasError() {
        return error != null;
    }

    /**
     * Null when hasError is false.
     */
    public CaptureError getError() {
        return error;
    }
}
