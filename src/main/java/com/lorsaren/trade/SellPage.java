/*
 * Reuses OrderPage unchanged; its direction still comes from the shared tradeDirection.
 */
package com.lorsaren.trade;

import com.brilaria.canvas.MainCanvas;

/** The hall's second order page; it follows the quote pushes like BuyPage. */
public final class SellPage extends OrderPage {
    SellPage(JTradeActivity activity, MainCanvas canvas) {
        super(activity, canvas);
    }
}
