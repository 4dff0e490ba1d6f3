/*
 * Pairs a handle with an optional Property and turns them into a JSON object, writing the
 * "property" key only when a property is present.
 */
package com.belvomex.capture;

import com.belvomex.json.JsonObject;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * That class represents a result made of a handle and an optional {@link Property}.
 */
public final class CaptureResult implements JsonObject {

    public final int handle;
    public final Property property;

    /**
     * Property may be null, meaning the result carries only a handle.
     */
    public CaptureResult(final int handle, @Nullable final Property property) {
        this.handle = handle;
        this.property = property;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject object = new JSONObject();
        // A JSONException is swallowed, so the object is returned holding whatever was put before
        // the failure.
        try {
            object.put("handle", handle);
            if (property != null) {
                object.put("property", property.toJsonObject());
            }
        } catch (JSONException e) {
            /* nop */
        }
        return object;
    }
}
