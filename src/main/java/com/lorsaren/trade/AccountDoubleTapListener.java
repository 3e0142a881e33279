/*
 * Handles a double tap on the trading hall's account strip by opening JTradeAccountInfo. The
 * static account titles and values go in as extras; the values array stays null until
 * AccountSummaryPage.loadAccounts has run once.
 */
package com.lorsaren.trade;

import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * 双击交易大厅展示明细信息
 */
public final class AccountDoubleTapListener extends
    GestureDetector.SimpleOnGestureListener {
    final AccountSummaryPage owner;

    /**
     * 构造函数
     * @param owner the trading hall page
     */
    public AccountDoubleTapListener(final AccountSummaryPage owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final boolean onDoubleTap(final MotionEvent e) {
        Intent intent = new Intent(owner.activity,
            JTradeAccountInfo.class);
        intent.putExtra("title",
            AccountSummaryPage.accountTitles);
        intent.putExtra("value",
            AccountSummaryPage.accountValues);
        owner.activity.startActivity(intent);
        // Returning false lets ScrollTouchListener report the touch as not consumed, so the scroll
        // view still handles it.
        return false;
    }

}
