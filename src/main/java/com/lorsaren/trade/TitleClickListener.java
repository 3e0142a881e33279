/*
 * Returns to the trading hall from an order page: it shows the hall's root view, resets the title
 * buttons and records the hall title.
 */
package com.lorsaren.trade;

import android.view.View;

import com.lorsaren.cjlh.R;

final class TitleClickListener implements View.OnClickListener {
    final AccountSummaryPage owner;

    /**
     * 构造函数
     * @param owner the trading hall page
     */
    TitleClickListener(final AccountSummaryPage owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onClick(final View v) {
        // 设置title项目
        String title = owner.activity.getString(R.string.trade_hall_title);

        // 返回到交易大厅
        owner.activity.showPage(owner.rootView, title, null, owner);

        // 设置左右按钮
        owner.activity.setTitleButtons(4, -1, null);
        owner.title = title;
    }
}
