package com.belvomex.capture.jrpc;

import com.belvomex.json.JsonObject;

/**
 * A JSON-RPC request: an id (a string or a number), a method name and its params.
 */
public final class RpcRequest {

    final Object id;
    final String method;
    final JsonObject params;

    private RpcRequest(Builder builder) {
        this.id = builder.id;
        this.method = builder.method;
        this.params = builder.params;
    }

    /**
     * Receives the response to a request, an error response included.
     */
    public interface Callback {
        void onResponse(RpcResponse response);
    }

    /**
     * Builder for {@link RpcRequest} objects.
     */
    public static final class Builder {
        private Object id;
        private String method;
        private JsonObject params;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setId(int id) {
            this.id = id;
            return this;
        }

        public Builder setMethod(String method) {
            this.method = method;
            return this;
        }

        public Builder setParams(JsonObject params) {
            this.params = params;
            return this;
        }

        public RpcRequest build() {
            return new RpcRequest(this);
        }
    }
}
