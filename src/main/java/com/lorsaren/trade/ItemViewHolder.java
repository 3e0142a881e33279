/*
 * Holds the views of one quote-list row, so the adapter can fill them without looking them up
 * again.
 */
package com.lorsaren.trade;

import android.widget.LinearLayout;
import android.widget.TextView;

final class ItemViewHolder {
    final AccountSummaryPage owner;

    /**
     * 构造函数
     * @param owner the trading hall page
     */
    ItemViewHolder(final AccountSummaryPage owner) {
        super();
        this.owner = owner;
    }

    TextView nameView;
    TextView curPriceView;
    TextView buyPriceView;
    TextView sellPriceView;
    TextView highPriceView;
    TextView lowPriceView;
    TextView timeView;
    LinearLayout buyLayout;
    LinearLayout sellLayout;
}
