package com.belvomex.capture.client.callbacks;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Property;

import javax.annotation.Nullable;

/**
 * Receives the outcome of a property request: the property, or the error that stopped it.
 */
public interface PropertyCallback {
    void onComplete(@Nullable CaptureError error, @Nullable Property property);
}
