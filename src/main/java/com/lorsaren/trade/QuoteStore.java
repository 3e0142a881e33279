/*
 * Keeps one StockItem per code, in the order the codes first arrived, and an index that marks the
 * selected one. update merges a quote table into the list. It matches rows to stocks by code with
 * surrounding spaces ignored and appends codes it has not seen. Existing StockItem objects are
 * therefore changed in place, and any page holding one sees the new prices. getStocks and
 * getContracts both return this same live list.
 */
package com.lorsaren.trade;

import com.brilaria.canvas.StockItem;
import com.ktool.ByteUtils;

import java.util.ArrayList;
import java.util.List;

/** The contracts with their latest quotes, and the one selected for an order. */
public final class QuoteStore {
    private final ArrayList<StockItem> stocks = new ArrayList<>();
    /**
     * Selection is by position. getCurrentStock gives null while the index is not below the size,
     * for example index 0 on an empty store.
     */
    private int currentIndex = 0;

    public ArrayList getStocks() {
        return stocks;
    }

    public ArrayList getContracts() {
        return stocks;
    }

    /**
     * Returns the first stock whose trimmed code equals the trimmed argument, so " AU9999 " finds
     * "AU9999". Returns null when no stock matches.
     */
    public StockItem findStock(String code) {
        for (StockItem stock : stocks) {
            if (stock.code.trim().equals(code.trim())) {
                return stock;
            }
        }
        return null;
    }

    public String[] getCodes() {
        String[] codes = new String[stocks.size()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = stocks.get(i).code;
        }
        return codes;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public void setCurrentCode(String code) {
        // An unknown code leaves the selection where it was.
        StockItem stock = findStock(code);
        if (stock != null) {
            currentIndex = stocks.indexOf(stock);
        }
    }

    public StockItem getCurrentStock() {
        return currentIndex < stocks.size() ? stocks.get(currentIndex) : null;
    }

    /** Updates, or adds, the stock of each quote row; returns them in row order. */
    List<StockItem> update(TradeMessage quotes) {
        List<StockItem> updated = new ArrayList<>();
        for (int i = 0; i < quotes.getRowCount(); i++) {
            String code = quotes.getValue("stock_code", i);
            StockItem stock = findStock(code);
            if (stock == null) {
                // New codes are only appended, never inserted, so earlier positions, currentIndex
                // among them, keep pointing at the same stocks.
                stock = new StockItem();
                stock.code = code;
                stocks.add(stock);
            }
            stock.name = quotes.getValue("stock_name", i);
            stock.buyPrice = quotes.getValue("buy_price", i);
            stock.sellPrice = quotes.getValue("sell_price", i);
            stock.lastPrice = quotes.getValue("last_price", i);
            stock.highPrice = quotes.getValue("high_price", i);
            stock.lowPrice = quotes.getValue("low_price", i);
            stock.time = quotes.getValue("quote_time", i);
            stock.contractUnit = quotes.getValue("contract_unit", i);
            stock.decimals = ByteUtils.toInt(quotes.getValue("decimals", i));
            // The result follows row order. A code that appears twice in the table appears twice
            // here, both times as the same object, which then holds the later row's values.
            updated.add(stock);
        }
        return updated;
    }
}
