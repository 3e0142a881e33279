/*
 * Adds nothing to OrderPage; it only gives the hall a page type of its own.
 */
package com.lorsaren.trade;

import com.brilaria.canvas.MainCanvas;

/** The order page the hall opens for both directions. */
public final class BuyPage extends OrderPage {
    BuyPage(JTradeActivity activity, MainCanvas canvas) {
        super(activity, canvas);
    }
}
