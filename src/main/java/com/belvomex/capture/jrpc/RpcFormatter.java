package com.belvomex.capture.jrpc;

import java.util.logging.Logger;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renders requests and parses responses in the JSON-RPC 2.0 wire form.
 */
public class RpcFormatter {
    private static final Logger log = Logger.getLogger(RpcFormatter.class.getName());

    static final String VERSION = "2.0";

    /**
     * @return {"jsonrpc":"2.0","id":...,"method":...,"params":{...}}; params is left out when the
     * request has none.
     */
    public String renderRpcRequest(RpcRequest request) {
        JSONObject out = new JSONObject();
        out.put("jsonrpc", VERSION);
        out.put("id", request.id);
        out.put("method", request.method);
        if (request.params != null) {
            out.put("params", request.params.toJsonObject());
        }
        return out.toString();
    }

    /**
     * Reads a response with its id and either an "error" object (code and message) or a "result"
     * object.
     *
     * @return the response, or null when the body is not such a response.
     */
    @Nullable
    public RpcResponse parseRpcResponse(String body) {
        try {
            JSONObject json = new JSONObject(body);
            RpcResponse.Builder builder = new RpcResponse.Builder().setId(json.isNull("id") ? null : json.get("id"));
            JSONObject error = json.optJSONObject("error");
            if (error != null) {
                return builder.setError(new RpcError(error.getInt("code"), error.optString("message", null))).build();
            }
            return builder.setResult(json.getJSONObject("result")).build();
        } catch (JSONException e) {
            log.warning("Unable to parse response: " + e.getMessage());
            return null;
        }
    }
}
