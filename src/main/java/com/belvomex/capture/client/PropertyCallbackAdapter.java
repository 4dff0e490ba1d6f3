/*
 * Turns an RPC response into a PropertyCallback result: an error-free response yields the parsed
 * "property" object, while an error response or an unparsable result yields a CaptureError with a
 * null property.
 */
package com.belvomex.capture.client;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Property;
import com.belvomex.capture.client.callbacks.PropertyCallback;
import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.jrpc.RpcResponse;
import com.belvomex.utils.ExceptionUtils;

import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class PropertyCallbackAdapter implements RpcRequest.Callback {
    private static final Logger logger = Logger.getLogger(PropertyCallbackAdapter.class.getName());
    private final PropertyCallback callback;

    PropertyCallbackAdapter(final PropertyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(final RpcResponse response) {
        if (response.getError() == null) {
            JSONObject result = response.getResult();
            try {
                // getJSONObject throws JSONException if the key is missing or not an object; that
                // is logged and reported as UNABLE_TO_PARSE_RESPONSE.
                JSONObject property = result.getJSONObject("property");
                callback.onComplete(null, Property.valueOf(property));
            } catch (JSONException e) {
                logger.severe(ExceptionUtils.getStackTraceString(e));
                callback.onComplete(new CaptureError(CaptureError.UNABLE_TO_PARSE_RESPONSE,
                        e.getMessage()), null);
            }
        } else {
            // The RPC error is wrapped so callers get a CaptureError on both failure paths.
            callback.onComplete(new CaptureError(response.getError()), null);
        }
    }
}
