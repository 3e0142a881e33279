/*
 * Sends touches on the account strip to the hall's gesture detector, so a double tap opens the
 * account detail.
 */
package com.lorsaren.trade;

import android.view.MotionEvent;
import android.view.View;

final class ScrollTouchListener implements View.OnTouchListener {
    final AccountSummaryPage owner;

    /**
     * 构造函数
     * @param owner the trading hall page
     */
    ScrollTouchListener(final AccountSummaryPage owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {
        // The detector returns false for a double tap, so the scroll view still handles scrolling.
        return owner.gestureDetector.onTouchEvent(event);
    }
}
