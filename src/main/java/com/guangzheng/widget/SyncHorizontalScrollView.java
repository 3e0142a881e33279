/*
 * Recomputes arrow visibility after every scroll and every layout, so the arrows follow both user
 * scrolling and changes in content size. Nothing happens until bindViews supplies the views.
 */
package com.guangzheng.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/** A horizontal strip whose arrows show while there is more to scroll that way. */
public final class SyncHorizontalScrollView extends HorizontalScrollView {
    private View content;
    private View leftArrow;
    private View rightArrow;

    public SyncHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Calling updateArrows right away sets the arrows before the first scroll or layout.
     */
    public void bindViews(View content, View leftArrow, View rightArrow, Activity activity) {
        this.content = content;
        this.leftArrow = leftArrow;
        this.rightArrow = rightArrow;
        updateArrows();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateArrows();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateArrows();
    }

    private void updateArrows() {
        // onLayout can run before bindViews, when the views are still null.
        if (content == null) {
            return;
        }
        int x = getScrollX();
        leftArrow.setVisibility(x > 0 ? View.VISIBLE : View.INVISIBLE);
        // Example: a strip 300 wide over content 800 wide shows only the right arrow at x = 0; at
        // x = 500, 500 + 300 is not below 800, so it hides. INVISIBLE keeps the arrow's space in
        // the layout.
        rightArrow.setVisibility(x + getWidth() < content.getWidth() ? View.VISIBLE : View.INVISIBLE);
    }
}
