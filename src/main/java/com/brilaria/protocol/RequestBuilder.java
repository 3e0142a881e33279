/*
 * Turns a list of keys, and the values added after setKeys, into one string. Values are matched to
 * keys by position, so the addValue calls must follow the key order. build can be called more than
 * once and gives the same text until setKeys clears the values.
 */
package com.brilaria.protocol;

import android.content.Context;

import java.util.ArrayList;

/**
 * Builds a request body: key, byte 1, value, byte 1 for each key in order. A backslash goes before
 * each backslash, byte 1 and '|' inside a key or value.
 */
public final class RequestBuilder {
    private String[] keys = new String[0];
    private final ArrayList<String> values = new ArrayList<>();

    public RequestBuilder() {
    }

    /** The context is not needed to build a request. */
    public RequestBuilder(Context context) {
    }

    /** Starts a new request: the values added before are dropped. */
    public void setKeys(String[] keys) {
        this.keys = keys;
        values.clear();
    }

    public void addValue(String value) {
        values.add(value);
    }

    /** A key without a value is sent with an empty one. */
    public String build() {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            body.append(escape(keys[i])).append('\1');
            // Example: keys {"a", "b"} with the one value "x|y" give a, \1, x\|y, \1, b, \1, \1;
            // values beyond the number of keys are ignored.
            body.append(escape(i < values.size() ? values.get(i) : "")).append('\1');
        }
        return body.toString();
    }

    private static String escape(String s) {
        StringBuilder out = new StringBuilder();
        // A null key or value is written as empty text.
        for (char c : (s == null ? "" : s).toCharArray()) {
            if (c == '\\' || c == 1 || c == '|') {
                out.append('\\');
            }
            out.append(c);
        }
        return out.toString();
    }

    /** Text for an account status code; an unknown code is shown as it is. */
    public static String statusText(String status) {
        // status must not be null; surrounding spaces are ignored, so " 1 " maps like "1".
        switch (status.trim()) {
            case "0":
                return "正常";
            case "1":
                return "冻结";
            case "2":
                return "注销";
            default:
                // The fallback is trimmed as well.
                return status.trim();
        }
    }
}
