/*
 * Holds a market number and the contract code as raw bytes.
 */
package com.brilaria.quote.model;

/** One contract to subscribe: its market and its code. */
public final class StockCode {
    public int market;
    public byte[] code;
}
