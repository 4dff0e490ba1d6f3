/*
 * Mutable builder for an AppKey and per-logger log levels; makeFinal copies both references into
 * the Final snapshot that CaptureClient keeps.
 */
package com.belvomex.capture.client;

import com.belvomex.capture.AppKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public final class Configuration {
    private AppKey appKey = AppKey.EMPTY;
    private Map<String, Level> logLevels = Collections.emptyMap();

    static final class Final {
        final AppKey appKey;
        final Map<String, Level> logLevels;

        Final(Configuration config) {
            this.appKey = config.appKey;
            this.logLevels = config.logLevels;
        }
    }

    public Configuration appKey(AppKey appKey) {
        this.appKey = appKey;
        return this;
    }

    public Configuration enableLogging(Level level) {
        // Copies into a new map because the default empty map can't be modified, and any earlier
        // Final keeps the map it took.
        Map<String, Level> mutableLogLevels = new HashMap<>(logLevels);
        mutableLogLevels.put("com.belvomex", level);
        logLevels = mutableLogLevels;
        return this;
    }

    Final makeFinal() {
        return new Final(this);
    }
}
