/*
 * Extends ResponseStore with an error constructor, a deep copy and row-level operations. filter
 * and groupBy turn rows into ordered maps through row, which reads raw values column by column.
 * fromRows builds a table again: its columns follow the first map's key order, but each row's
 * values follow that row's own map order. Every map passed in must therefore have the same keys in
 * the same order.
 */
package com.lorsaren.trade;

import com.brilaria.protocol.ResponseStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A reply table handed to the screens. Rows taken out of it (filter, groupBy) are maps from column
 * to raw value, in column order; fromRows makes a table of them again.
 */
public final class TradeMessage extends ResponseStore {
    /**
     * Set through setFunId and carried over by copy.
     */
    private int funId;

    public TradeMessage() {
    }

    /** An error reply. */
    public TradeMessage(int code, String message) {
        // The numeric code is stored as text, so -1 becomes "-1".
        this.errorCode = String.valueOf(code);
        this.errorMessage = message;
    }

    public void setFields(Vector fields) {
        load(fields);
    }

    public String getMessage() {
        return errorMessage;
    }

    public void setFunId(int funId) {
        this.funId = funId;
    }

    public TradeMessage copy() {
        TradeMessage m = new TradeMessage();
        // The key array and every row array are cloned, so changing a cell in the copy leaves this
        // table's cells as they were.
        m.keys = keys.clone();
        for (String[] r : rows) {
            m.rows.add(r.clone());
        }
        m.errorCode = errorCode;
        m.errorMessage = errorMessage;
        m.funId = funId;
        return m;
    }

    /**
     * The rows left after dropping those that match: with op "=" the rows whose value of key
     * equals value, with any other op the rows whose value differs.
     */
    public List<Map<String, String>> filter(String key, String value, String op) {
        List<Map<String, String>> kept = new ArrayList<>();
        for (int i = 0; i < getRowCount(); i++) {
            // Worked example with op "=" and value "0.000": a row holding "0.000" gives true !=
            // true, which is false, so the row is dropped. A row holding "2.000" gives false !=
            // true, so it is kept.
            if (value.equals(getValue(key, i)) != "=".equals(op)) {
                kept.add(row(this, i));
            }
        }
        return kept;
    }

    /** One row for each value of key: the first row that has it. */
    public static List<Map<String, String>> groupBy(TradeMessage msg, String key) {
        Map<String, Map<String, String>> groups = new LinkedHashMap<>();
        for (int i = 0; i < msg.getRowCount(); i++) {
            // putIfAbsent keeps the first row for each value. The LinkedHashMap returns the groups
            // in the order their values first appear.
            groups.putIfAbsent(msg.getValue(key, i), row(msg, i));
        }
        return new ArrayList<>(groups.values());
    }

    public static TradeMessage fromRows(List<Map<String, String>> rows) {
        TradeMessage m = new TradeMessage();
        if (!rows.isEmpty()) {
            // An empty list gives a table with no rows and the keys the no-argument constructor
            // left.
            m.keys = rows.get(0).keySet().toArray(new String[0]);
        }
        for (Map<String, String> r : rows) {
            m.rows.add(r.values().toArray(new String[0]));
        }
        return m;
    }

    private static Map<String, String> row(TradeMessage msg, int i) {
        Map<String, String> r = new LinkedHashMap<>();
        for (String k : msg.keys) {
            // Cells are read with getRawValue, and fromRows stores them back unchanged.
            r.put(k, msg.getRawValue(k, i));
        }
        return r;
    }
}
