/*
 * Feeds hand-built reply tables to JTradeActivity.onReply and reads the hall's fund strip to check
 * the holding profit figures. Setup points the app at port 1 on localhost, where nothing answers,
 * and opens the trade screen. It then pushes a quote table with AU at buy 100, sell 102 and unit
 * 10, and AG with every price 0. Each test sends a fund reply whose calc flags turn the
 * recomputation on or off, then a holdings reply.
 */
package com.lorsaren.trade;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilaria.canvas.MainCanvas;
import com.ktool.AppConfig;
import com.lorsaren.cjlh.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Vector;

/** The hall's holding profit and loss, fed through the trade screen's routing. */
@RunWith(RobolectricTestRunner.class)
public class HallRulesTest {
    private JTradeActivity trade;

    @Before
    public void openTheTradeScreenWithNoServer() {
        AppConfig.serverHost = "127.0.0.1";
        AppConfig.serverPort = "1";
        JTradeLogin.canvas = new MainCanvas();
        // Both static stores share one fresh QuoteStore, so the quotes pushed here are the prices
        // the hall uses.
        JTradeActivity.market = JTradeActivity.contractStore = new QuoteStore();
        JTradeActivity.userInfo = null;
        trade = Robolectric.buildActivity(JTradeActivity.class).setup().get();
        // The table's fields are error code, message, column count, column names, then the rows.
        JTradeActivity.onReply(table("0", "", "10", "stock_code", "stock_name", "buy_price", "sell_price",
                "last_price", "high_price", "low_price", "quote_time", "contract_unit", "decimals",
                "AU", "黄金", "100", "102", "101", "103", "99", "2026-12-14 10:00:00", "10", "2",
                "AG", "白银", "0", "0", "0", "0", "0", "2026-12-14 10:00:00", "5", "0"), 204);
    }

    private static TradeMessage table(String... fields) {
        TradeMessage message = new TradeMessage();
        message.setFields(new Vector<>(Arrays.asList(fields)));
        return message;
    }

    private static void funds(String calc) {
        // The last four columns are the calc flags, all set to calc. The server figures are
        // booking_income 5.00, balance 1000.00 and today_enable 800.00.
        JTradeActivity.onReply(table("0", "", "13", "trade_id", "status", "balance", "today_balance",
                "today_caution", "froze_margin", "booking_income", "today_enable", "risk", "balance_calc",
                "today_income_calc", "today_enable_calc", "risk_calc",
                "T1", "0", "1000.00", "1000.00", "200.00", "0.00", "5.00", "800.00", "10.00", calc, calc, calc, calc), 203);
    }

    private static void holdings() {
        // Rows 1 and 5 are buys of 1 at 101, row 2 is a sell of 2 at 101, row 3 holds 0.000, and
        // row 4 is AG, whose quote prices are all 0.
        JTradeActivity.onReply(table("0", "", "5", "hold_id", "stock_code", "entrust_bs", "hold_price", "hold_amount",
                "1", "AU", "B", "101", "1.000",
                "2", "AU", "S", "101", "2.000",
                "3", "AU", "B", "50", "0.000",
                "4", "AG", "B", "10", "1.000",
                "5", "AU", "b", "101", "1.000"), 505);
    }

    private String strip(String field) {
        // Strip items follow the order of accountFields, and each item's value is its second
        // child.
        int i = Arrays.asList(AccountSummaryPage.accountFields).indexOf(field);
        LinearLayout item = (LinearLayout) ((LinearLayout) trade.findViewById(R.id.accountLayout)).getChildAt(i);
        return ((TextView) item.getChildAt(1)).getText().toString();
    }

    @Test
    public void holdingsRecomputeIncomeBalanceFundsAndRiskWhenTheFlagsAreOn() {
        funds("1");
        holdings();
        // B, and b alike, at the sell price: 10 * (102 - 101) * 1 = 10; S at the buy price:
        // 10 * (100 - 101) * 2 * -1 = 20; the closed row is dropped and the row without a price adds nothing
        assertEquals("40.00", strip("booking_income"));
        // The recomputed income of 40 is added to the fund figures: 1000 + 40 gives 1040.00, and
        // 800 + 40 gives 840.00.
        assertEquals("1040.00", strip("balance"));
        assertEquals("840.00", strip("today_enable"));
        assertEquals("520.00%", strip("risk"));
        // The recomputed income is also kept in the static accountValues, at index 6.
        assertEquals("40.00", AccountSummaryPage.accountValues[6]);
    }

    @Test
    public void holdingsLeaveTheServerValuesWhenTheFlagsAreOff() {
        funds("0");
        holdings();
        // With the flags at "0", the strip keeps the fund reply's values even though holdings
        // arrived.
        assertEquals("5.00", strip("booking_income"));
        assertEquals("1000.00", strip("balance"));
        assertEquals("800.00", strip("today_enable"));
        assertEquals("10.00", strip("risk"));
    }

    @Test
    public void aHallLaidOutBeforeItsFirstQuotePushShowsNoRows() {
        // the market holds the two stocks of the setup's push; this hall has had none yet
        View view = new AccountSummaryPage(trade, JTradeLogin.canvas).createView();
        // Measured and laid out at 480 by 800 so the ListView creates whatever rows its adapter
        // reports.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        assertEquals(0, ((ListView) view.findViewById(R.id.goodsList)).getChildCount());
    }
}
