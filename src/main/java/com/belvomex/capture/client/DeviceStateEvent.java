package com.belvomex.capture.client;

/**
 * A device's change of state.
 */
public final class DeviceStateEvent {

    private final DeviceClient device;
    private final DeviceState state;

    DeviceStateEvent(DeviceClient device, DeviceState state) {
        this.device = device;
        this.state = state;
    }

    public DeviceState getState() {
        return state;
    }

    public DeviceClient getDevice() {
        return device;
    }

    /**
     * @return true if the event comes from the given device client.
     */
    public boolean isFrom(DeviceClient device) {
        return this.device == device;
    }
}
