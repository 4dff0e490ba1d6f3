package com.belvomex.capture.client;

/**
 * The state of a device: 0 gone, 2 available, 4 open, 8 ready.
 */
public final class DeviceState {

    private final int state;

    DeviceState(int state) {
        this.state = state;
    }

    public int intValue() {
        return state;
    }
}
