/*
 * Shows each reply row as one list line: the row's values in column order, separated by two
 * spaces. pageType selects both the title and how loadData asks for data. Type 5 posts command 22
 * to the trade screen's handler, and every other type calls the canvas's entrust query. The reply
 * arrives later through onResult.
 */
package com.lorsaren.trade;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brilaria.canvas.MainCanvas;

/** Lists the rows of a reply: type 5 the holdings (505), type 7 the entrusts (501). */
final class StockTab extends TradeNotifier {
    /** The booking income the hall last summed over the holdings. */
    static double bookingIncome = 0;
    private final ArrayAdapter<String> adapter;

    StockTab(JTradeActivity activity, MainCanvas canvas, int type) {
        super(activity, canvas);
        this.pageType = type;
        // simple_list_item_1 shows each string as a single text line.
        this.adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        init();
    }

    @Override
    protected void init() {
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        rootView = list;
    }

    @Override
    public void onResult(Object obj, int id) {
        TradeMessage rows = (TradeMessage) obj;
        // Each reply replaces the whole list instead of adding to it.
        adapter.clear();
        for (int i = 0; i < rows.getRowCount(); i++) {
            StringBuilder line = new StringBuilder();
            for (String key : rows.getKeys()) {
                line.append(rows.getValue(key, i)).append("  ");
            }
            // trim removes the two spaces left after the last value, and a row whose values are
            // all empty gives an empty line.
            adapter.add(line.toString().trim());
        }
    }

    @Override
    public String getTitle() {
        return pageType == 5 ? "持仓" : "委托";
    }

    @Override
    protected void loadData() {
        if (pageType == 5) {
            sendCommand(22);
        } else {
            canvas.queryEntrustList();
        }
    }

    @Override
    public View createView() {
        return rootView;
    }
}
