package com.belvomex.capture.jrpc;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * A JSON-RPC response: the id of its request and either a result or an error.
 */
public final class RpcResponse {

    @Nullable
    private final Object id;
    @Nullable
    private final JSONObject result;
    @Nullable
    private final RpcError error;

    private RpcResponse(Builder builder) {
        this.id = builder.id;
        this.result = builder.result;
        this.error = builder.error;
    }

    /**
     * @return the request's id, a String or an Integer; null when the response carries none.
     */
    @Nullable
    public Object getId() {
        return id;
    }

    @Nullable
    public JSONObject getResult() {
        return result;
    }

    @Nullable
    public RpcError getError() {
        return error;
    }

    /**
     * @return this response in its JSON-RPC 2.0 wire form.
     */
    public String toJsonString() {
        JSONObject out = new JSONObject();
        out.put("jsonrpc", RpcFormatter.VERSION);
        out.put("id", id == null ? JSONObject.NULL : id);
        if (error != null) {
            JSONObject errorJson = new JSONObject();
            errorJson.put("code", error.getCode());
            errorJson.put("message", error.getMessage());
            out.put("error", errorJson);
        } else {
            out.put("result", result);
        }
        return out.toString();
    }

    /**
     * Builder for {@link RpcResponse} objects.
     */
    public static final class Builder {
        private Object id;
        private JSONObject result;
        private RpcError error;

        public Builder setId(@Nullable Object id) {
            this.id = id;
            return this;
        }

        public Builder setResult(@Nullable JSONObject result) {
            this.result = result;
            return this;
        }

        public Builder setError(@Nullable RpcError error) {
            this.error = error;
            return this;
        }

        public RpcResponse build() {
            return new RpcResponse(this);
        }
    }
}
