/*
 * Wraps a ResponseStore: hasError loads the fields into it and copies its error code and message,
 * and getValue reads it without trimming, so getValue always sees the reply of the last hasError
 * call.
 */
package com.brilaria.protocol;

import java.util.Vector;

/** Reads the reply that hasError loads into its store. */
public final class ResponseReader {
    private final ResponseStore store;
    public String errorCode = "0";
    public String errorMessage = "";

    public ResponseReader(ResponseStore store) {
        this.store = store;
    }

    /** Loads the reply; an error is any code other than "0". */
    public boolean hasError(Vector fields) {
        store.load(fields);
        errorCode = store.errorCode;
        errorMessage = store.errorMessage;
        // The store has already trimmed the code, so " 0 " also counts as success.
        return !"0".equals(errorCode);
    }

    /** The value as received: the engine trims where it needs to. */
    public String getValue(String key, int row) {
        return store.getRawValue(key, row);
    }
}
