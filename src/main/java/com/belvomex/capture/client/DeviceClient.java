package com.belvomex.capture.client;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Event;
import com.belvomex.capture.Property;
import com.belvomex.capture.client.callbacks.PropertyCallback;
import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.jrpc.RpcResponse;
import com.belvomex.capture.rpc.RpcClient;
import com.belvomex.capture.types.DataSource;
import com.belvomex.capture.types.DecodedData;
import com.belvomex.capture.types.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * A client class representing any device that the daemon scans.
 *
 */
public final class DeviceClient {

    /**
     * Ownership value meaning "no owner". getDeviceState compares against it, and gone() resets to
     * it.
     */
    private static final String OWNERSHIP_NULL_GUID = "00000000-0000-0000-0000-000000000000";

    private static final Logger log = Logger.getLogger(DeviceClient.class.getName());


    /**
     * The NONE device to avoid returning/propagating null from methods.
     */
    public static final DeviceClient NONE = new DeviceClient(Device.NONE, null, null, true);

    private final StateListener listener;

    /**
     * Shared sink for writes whose outcome nobody reads, such as feedback and event notification
     * flags.
     */
    private final PropertyCallback ignoreResult = new PropertyCallback() {
        @Override
        public void onComplete(@Nullable CaptureError error, @Nullable Property property) {
            // ignored
        }
    };

    /**
     * Volatile because RPC callbacks update handle and ownership while other threads read them. A
     * handle of 0 means not open.
     */
    private volatile int handle = 0;
    private volatile String ownershipGuid = OWNERSHIP_NULL_GUID;

    private volatile boolean gone = false;

    /** The notification flags of every subscribe so far, as last written to the device. */
    private int deviceEvents = 0;

    private final RpcClient client;
    private final Device device;
    private final Map<Integer, List<EventListener>> eventListenerMap;

    /**
     * Fires the state listener at once, so a new client reports state 2 (not gone, no handle).
     * NONE passes a null listener and reports nothing.
     */
    private DeviceClient(final Device device, final RpcClient rpcClient, final StateListener listener,
                         final boolean gone) {
        this.gone = gone;
        this.device = device;
        this.client = rpcClient;
        this.listener = listener;
        this.eventListenerMap = new HashMap<>();

        notifyConnectionStateChanged();
    }

    public DeviceClient(final Device device, final RpcClient rpcClient, final StateListener listener) {
        this(device, rpcClient, listener, false);
    }

    /**
     * Opens this device for use.
     * <p>
     * The device opened will be available for use on a successful response. wait till the {@link
     * #getHandle()} is not 0 before trying to perform operations on the device.
     */
    public void open() {
        // The handle arrives later in the response. A response with no result leaves the handle at
        // 0, and if the client is gone by then, setHandle drops it.
        client.openDevice(getDeviceGuid(), new RpcRequest.Callback() {
            @Override
            public void onResponse(final RpcResponse response) {
                // store the handle for later use.
                final JSONObject result = response.getResult();
                if (result != null) {
                    setHandle(result.getInt("handle"));
                }
            }
        });
    }

    /**
     * Closes this device.
     */
    public void close() {
        // The handle is read when the request is sent. Any response, error included, resets it to
        // 0.
        client.closeDevice(handle, new RpcRequest.Callback() {
            @Override
            public void onResponse(final RpcResponse response) {
                DeviceClient.this.setHandle(0);
            }
        });
    }

    /**
     * Checks run in priority order: gone gives 0, no handle 2, no owner 4, owned 8. A gone client
     * reads 0 whatever its other fields hold.
     */
    private DeviceState getDeviceState() {
        int state;
        if (gone) {
            state = 0;
        } else if (handle == 0) {
            state = 2;
        } else if (OWNERSHIP_NULL_GUID.equals(ownershipGuid)) {
            state = 4;
        } else {
            state = 8;
        }

        return new DeviceState(state);
    }

    /**
     * Returns the GUID for this device.
     *
     * @return The string GUID for this device.
     */
    public String getDeviceGuid() {
        return device.guid;
    }

    /**
     * Gets the status of the data source (input) with the specified id.
     *
     * @param dataSourceId The id for the data source to query.
     * @param callback     The callback to be called when the value is retrieved for the data source.
     */
    public void getDataSourceStatus(final int dataSourceId, final PropertyCallback callback) {
        final DataSource dataSource = DataSource.create(dataSourceId);
        getProperty(Property.create(Property.DEVICE_DATA_SOURCE, dataSource), callback);
    }

    /**
     * Disables this device's data source (input).
     *
     * @param dataSourceId The id of the data source to be disabled. See {@link #getDataSourceStatus(int,
     *                     PropertyCallback)}.
     * @param callback     The callback to be called when the data source has been disabled.
     */
    public void disableDataSource(final int dataSourceId, final PropertyCallback callback) {
        setDataSourceStatus(dataSourceId, DataSource.STATUS_DISABLED, callback);
    }

    /**
     * Enables this device's data source (input).
     *
     * @param dataSourceId The id of the data source to be enabled. See {@link #getDataSourceStatus(int,
     *                     PropertyCallback)}.
     * @param callback     The callback to be called when the data source has been enabled.
     */
    public void enableDataSource(final int dataSourceId, final PropertyCallback callback) {
        setDataSourceStatus(dataSourceId, DataSource.STATUS_ENABLED, callback);
    }

    private void setDataSourceStatus(final int dataSourceId, final int dataSourceStatus,
                                     final PropertyCallback callback) {
        DataSource dataSource = DataSource.create(dataSourceId, dataSourceStatus);
        setProperty(Property.create(Property.DEVICE_DATA_SOURCE, dataSource), callback);
    }

    public void trigger(final PropertyCallback callback) {
        setProperty(Property.create(Property.DEVICE_TRIGGER, (byte) 1), callback);
    }

    /**
     * Gives the device the feedback for accepted data.
     */
    public void acceptData() {
        triggerFeedback(21);
    }

    /**
     * Gives the device the feedback for rejected data.
     */
    public void rejectData() {
        triggerFeedback(42);
    }

    /**
     * Triggers feedback on the device.
     *
     * @param type the type of the feedback
     */
    public void triggerFeedback(final int type) {
        setProperty(Property.create(Property.DEVICE_DATA_CONFIRMATION, type), ignoreResult);
    }

    /**
     * Disables local acknowledgment feedback on this device.
     *
     * @param callback to call back once acknowledgment has been disabled.
     */
    public void disableLocalAcknowledgment(final PropertyCallback callback) {
        // two properties are set; the callback fires once both have responded
        MultiSetCallback cb = new MultiSetCallback(2, callback);
        // Both writes count toward the same two-response gate. A gone client sends neither, and
        // the callback never fires.
        setProperty(Property.create(Property.DEVICE_LOCAL_DECODE_ACTION, (byte) 0), cb);
        setProperty(Property.create(Property.DEVICE_LOCAL_ACKNOWLEDGEMENT, (byte) 0), cb);
    }

    /**
     * Enables local acknowledgment feedback on this device.
     *
     * @param callback to call back once acknowledgment has been enabled.
     */
    public void enableLocalAcknowledgment(final PropertyCallback callback) {
        // two properties are set; the callback fires once both have responded
        MultiSetCallback cb = new MultiSetCallback(2, callback);
        setProperty(Property.create(Property.DEVICE_LOCAL_DECODE_ACTION, (byte) 7), cb);
        setProperty(Property.create(Property.DEVICE_LOCAL_ACKNOWLEDGEMENT, (byte) 1), cb);
    }

    public void sendSpecificCommand(byte[] value, PropertyCallback callback) {
        setProperty(Property.create(Property.DEVICE_SPECIFIC, value), callback);
    }

    /**
     * Subscribe to receive event callbacks.
     *
     * @param listener that should receive signal notifications
     */
    @SuppressWarnings("all")
    public void subscribe(final EventListener listener) {
        // Each listener type adds its own map entry and notification bits. Example: an
        // OmniListener gives 0x20 | 0x10 | 0x0F = 0x3F. Subscribing the same listener twice
        // delivers each event to it twice.
        int listenerEvents = 0;
        if (listener instanceof BatteryLevelListener) {
            addListener(Event.BATTERY_LEVEL_CHANGE, listener);
            listenerEvents |= 0x20;
        }

        if (listener instanceof DataListener) {
            addListener(Event.DATA_DECODED, listener);
            // No notification flag is set for DATA.
        }

        if (listener instanceof PowerStateListener) {
            addListener(Event.POWER_STATE, listener);
            listenerEvents |= 0x10;
        }

        // listen to the BUTTON events and turn on the notifications for all
        // button events (POWER up/down and TRIGGER up/down).
        if (listener instanceof PowerButtonListener && listener instanceof TriggerButtonListener) {
            // This needs both interfaces, yet dispatch casts to ButtonStateListener. A class with
            // both but not that one is skipped there by the caught ClassCastException.
            addListener(Event.BUTTON, listener);
            listenerEvents |= 4;
            listenerEvents |= 8;
            listenerEvents |= 1;
            listenerEvents |= 2;
        }

        // The value written adds the flags gathered in this call to those of earlier calls. A
        // DATA-only listener sends nothing.
        if (listenerEvents != 0) {
            deviceEvents |= listenerEvents;
            setProperty(Property.create(Property.DEVICE_NOTIFICATIONS, deviceEvents), ignoreResult);
        }
    }

    // package local methods

    /**
     * Marks this device client as 'gone' (disconnected), any further operations will be ignored.
     */
    void gone() {
        // Fields are cleared before the notify so the listener sees state 0. Once gone is set,
        // setHandle, updateOwnership and property calls return early, so their callbacks never
        // run.
        ownershipGuid = OWNERSHIP_NULL_GUID;
        handle = 0;
        gone = true;
        notifyConnectionStateChanged();
    }

    /**
     * Gets the current connected handle for this device.
     *
     * @return The handle, or 0 if the device is not opened.
     */
    int getHandle() {
        return handle;
    }

    /**
     * Ignored after gone() so a late open response cannot bring back a disconnected client.
     */
    void setHandle(int handle) {
        if (gone) {
            return;
        }
        this.handle = handle;
        notifyConnectionStateChanged();
    }

    void updateOwnership(final String guid) {
        if (gone) {
            return;
        }
        this.ownershipGuid = guid;
        notifyConnectionStateChanged();
    }

    private void notifyConnectionStateChanged() {
        if (listener != null) {
            listener.onDeviceStateChange(this, getDeviceState());
        }
    }

    /**
     * Event ids match the keys used by subscribe. An id without listeners, or with no case below,
     * is dropped silently.
     */
    void dispatch(final Event event) {
        log.fine("dispatch() called with: event = [" + event + "]");
        List<EventListener> listeners = eventListenerMap.get(event.id);
        if (listeners != null) {
            for (EventListener listener : listeners) {
                try {
                    // Note: Only dispatch the events which has already registered listeners.
                    // Cast to proper listener and trigger the proper callbacks.
                    switch (event.id) {
                        case Event.BATTERY_LEVEL_CHANGE:
                            ((BatteryLevelListener) listener).onBatteryLevelChanged(event.getInt());
                            break;
                        case Event.DATA_DECODED:
                            ((DataListener) listener).onData(event.getDecodedData());
                            break;
                        case Event.POWER_STATE:
                            ((PowerStateListener) listener).onPowerStateChanged(event.getInt());
                            break;
                        case Event.BUTTON:
                            // Note: we assume the ButtonStateListener is implementing both interfaces,
                            // refer to {@link #subscribe()}.
                            ((ButtonStateListener) listener).onButton(event.getByte());
                            break;
                    }
                } catch (ClassCastException ignore) {
                    // Note: ignore if the cast operation is failed.
                }
            }
        }
    }

    /**
     * Lists are created on first use. The same listener may be added more than once.
     */
    private void addListener(final int event, final EventListener listener) {
        List<EventListener> list = eventListenerMap.get(event);
        if (list == null) {
            list = new ArrayList<EventListener>(2);
            eventListenerMap.put(event, list);
        }
        list.add(listener);
    }

    /**
     * A gone client sends nothing, and the callback is never called.
     */
    private void getProperty(final Property property, final PropertyCallback callback) {
        if (gone) {
            return;
        }
        client.getDeviceProperty(handle, property, new PropertyCallbackAdapter(callback));
    }

    private void setProperty(final Property property, final PropertyCallback callback) {
        if (gone) {
            return;
        }
        client.setDeviceProperty(handle, property, new PropertyCallbackAdapter(callback));
    }

    public static final class ButtonEvent {

        public static final int TRIGGER = 1;
        public static final int POWER = 2;

        public static final int UP = 1;
        public static final int DOWN = 2;

        private final int button;
        private final int direction;

        ButtonEvent(final int button, final int direction) {
            this.button = button;
            this.direction = direction;
        }

        @Override
        public String toString() {
            return "ButtonEvent{button=" + getButtonString() +
                    ", direction=" + getDirectionString() + "}";
        }

        private String getButtonString() {
            String buttonString = "UNKNOWN";
            if (button == TRIGGER) {
                buttonString = "TRIGGER";
            } else if (button == POWER) {
                buttonString = "POWER";
            }
            return buttonString;
        }

        private String getDirectionString() {
            String directionString = "UNKNOWN";
            if (direction == UP) {
                directionString = "UP";
            } else if (direction == DOWN) {
                directionString = "DOWN";
            }
            return directionString;
        }
    }

    /**
     * The Interface ButtonStateListener.
     */
    public interface ButtonStateListener extends PowerButtonListener, TriggerButtonListener {

        /**
         * Called when the button state has been changed.
         *
         * @param buttonState The bitmask representation of the button state.
         */
        void onButton(final int buttonState);
    }

    public interface PowerButtonListener extends EventListener {
    }

    public interface DataListener extends EventListener {
        void onData(DecodedData data);
    }

    public interface BatteryLevelListener extends EventListener {
        void onBatteryLevelChanged(int batteryLevel);
    }

    public interface PowerStateListener extends EventListener {
        void onPowerStateChanged(int powerState);
    }

    // To make an omni event listener class easier to implement, there is a convenient omni
    // listener that can be extended from your class similar to ButtonListener
    @SuppressWarnings("all")
    public static abstract class OmniListener extends ButtonListener implements
            BatteryLevelListener, DataListener, PowerStateListener {

    }

    public static abstract class ButtonListener implements ButtonStateListener {
        /**
         * Starts at 0, so the first report is compared against no buttons held.
         */
        private int lastButtonState;

        @Override
        public void onButton(final int buttonState) {
            // Worked example: 0 then 1 gives +1, trigger DOWN. 1 then 0 gives -1 (low bits 7),
            // trigger UP. 0 then 8 gives +8, power DOWN. Trigger bits are tested first, so a
            // change touching both reports only the trigger.
            int changedValue = buttonState - lastButtonState;
            int direction = ButtonEvent.UP;
            if (changedValue > 0) {
                direction = ButtonEvent.DOWN;
            }
            if ((changedValue & 0x07) != 0) {
                onButtonEvent(new ButtonEvent(
                        ButtonEvent.TRIGGER,
                        direction));
            } else if ((changedValue & 0x08) != 0) {
                onButtonEvent(new ButtonEvent(
                        ButtonEvent.POWER,
                        direction));
            }
            lastButtonState = buttonState;
        }

        protected abstract void onButtonEvent(final ButtonEvent buttonEvent);

    }


    // Tag interface for all event listeners.
    interface EventListener {
    }

    // Tag interface for trigger button events.
    interface TriggerButtonListener extends EventListener {
    }

    interface StateListener {
        void onDeviceStateChange(DeviceClient deviceClient, DeviceState deviceState);
    }
}
