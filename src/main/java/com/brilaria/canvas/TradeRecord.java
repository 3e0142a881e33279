/*
 * Every field is display text that starts empty rather than null, so a record can be shown before
 * any quote has filled it.
 */
package com.brilaria.canvas;

/** The quote of the selected stock, filled by MainCanvas.updateTradeRecord. */
public final class TradeRecord {
    public String stockName = "";
    public String stockCode = "";
    public String price = "";
    public String open = "";
    public String high = "";
    public String low = "";
    public String close = "";
    public String bid = "";
    public String ask = "";
    public String bidVolume = "";
    public String askVolume = "";
    public String volume = "";
    public String turnover = "";
    public String holdings = "";
    public String time = "";
}
