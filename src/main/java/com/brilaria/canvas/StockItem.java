/*
 * Prices, time and unit are held as the received text, empty until a quote fills them; decimals
 * starts at 2.
 */
package com.brilaria.canvas;

/** A contract with its latest quote; the contract list and the quote list are one list. */
public final class StockItem extends ContractItem {
    public String name = "";
    public String buyPrice = "";
    public String sellPrice = "";
    public String lastPrice = "";
    public String highPrice = "";
    public String lowPrice = "";
    public String time = "";
    public String contractUnit = "";
    public int decimals = 2;
}
