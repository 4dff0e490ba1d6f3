package com.belvomex.json;

import org.json.JSONObject;

/**
 * A value that can be written as a JSON object.
 */
public interface JsonObject {

    /**
     * @return a new JSONObject holding this value.
     */
    JSONObject toJsonObject();
}
