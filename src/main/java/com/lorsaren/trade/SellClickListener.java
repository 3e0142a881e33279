package com.lorsaren.trade;

import android.view.View;

import com.lorsaren.cjlh.R;

/**
 * Opens the order page in sell direction for a quote row. It mirrors BuyClickListener except for
 * direction 1, still passing 0 to the shared BuyPage.
 */
final class SellClickListener implements
    View.OnClickListener {
    final QuoteListAdapter adapter;

    /**
     * 构造函数
     * @param adapter the quote list adapter whose row was clicked
     */
    SellClickListener(final QuoteListAdapter adapter,final String code) {
        super();
        this.adapter = adapter;
        this.code = code;
    }

    private final String code;
    @Override
    public final void onClick(final View v) {
        // The row's code must be current before getCurrentStock below fills the page.
        JTradeActivity.getQuotes().setCurrentCode(code);
        TradeNotifier.tradeDirection = 1;
        if (adapter.owner.buyPage == null) {
            adapter.owner.buyPage =
                new BuyPage(adapter.owner.activity,
                    adapter.owner.canvas);
        }
        String title =
            adapter.owner.activity.getString(R.string.trade_open_title);
        adapter.owner.activity.showPage(adapter.owner.buyPage
            .createView(), title,
            adapter.owner.titleClickListener,
            adapter.owner.buyPage);
        adapter.owner.buyPage.onResult(JTradeActivity.getQuotes()
            .getCurrentStock(), 0);
        adapter.owner.buyPage.setFromQuoteList(true);
        // Records the title so that the hall's getTitle matches the shown page.
        adapter.owner.title = title;
    }
}
