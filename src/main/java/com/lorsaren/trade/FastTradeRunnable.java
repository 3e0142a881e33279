/*
 * Opens the order page straight away when the user arrived from a stock detail screen in the
 * fast-trade market. It finds that stock's position in the trade quote list and makes it current.
 * Then, by the activity's fast-trade action, it shows the shared BuyPage in buy or sell direction.
 */
package com.lorsaren.trade;

import com.guangzheng.view.StockDetailPage;
import com.lorsaren.cjlh.R;

final class FastTradeRunnable implements Runnable {
    final AccountSummaryPage owner;

    /**
     * 构造函数
     * @param owner the trading hall page
     */
    FastTradeRunnable(final AccountSummaryPage owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        // A negative id is taken as a wrapped 16-bit value: -1 + 65536 = 65535.
        if (StockDetailPage.marketId < 0) {
            StockDetailPage.marketId += 65536;
        }
        // The target market comes from a string resource parsed as an int; a non-numeric string
        // throws NumberFormatException.
        if (StockDetailPage.marketId == Integer.parseInt(owner.activity
            .getResources().getString(
                R.string.fast_buy_market))) {
            String[] codes =
                JTradeActivity.getQuotes().getCodes();
            // 产品代码
            String commCodeInTrade =
                StockDetailPage.stockCode.trim();
            // 产品在交易行情中的序号位置
            int commIndex = 0;
            // The loop keeps the last matching index. If no code matches, index 0 stays and the
            // first quote becomes current.
            for (int j = 0; j < codes.length; j++) {
                if (codes[j].trim().equals(
                    commCodeInTrade)) {
                    commIndex = j;
                }
            }
            JTradeActivity.getQuotes().setCurrentIndex(commIndex);
            // "fastBuy" sets direction 0 and "fastSell" sets 1. Both open the same BuyPage; any
            // other action, or none, opens nothing but still selects the stock.
            if (owner.activity.getFastTradeAction() != null
                && owner.activity.getFastTradeAction().equals("fastBuy")) {
                // 点买入时
                TradeNotifier.tradeDirection = 0;
                if (owner.buyPage == null) {
                    owner.buyPage =
                        new BuyPage(owner.activity, owner.canvas);
                }
                String title =
                    owner.activity
                        .getString(R.string.trade_open_title);
                owner.activity.showPage(owner.buyPage.createView(),
                    title,
                    owner.titleClickListener,
                    owner.buyPage);
                owner.buyPage.onResult(JTradeActivity.getQuotes()
                    .getCurrentStock(), 0);
            }
            else if (owner.activity.getFastTradeAction() != null
                && owner.activity.getFastTradeAction().equals("fastSell")) {
                // 点卖出时
                TradeNotifier.tradeDirection = 1;
                if (owner.buyPage == null) {
                    owner.buyPage =
                        new BuyPage(owner.activity, owner.canvas);
                }
                String title =
                    owner.activity
                        .getString(R.string.trade_open_title);
                owner.activity.showPage(owner.buyPage.createView(),
                    title,
                    owner.titleClickListener,
                    owner.buyPage);
                owner.buyPage.onResult(JTradeActivity.getQuotes()
                    .getCurrentStock(), 0);
            }
            // Cleared only after a match, so the same detail-screen visit does not trigger the
            // page again.
            StockDetailPage.marketId = 0;
        }
    }
}
