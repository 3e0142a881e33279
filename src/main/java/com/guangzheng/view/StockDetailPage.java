/*
 * Static fields that other code reads and writes; the private constructor prevents instances.
 */
package com.guangzheng.view;

/**
 * Stand-in for the host's quote detail page: the market and stock it asks a fast trade for.
 */
public final class StockDetailPage {
    public static int marketId = 0;
    public static String stockCode = "";

    private StockDetailPage() {
    }
}
