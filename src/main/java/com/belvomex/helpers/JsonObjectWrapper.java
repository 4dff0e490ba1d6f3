package com.belvomex.helpers;

import com.belvomex.json.JsonObject;

import org.json.JSONObject;

/**
 * Lets a plain JSONObject stand where a {@link JsonObject} is expected, such as request params.
 */
public final class JsonObjectWrapper implements JsonObject {

    private final JSONObject object;

    public JsonObjectWrapper(JSONObject object) {
        this.object = object;
    }

    @Override
    public JSONObject toJsonObject() {
        return object;
    }
}
