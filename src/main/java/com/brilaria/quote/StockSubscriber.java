/*
 * Builds a subscription request of repeated market and stock_code pairs and sends it with function
 * id 700 through the quote client held by HomeFramework.instance. HomeFramework.instance must be
 * set before subscribe is called.
 */
package com.brilaria.quote;

import com.brilaria.protocol.RequestBuilder;
import com.brilaria.quote.model.StockCode;
import com.guangzheng.framework.HomeFramework;
import com.ktool.ByteUtils;

/**
 * Subscribes contracts on the quote client; the server then pushes their quotes as function id
 * 700.
 */
public final class StockSubscriber {
    public static final short SUBSCRIBE = 700;
    public static StockSubscriber instance = new StockSubscriber();

    /** Replaces the subscription: a market and a stock_code pair for each contract. */
    public void subscribe(StockCode[] codes) {
        // Example: two codes give the keys market, stock_code, market, stock_code, and the values
        // below are added in that same interleaved order.
        String[] keys = new String[codes.length * 2];
        RequestBuilder builder = new RequestBuilder();
        for (int i = 0; i < codes.length; i++) {
            keys[2 * i] = "market";
            keys[2 * i + 1] = "stock_code";
        }
        builder.setKeys(keys);
        for (StockCode code : codes) {
            builder.addValue(String.valueOf(code.market));
            // The code bytes are decoded with the default charset, which is UTF-8 on Android.
            builder.addValue(new String(code.code));
        }
        // send opens the quote connection first if it is closed; an empty codes array sends an
        // empty body.
        HomeFramework.instance.mainView.quoteClient.send(ByteUtils.toBytes(builder.build()), SUBSCRIBE);
    }
}
