package com.lorsaren.trade;

import android.view.MotionEvent;
import android.view.View;

/**
 * Feeds strip touches to the gesture detector so a double tap opens the details. A false result
 * lets the scroll view keep scrolling.
 */
final class ScrollTouchListener implements View.OnTouchListener {
    final AccountSummaryPage owner;

    /**
     * 构造函数
     * @param inner invoking parent class object
     */
    ScrollTouchListener(final AccountSummaryPage inner) {
        super();
        this.owner = inner;
    }

    @Override
    public final boolean onTouch(final View arg0, final MotionEvent arg1) {
        return owner.gestureDetector.onTouchEvent(arg1);
    }
}
