package com.belvomex.capture;

import com.belvomex.capture.jrpc.RpcError;

/**
 * Json-RPC error in case a remote call was not successful.
 */
public final class CaptureError {

    public static final int UNABLE_TO_PARSE_RESPONSE = 123;
    public static final int BLUETOOTH_NOT_ENABLED = -47;
    public static final int SERVICE_NOT_RUNNING = -32500;
    public static final int COMPANION_NOT_INSTALLED = -587;

    private final int code;
    private final String message;

    /**
     * Creates an instance of {@link CaptureError} that represents an error returned in a
     * json-rpc response
     *
     * @param code    the code of the issue
     * @param message a text that qualify the issue
     */
    public CaptureError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Creates an instance of {@link CaptureError}
     *
     * @param rpcError an RpcError received in json rpc communication
     */
    public CaptureError(RpcError rpcError) {
        // Copies code and message from the RPC error; a null rpcError throws NullPointerException.
        this(rpcError.getCode(), rpcError.getMessage());
    }

    /**
     * Returns an integer that identifies the cause of the error
     *
     * @return an integer
     */
    public int getCode() {
        return code;
    }

    /**
     * Message that qualifies the error
     *
     * @return a string
     */
    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CaptureError that = (CaptureError) o;

        // Only the code decides equality; two errors with the same code but different messages are
        // equal.
        return code == that.code;
    }

    @Override
    public int hashCode() {
        // Hashes on the code alone, matching equals.
        return code;
    }
}
