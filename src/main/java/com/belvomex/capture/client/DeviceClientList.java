/*
 * Tracks device clients in three collections: every added client, open clients keyed by handle,
 * and each open client's handle keyed by device GUID, so removal by device finds the handle and
 * then the client.
 */
package com.belvomex.capture.client;

import com.belvomex.capture.types.Device;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class used to keep a list of connected devices.
 *
 */
final class DeviceClientList {
    private final List<DeviceClient> devices = new ArrayList<DeviceClient>();
    private final Map<Integer, DeviceClient> openDevices = new HashMap<Integer, DeviceClient>();
    private final Map<String, Integer> handles = new HashMap<String, Integer>();

    void add(final DeviceClient deviceClient) {
        devices.add(deviceClient);
    }

    DeviceClient get(final int handle) {
        // An unknown handle gives DeviceClient.NONE rather than null.
        return openDevices.containsKey(handle) ? openDevices.get(handle) : DeviceClient.NONE;
    }

    Collection<DeviceClient> getAllOpen() {
        return openDevices.values();
    }

    void markAsOpen(final DeviceClient deviceClient) {
        // The handle is read at this call, so calling before it is set files the client under 0.
        openDevices.put(deviceClient.getHandle(), deviceClient);
        handles.put(deviceClient.getDeviceGuid(), deviceClient.getHandle());
    }

    DeviceClient remove(final Device device) {
        DeviceClient deviceClient;
        // A device never marked open has no entry here and yields NONE.
        Integer handle = handles.remove(device.guid);
        if (handle != null) {
            deviceClient = openDevices.remove(handle);
            devices.remove(deviceClient);
            deviceClient.gone();
        } else {
            deviceClient = DeviceClient.NONE;
        }
        return deviceClient;
    }

    void removeAll() {
        // Loops over a copy because the collections are cleared before each gone() notifies its
        // state listener.
        List<DeviceClient> copyDevices = new ArrayList<DeviceClient>(devices);
        handles.clear();
        openDevices.clear();
        devices.clear();
        for (DeviceClient device : copyDevices) {
            device.gone();
        }
    }
}
