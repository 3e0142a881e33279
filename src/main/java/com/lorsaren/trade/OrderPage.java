/*
 * Shows an order form for the stock the quote store has selected and sends it as a one-row table.
 * onResult takes three kinds of input. A TradeMessage reply only fills the result line, and only
 * for id 301. A null sets the shared tradeDirection to id. A StockItem refreshes the form only
 * when it is the selected stock. The price field is refilled only when the code or direction
 * differs from the last fill, so a price the user typed survives later quote pushes for the same
 * stock. submit reads the selected stock and the field texts at the moment of the click.
 */
package com.lorsaren.trade;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brilaria.canvas.MainCanvas;
import com.brilaria.canvas.SessionInfo;
import com.brilaria.canvas.StockItem;
import com.ktool.ByteUtils;
import com.lorsaren.cjlh.R;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The order form for the stock selected in the quote store, in the direction tradeDirection. */
public class OrderPage extends TradeNotifier {
    private TextView nameView;
    private TextView pricesView;
    private TextView directionView;
    private TextView resultView;
    private EditText priceView;
    private EditText amountView;
    /** The stock and direction the price field was last filled for. */
    private String filledFor = "";
    private boolean fromQuoteList = false;

    OrderPage(JTradeActivity activity, MainCanvas canvas) {
        super(activity, canvas);
        init();
    }

    @Override
    protected void init() {
        // Runs from the constructor, so every view below exists before the first onResult call.
        rootView = inflater.inflate(R.layout.order_page, null);
        nameView = (TextView) rootView.findViewById(R.id.order_name);
        pricesView = (TextView) rootView.findViewById(R.id.order_prices);
        directionView = (TextView) rootView.findViewById(R.id.order_direction);
        resultView = (TextView) rootView.findViewById(R.id.order_result);
        priceView = (EditText) rootView.findViewById(R.id.order_price);
        amountView = (EditText) rootView.findViewById(R.id.order_amount);
        rootView.findViewById(R.id.order_submit).setOnClickListener(v -> submit());
    }

    /**
     * A StockItem is shown when it is the selected stock; null takes direction id on the selected
     * stock; the 301 reply shows the order's result.
     */
    @Override
    public void onResult(Object obj, int id) {
        // Replies are checked first. Any TradeMessage returns here, so a reply with an id other
        // than 301 leaves the form untouched.
        if (obj instanceof TradeMessage) {
            if (id == 301) {
                resultView.setText("委托成功，委托号：" + ((TradeMessage) obj).getValue("entrust_no", 0));
            }
            return;
        }
        StockItem stock = JTradeActivity.getQuotes().getCurrentStock();
        if (obj == null) {
            // A null switches the direction even when no stock is selected. The direction label
            // below is still updated before the null-stock return.
            tradeDirection = id;
        } else if (obj != stock) {
            return;
        }
        directionView.setText(tradeDirection == 0 ? R.string.buy : R.string.sell);
        if (stock == null) {
            return;
        }
        nameView.setText(stock.name + " " + stock.code);
        pricesView.setText("买价 " + ByteUtils.format(stock.buyPrice, stock.decimals)
                + "  卖价 " + ByteUtils.format(stock.sellPrice, stock.decimals));
        // A buy is priced at the sell side, a sell at the buy side.
        if (!filledFor.equals(stock.code + tradeDirection)) {
            filledFor = stock.code + tradeDirection;
            priceView.setText(ByteUtils.format(tradeDirection == 0 ? stock.sellPrice : stock.buyPrice, stock.decimals));
            // The result line is cleared together with the price, so an earlier order's number is
            // not left under a new stock or direction.
            resultView.setText("");
        }
    }

    /** Sends the order (301) with the session fields. */
    private void submit() {
        // With no selection the click sends nothing, and the result line keeps its text.
        StockItem stock = JTradeActivity.getQuotes().getCurrentStock();
        if (stock == null) {
            return;
        }
        SessionInfo session = MainCanvas.getSession();
        // LinkedHashMap keeps insertion order, which fromRows turns into the column order of the
        // one-row table.
        Map<String, String> order = new LinkedHashMap<>();
        order.put("user_session_id", session.getSessionId());
        order.put("account", JTradeActivity.account);
        order.put("password", MainCanvas.getPacketCodec().getPassword());
        order.put("stock_code", stock.code);
        order.put("entrust_bs", tradeDirection == 0 ? "B" : "S");
        // Price and amount go out exactly as typed; nothing here parses or checks them.
        order.put("entrust_price", priceView.getText().toString());
        order.put("entrust_amount", amountView.getText().toString());
        order.put("user_session_info", session.getSessionInfo());
        order.put("mid_code", session.getMidCode());
        canvas.sendRecord(TradeMessage.fromRows(Collections.singletonList(order)));
    }

    @Override
    public String getTitle() {
        return activity.getString(R.string.trade_open_title);
    }

    @Override
    protected void loadData() {
    }

    @Override
    public View createView() {
        return rootView;
    }

    /** Whether the page was opened from a row of the quote list. */
    public void setFromQuoteList(boolean fromQuoteList) {
        this.fromQuoteList = fromQuoteList;
    }
}
