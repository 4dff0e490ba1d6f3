package com.belvomex.capture.client;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Property;
import com.belvomex.capture.client.callbacks.PropertyCallback;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

/**
 * Class used as a callback wrapper when calling multi-part operations in Capture (where
 * multiple properties needs to be set), this class offers a way to handle the out of order
 * callbacks and invoke callback after all results are handled.
 * <p>
 * The first error is returned; if there is no error, the last response is returned.
 *
 */
class MultiSetCallback implements PropertyCallback {

    /**
     * Exactly this many onComplete calls release the wrapped callback. Calls past that count never
     * fire it again.
     */
    private final int expectedResponseCount;

    private final PropertyCallback callback;
    private final ConcurrentLinkedQueue<CompleteParams> responses;

    public MultiSetCallback(final int count, final PropertyCallback callback) {
        // Zero or a negative count would leave the callback unreachable, so it is rejected.
        if (count <= 0) {
            throw new IllegalArgumentException(getClass().getSimpleName() +
                    ": count must be larger than 0");
        }
        this.expectedResponseCount = count;
        this.callback = callback;
        this.responses = new ConcurrentLinkedQueue<CompleteParams>();
    }

    @Override
    public synchronized void onComplete(@Nullable CaptureError error, @Nullable Property property) {
        // The queue is thread-safe because responses may arrive on different threads. Its order is
        // arrival order.
        responses.add(new CompleteParams(error, property));
        if (responses.size() != expectedResponseCount) {
            return;
        }
        CompleteParams params = null;
        // Walks in arrival order and stops at the first error. With no error, the last response
        // wins. Example: ok then error gives the error, ok then ok gives the second ok.
        for (CompleteParams cp : responses) {
            params = cp;
            if (cp.hasError()) {
                break;
            }
        }
        if (params != null) {
            callback.onComplete(params.error, params.property);
        }
    }

    private static class CompleteParams {
        private final CaptureError error;
        private final Property property;

        CompleteParams(@Nullable CaptureError error, @Nullable Property property) {
            this.error = error;
            this.property = property;
        }

        boolean hasError() {
            return error != null;
        }
    }
}
