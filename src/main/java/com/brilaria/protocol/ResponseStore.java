/*
 * Turns a flat list of reply fields into an error code, an error message, column names and rows of
 * values. load replaces everything held before, so a store only ever holds the last reply loaded.
 * Missing fields read as empty text, so a short reply yields blanks instead of an exception.
 * getRawValue finds a column by name and returns the value untrimmed; getValue trims it.
 */
package com.brilaria.protocol;

import com.ktool.ByteUtils;

import java.util.ArrayList;
import java.util.Vector;

/**
 * A reply as a table. Its fields are: error code ("0" = success), error message, column count N,
 * N column names, then the values row by row.
 */
public class ResponseStore {
    public String errorCode = "0";
    public String errorMessage = "";
    protected String[] keys = new String[0];
    protected ArrayList<String[]> rows = new ArrayList<>();

    public void load(Vector fields) {
        errorCode = field(fields, 0).trim();
        errorMessage = field(fields, 1).trim();
        // The count goes through ByteUtils.toInt, so "3.000" gives 3, and blank or unreadable text
        // gives 0.
        int n = ByteUtils.toInt(field(fields, 2));
        keys = new String[n];
        for (int i = 0; i < n; i++) {
            keys[i] = field(fields, 3 + i).trim();
        }
        rows = new ArrayList<>();
        // Only whole rows are kept: with n = 2 and 10 fields, rows start at 5 and 7 and the lone
        // field 9 is dropped; n = 0 gives no rows.
        for (int start = 3 + n; n > 0 && start + n <= fields.size(); start += n) {
            String[] row = new String[n];
            for (int j = 0; j < n; j++) {
                // Row values stay untrimmed; getValue does the trimming.
                row[j] = field(fields, start + j);
            }
            rows.add(row);
        }
    }

    private static String field(Vector fields, int i) {
        // A missing field reads as empty text; an element that is not a String throws
        // ClassCastException.
        return i < fields.size() ? (String) fields.get(i) : "";
    }

    /** The value as received; "" for a missing key or row. */
    public String getRawValue(String key, int row) {
        for (int j = 0; j < keys.length; j++) {
            // With duplicate column names the first one wins.
            if (keys[j].equals(key) && row < rows.size()) {
                return rows.get(row)[j];
            }
        }
        return "";
    }

    public String getValue(String key, int row) {
        return getRawValue(key, row).trim();
    }

    public String[] getKeys() {
        return keys;
    }

    public int getRowCount() {
        return rows.size();
    }
}
