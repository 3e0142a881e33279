/*
 * Drives the real screens end to end under Robolectric, against a TradeServer started on a free
 * port before each test. Replies arrive on background threads, so helpers poll with waitFor and
 * idle the main looper between checks instead of asserting at once. login runs the whole path: the
 * login activity, typing, the started intent, then the trade screen until its fund strip and quote
 * list are filled. Tests then click views, call canvas requests directly or inject replies. They
 * read the texts, dialogs, toasts and started activities that follow. Static stores are reset in
 * setup so no state carries over between tests.
 */
package com.lorsaren.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilaria.canvas.StockItem;
import com.guangzheng.framework.HomeFramework;
import com.guangzheng.view.StockDetailPage;
import com.ktool.AppConfig;
import com.lorsaren.cjlh.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.TradeServer;

/** The jobs of the screens, each from JTradeLogin against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TradeScreensTest {
    /** A fresh stand-in server for each test, so that no test sees another's orders. */
    @Before
    public void startServer() throws Exception {
        AppConfig.serverHost = "127.0.0.1";
        // Port 0 lets the server take any free port, and the port it returns is the one the app
        // dials.
        AppConfig.serverPort = String.valueOf(TradeServer.start(0, "stubs"));
        // The stores are static, so without this reset quotes from an earlier test would still be
        // listed.
        JTradeActivity.market = JTradeActivity.contractStore = new QuoteStore();
        JTradeActivity.userInfo = null;
    }

    static void waitFor(BooleanSupplier condition) {
        // Ten-second limit; a condition still false then fails the test with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs the work that background threads posted to the main looper, which is
            // where the screens change.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static Intent nextStarted(Activity activity) {
        // A one-element array lets the lambda hand the intent out, because captured locals must be
        // effectively final.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    static JTradeLogin startLogin() {
        return Robolectric.buildActivity(JTradeLogin.class).setup().get();
    }

    static void typeLogin(JTradeLogin login, String account, String password, boolean captcha) {
        if (captcha) {
            TextView shown = login.findViewById(R.id.login_code_view);
            // The captcha text comes from the server, so the helper waits until it shows and then
            // copies it into the input.
            waitFor(() -> shown.length() > 0);
            ((EditText) login.findViewById(R.id.login_code)).setText(shown.getText());
        }
        ((EditText) login.findViewById(R.id.login_account)).setText(account);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Logs in and opens the trade screen with its fund strip and quote list filled. */
    static JTradeActivity login(String account, boolean captcha) {
        String port = AppConfig.serverPort;
        if (!captcha) {
            // nothing listens on port 1: no captcha is shown, so none is sent
            AppConfig.serverPort = "1";
        }
        JTradeLogin login = startLogin();
        // Restored once the login activity is built, so only the activity's start saw port 1.
        AppConfig.serverPort = port;
        typeLogin(login, account, "123456", captcha);
        // The trade screen is built from the intent the login screen started, as the system would
        // start it.
        JTradeActivity trade = Robolectric.buildActivity(JTradeActivity.class, nextStarted(login)).setup().get();
        LinearLayout strip = trade.findViewById(R.id.accountLayout);
        ListView quotes = trade.findViewById(R.id.goodsList);
        // Nine strip items and three quote rows show that both the fund reply and the quote reply
        // have reached the screen.
        waitFor(() -> strip.getChildCount() == 9 && quotes.getAdapter().getCount() == 3);
        return trade;
    }

    private static String stripValue(JTradeActivity trade, int i) {
        LinearLayout item = (LinearLayout) ((LinearLayout) trade.findViewById(R.id.accountLayout)).getChildAt(i);
        return ((TextView) item.getChildAt(1)).getText().toString();
    }

    private static AccountSummaryPage hall(JTradeActivity trade) {
        return (AccountSummaryPage) trade.currentPage;
    }

    private static View content(JTradeActivity trade) {
        // The page shown at the moment is the first child of the content frame.
        return ((ViewGroup) trade.findViewById(R.id.content)).getChildAt(0);
    }

    private static String text(JTradeActivity trade, int id) {
        return ((TextView) trade.findViewById(id)).getText().toString();
    }

    private static View quoteRow(JTradeActivity trade, int position) {
        ListView quotes = trade.findViewById(R.id.goodsList);
        // Asks the adapter for a new row view. The row is not attached to the list, but its click
        // listeners still work.
        return quotes.getAdapter().getView(position, null, quotes);
    }

    private static AlertDialog dialogSaying(String message) {
        // Waits for the latest dialog to show exactly this message, so an earlier dialog does not
        // count.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void loginWithCaptchaOpensTheHallAndRemembersThePassword() {
        JTradeLogin login = startLogin();
        TextView shown = login.findViewById(R.id.login_code_view);
        waitFor(() -> shown.length() > 0);
        String first = shown.getText().toString();
        // Clicking the captcha asks for a new one; the wait checks that its text changes.
        shown.performClick();
        waitFor(() -> !shown.getText().toString().equals(first));
        ((CheckBox) login.findViewById(R.id.login_remember)).setChecked(true);
        typeLogin(login, "10001", "123456", true);
        JTradeActivity trade = Robolectric.buildActivity(JTradeActivity.class, nextStarted(login)).setup().get();
        LinearLayout strip = trade.findViewById(R.id.accountLayout);
        waitFor(() -> strip.getChildCount() == 9 && JTradeActivity.getQuotes().getStocks().size() == 3);
        assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("10001", stripValue(trade, 0));
        assertEquals("正常", stripValue(trade, 1));
        assertEquals("500000.00", stripValue(trade, 2));
        assertEquals("白银延期", JTradeActivity.getQuotes().findStock("AG5KG").name);
        assertEquals(View.GONE, trade.findViewById(R.id.progress).getVisibility());

        JTradeLogin again = startLogin();
        assertEquals("10001", ((EditText) again.findViewById(R.id.login_account)).getText().toString());
        assertEquals("123456", ((EditText) again.findViewById(R.id.login_password)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsTheServerMessageAndStays() {
        JTradeLogin login = startLogin();
        typeLogin(login, "10001", "654321", false);
        dialogSaying("账号或密码错误").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No started activity and a login screen that is not finishing mean the wrong password
        // kept the user on login.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(!login.isFinishing());
    }

    @Test
    public void doubleTapOnTheFundStripOpensTheAccountDetail() {
        JTradeActivity trade = login("10001", true);
        View scroll = trade.findViewById(R.id.accountScrollview);
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart, each a down and then an up 10 ms later at the same point, form a
        // double tap.
        for (long at : new long[]{t, t + 100}) {
            scroll.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0));
            scroll.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        Intent detail = shadowOf(trade).getNextStartedActivity();
        JTradeAccountInfo info = Robolectric.buildActivity(JTradeAccountInfo.class, detail).setup().get();
        ListView list = (ListView) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(9, list.getAdapter().getCount());
        assertEquals("交易账号：10001", list.getAdapter().getItem(0));
    }

    /** J6, J7, J8: an order from a quote row, the hall's income after it, and the two tabs. */
    @Test
    public void orderFromAQuoteRowRecomputesTheHallAndFillsTheTabs() {
        JTradeActivity trade = login("10001", true);
        AccountSummaryPage hall = hall(trade);
        // Row 0 is AG5KG. Its buy click opens the order page on that stock with direction 0,
        // priced from the sell side at 5212.
        quoteRow(trade, 0).findViewById(R.id.buy_layout).performClick();
        assertEquals("白银延期 AG5KG", text(trade, R.id.order_name));
        assertEquals("买入", text(trade, R.id.order_direction));
        assertEquals("5212", text(trade, R.id.order_price));
        ((EditText) trade.findViewById(R.id.order_price)).setText("5222");
        ((EditText) trade.findViewById(R.id.order_amount)).setText("2");
        trade.findViewById(R.id.order_submit).performClick();
        // The 301 reply fills the result line, so waiting for its text means the order has been
        // answered.
        waitFor(() -> text(trade, R.id.order_result).startsWith("委托成功"));

        // The title click returns to the hall.
        trade.findViewById(R.id.title_text).performClick();
        assertEquals(hall.rootView, content(trade));
        assertEquals("交易大厅", text(trade, R.id.title_text));
        // bought 2 at 5222, valued at the sell price 5212, unit 5: 5 * (5212 - 5222) * 2
        waitFor(() -> "-100.00".equals(stripValue(trade, 6)));
        // Strip items 2 and 7 both drop by the 100 loss, from 500000.00 to 499900.00.
        assertEquals("499900.00", stripValue(trade, 2));
        assertEquals("499900.00", stripValue(trade, 7));
        ListView holdings = (ListView) hall.getTabOne().createView();
        assertEquals(1, holdings.getAdapter().getCount());

        TradeNotifier entrusts = hall.getTabTwo();
        trade.showPage(entrusts.createView(), entrusts.getTitle(), null, entrusts);
        // The entrust tab ends up with one line, the order just sent.
        waitFor(() -> ((ListView) entrusts.createView()).getAdapter().getCount() == 1);
    }

    @Test
    public void sellFromARowAndTheHallLayoutsOpenTheOrderPage() {
        JTradeActivity trade = login("10001", true);
        // Row 1 is AU9999, and a sell is priced from the buy side at 452.30.
        quoteRow(trade, 1).findViewById(R.id.sell_layout).performClick();
        assertEquals("黄金9999 AU9999", text(trade, R.id.order_name));
        assertEquals("卖出", text(trade, R.id.order_direction));
        assertEquals("452.30", text(trade, R.id.order_price));

        trade.findViewById(R.id.title_text).performClick();
        // This buy_layout is looked up in the activity's own view tree. It opens the order on the
        // still-selected AU9999 as a buy, priced from the sell side at 452.50.
        trade.findViewById(R.id.buy_layout).performClick();
        assertEquals("黄金9999 AU9999", text(trade, R.id.order_name));
        assertEquals("买入", text(trade, R.id.order_direction));
        assertEquals("452.50", text(trade, R.id.order_price));
    }

    @Test
    public void fastSellFromAQuoteDetailOpensTheOrderPageOnThatStock() {
        login("10001", true);
        // the fast-trade checks the hall posted at login run before the request is made
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Static fields of the detail page hold the market and code that the fastSell intent acts
        // on.
        StockDetailPage.marketId = 6;
        StockDetailPage.stockCode = "AUTD";
        Intent fast = new Intent("fastSell").setClass(RuntimeEnvironment.getApplication(), JTradeActivity.class);
        JTradeActivity trade = Robolectric.buildActivity(JTradeActivity.class, fast).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("黄金延期 AUTD", text(trade, R.id.order_name));
        assertEquals("卖出", text(trade, R.id.order_direction));
        // marketId reads 0 afterwards, so the detail page's market is cleared once the order page
        // has opened.
        assertEquals(0, StockDetailPage.marketId);
    }

    /** J10: a query's reply reaches the page shown; a failed command shows the server's message. */
    @Test
    public void queriesReachThePageShownAndErrorsShowTheirMessage() {
        JTradeActivity trade = login("10001", true);
        TradeNotifier tab = hall(trade).getTabTwo();
        trade.showPage(tab.createView(), tab.getTitle(), null, tab);
        // The stock list reply reaches the entrust tab because that tab is the page shown, so the
        // tab lists the reply's three rows.
        JTradeLogin.canvas.requestStockList();
        waitFor(() -> ((ListView) tab.createView()).getAdapter().getCount() == 3);
        // No entrust 42 exists, so the server's error message appears in a dialog.
        JTradeLogin.canvas.cancelEntrust("42");
        dialogSaying("委托不存在");
    }

    @Test
    public void passwordChangeShowsErrorsThenEndsAtLogin() {
        JTradeActivity trade = login("10001", true);
        // A wrong old password only shows a dialog and keeps the screen; the correct one ends at
        // login.
        JTradeLogin.canvas.sendModifyPassword("000000", "654321");
        dialogSaying("原口令不正确!").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JTradeLogin.canvas.sendModifyPassword("123456", "654321");
        dialogSaying("密码修改成功，请重新登录。").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(JTradeLogin.class.getName(), nextStarted(trade).getComponent().getClassName());
        assertTrue(trade.isFinishing());
    }

    @Test
    public void passwordChangeOnASessionTheServerNoLongerHoldsClosesItAtLogin() {
        JTradeActivity trade = login("10001", true);
        // the stand-in's answer to a request whose session it has dropped
        JTradeLogin.canvas.onResponse((short) 202, "-1\1会话不存在，请重新登录\1".getBytes(StandardCharsets.UTF_8));
        dialogSaying("会话不存在，请重新登录").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(JTradeLogin.class.getName(), nextStarted(trade).getComponent().getClassName());
        // Besides returning to login, the dropped session closes the canvas's connection.
        assertTrue(!JTradeLogin.canvas.connection.connected);
    }

    @Test
    public void logoutEndsTheSessionAtLogin() {
        JTradeActivity trade = login("10001", true);
        // The left title button logs out.
        trade.findViewById(R.id.title_left).performClick();
        assertEquals(JTradeLogin.class.getName(), nextStarted(trade).getComponent().getClassName());
        assertTrue(trade.isFinishing());
        assertTrue(!JTradeLogin.canvas.connection.connected);
    }

    /** J13: more than 10 unanswered requests close the connection and end at the login screen. */
    @Test
    public void watchdogClosesAnUnansweredConnection() throws InterruptedException {
        JTradeActivity trade = login("10001", true);
        // Eleven requests go out, one more than ten; the test then waits 3.5 s of real time before
        // checking the connection.
        for (int i = 0; i < 11; i++) {
            JTradeLogin.canvas.requestModuleInfo();
        }
        Thread.sleep(3500);
        assertTrue(!JTradeLogin.canvas.connection.connected);
        assertEquals(JTradeLogin.class.getName(), nextStarted(trade).getComponent().getClassName());
    }

    /** J14: quote flag "0" refreshes the list by 507. */
    @Test
    public void quoteFlagZeroRefreshesTheListBy507() throws InterruptedException {
        login("10001", true);
        // the replies still under way land first
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        StockItem silver = JTradeActivity.getQuotes().findStock("AG5KG");
        // Zeroing lastPrice lets the wait detect the next refresh, which writes 5211 back.
        silver.lastPrice = "0";
        // Advancing the looper five seconds runs whatever delayed work is posted on it within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> "5211".equals(silver.lastPrice));
    }

    /** J14: quote flag "1" subscribes on the quote client, AG5KG as AG5, and takes its pushes. */
    @Test
    public void quoteFlagOneSubscribesAndTakesPushedQuotes() {
        // Account 10002 logs in without a captcha, and with this account the quote client
        // subscribes.
        login("10002", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The stock is stored under AG5, the code used on the quote client.
        StockItem silver = JTradeActivity.getQuotes().findStock("AG5");
        assertNotNull(silver);
        assertTrue(HomeFramework.instance.mainView.quoteClient.connected);
        silver.lastPrice = "0";
        waitFor(() -> "5211".equals(silver.lastPrice));
        // its pushes would otherwise reach the next tests' stores
        HomeFramework.instance.mainView.quoteClient.close();
    }
}
