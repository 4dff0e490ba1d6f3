package com.belvomex.capture.jrpc;

import javax.annotation.Nullable;

/**
 * The error member of a JSON-RPC response: a code and an optional message.
 */
public final class RpcError {

    private final int code;
    @Nullable
    private final String message;

    public RpcError(int code) {
        this(code, null);
    }

    public RpcError(int code, @Nullable String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "RpcError{code=" + code + ", message=" + message + "}";
    }
}
