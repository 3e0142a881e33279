/*
 * Handles taps on the hall's buy and sell areas. Both open the shared BuyPage with the order-page
 * title.
 */
package com.lorsaren.trade;

import android.view.View;

import com.lorsaren.cjlh.R;

final class LayoutClickListener implements
    View.OnClickListener {
    final AccountSummaryPage owner;

    /**
     * 构造函数
     * @param owner the trading hall page
     */
    LayoutClickListener(final AccountSummaryPage owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onClick(final View v) {
        int viewId = v.getId();
        JTradeActivity activity = owner.activity;
        // 设置title
        owner.title =
            owner.activity.getString(R.string.trade_open_title);
        String title = owner.title;
        switch (viewId) {
        case R.id.buy_layout:
            if (owner.buyPage == null) {
                owner.buyPage =
                    new BuyPage(owner.activity,
                        owner.canvas);
            }
            activity.showPage(owner.buyPage.createView(), title,
                owner.titleClickListener,
                owner.buyPage);
            // Passing no quote item, the buy area sends 0 and the sell area sends 1; that second
            // argument is the only difference between the two cases.
            owner.buyPage.onResult(null,
                0);
            break;
        case R.id.sell_layout:
            if (owner.buyPage == null) {
                owner.buyPage =
                    new BuyPage(activity,
                        owner.canvas);
            }
            activity.showPage(owner.buyPage.createView(), title,
                owner.titleClickListener,
                owner.buyPage);
            owner.buyPage.onResult(null,
                1);
            break;
        default:
            break;
        }
    }
}
