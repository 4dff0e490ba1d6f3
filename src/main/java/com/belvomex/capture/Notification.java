package com.belvomex.capture;

import com.belvomex.json.JsonObject;

import org.json.JSONObject;

/**
 * That class represents a notification that corresponds to an {@link Event} and a handle. It
 * represents a behaviour similar to a POJO class.
 */
public final class Notification implements JsonObject {

    public final int handle;
    public final Event event;

    /**
     * Private; create is the only way to build one.
     */
    private Notification(final int handle, final Event event) {
        this.handle = handle;
        this.event = event;
    }

    /**
     * Creates an instance of {@link Notification} with a {@link Event} and an integer that
     * represents a handle
     *
     * @param handle a handle
     * @param event  an instance of {@link Event}
     * @return an instance of {@link Notification}
     */
    public static Notification create(final int handle, final Event event) {
        return new Notification(handle, event);
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject object = new JSONObject();
        object.put("handle", handle);
        // The event is nested as its own object under "event", next to "handle". event must be
        // non-null here and in hashCode and equals, which call it without a check.
        object.put("event", event.toJsonObject());
        return object;
    }

    @Override
    public int hashCode() {
        int result = handle;
        result = 31 * result + event.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Notification that = (Notification) o;

        // Two notifications are equal only when both the handle and the full event match.
        return handle == that.handle && event.equals(that.event);

    }
}
