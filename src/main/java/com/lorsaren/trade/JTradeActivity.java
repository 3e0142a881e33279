/*
 * The trade screen keeps static state shared with the engine and other screens: the account, the
 * login's 203 reply, and one QuoteStore that market and contractStore both name. onCreate builds
 * two main-looper handlers: mainHandler takes commands in arg1 and passes them to onCommand;
 * tradeHandler takes a reply in obj with its function id in arg1 and passes it to onReply. The
 * hall is shown first and is the only page that receives quotes, which are pushed to it one stock
 * at a time. A repeating task calls syncStockCodes every five seconds until stopRefresh.
 */
package com.lorsaren.trade;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brilaria.canvas.MainCanvas;
import com.brilaria.canvas.StockItem;
import com.brilaria.quote.StockSubscriber;
import com.lorsaren.bacai.UiHelper;
import com.lorsaren.cjlh.R;

import java.util.List;

/**
 * The trade screen: a title bar over the page shown, the trading hall first. Replies and commands
 * reach it through its two handlers.
 */
public final class JTradeActivity extends Activity {
    /**
     * Milliseconds between two syncStockCodes calls.
     */
    private static final long REFRESH_MILLIS = 5000;
    public static String account = "";
    /** The 203 reply of the login; the hall shows it when the screen opens. */
    public static TradeMessage userInfo = null;
    public static String tradeId = "";
    public static QuoteStore market = new QuoteStore();
    /**
     * The same object as market, not a copy.
     */
    public static QuoteStore contractStore = market;
    /**
     * Static so that other classes can post to the latest screen; each onCreate replaces them.
     */
    private static Handler mainHandler;
    private static Handler tradeHandler;

    private MainCanvas canvas;
    private AccountSummaryPage hall;
    /**
     * Set by showPage; onReply passes most replies to it.
     */
    TradeNotifier currentPage;
    private TextView titleView;
    private Button leftButton;
    private Button rightButton;
    private FrameLayout content;
    private View progress;
    private String accountStatus = "";
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards refreshQuote so that only one refreshTask chain is ever queued.
     */
    private boolean refreshing = false;
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            canvas.syncStockCodes();
            // The task schedules itself again after each run; stopRefresh removes the pending post
            // to break the chain.
            refreshHandler.postDelayed(this, REFRESH_MILLIS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trade_main);
        // Set before any page loads, so onReply and UiHelper find this screen.
        UiHelper.activity = this;
        // Takes the engine the login screen created, so the login screen must have run first.
        canvas = JTradeLogin.canvas;
        // onCommand returns true, so the handler treats each message as handled.
        mainHandler = new Handler(Looper.getMainLooper(), this::onCommand);
        tradeHandler = new Handler(Looper.getMainLooper(), m -> {
            onReply(m.obj, m.arg1);
            return true;
        });
        titleView = (TextView) findViewById(R.id.title_text);
        leftButton = (Button) findViewById(R.id.title_left);
        rightButton = (Button) findViewById(R.id.title_right);
        content = (FrameLayout) findViewById(R.id.content);
        progress = findViewById(R.id.progress);
        hall = new AccountSummaryPage(this, canvas);
        // showPage needs content and titleView, so it must follow the findViewById calls; it also
        // calls hall.loadData.
        showPage(hall.createView(), hall.getTitle(), null, hall);
        // The left button becomes logout and the right one is hidden.
        setTitleButtons(4, -1, null);
        if (userInfo != null) {
            // Passed to the hall as if it had just arrived with id 203.
            hall.onResult(userInfo, 203);
        }
        // Quotes that arrived before this screen existed are already in the store; this shows them
        // with id 204.
        pushQuotes(market.getStocks(), 204);
        refreshQuote();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen opened on top may have replaced UiHelper.activity; resuming sets it back.
        UiHelper.activity = this;
    }

    @Override
    protected void onDestroy() {
        // Stops the repeating task, so syncStockCodes does not keep running after the screen is
        // gone.
        stopRefresh();
        super.onDestroy();
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static Handler getTradeHandler() {
        return tradeHandler;
    }

    public static QuoteStore getQuotes() {
        return market;
    }

    private boolean onCommand(Message msg) {
        // Unknown codes are ignored; 34837, 34849 and 64 all return to the login screen.
        switch (msg.arg1) {
            case 10002:
                hideProgress();
                break;
            case 20400:
                canvas.queryStock(null);
                break;
            case 22:
                canvas.queryCancelList();
                break;
            case 34837:
            case 34849:
            case 64:
                backToLogin();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Quotes update the store, shown or not, and reach the hall one stock at a time; the hall
     * takes 203, 501 and 505; 999 ends the session; any other reply goes to the page shown, unless
     * that is the hall.
     */
    public static void onReply(Object obj, int id) {
        // screen is null while the login screen, or any other activity, is in front.
        JTradeActivity screen = UiHelper.activity instanceof JTradeActivity ? (JTradeActivity) UiHelper.activity : null;
        // Quote ids 204, 507 and 700 update the store even with no trade screen in front, so the
        // store is current when one opens; obj must then be a TradeMessage.
        if (id == 204 || id == 507 || id == StockSubscriber.SUBSCRIBE) {
            List<StockItem> updated = market.update((TradeMessage) obj);
            if (screen != null) {
                screen.pushQuotes(updated, id);
            }
        } else if (screen == null) {
            // All other replies are dropped while no trade screen is in front.
            return;
        } else if (id == 203 || id == 501 || id == 505) {
            screen.hall.onResult(obj, id);
        } else if (id == 999) {
            screen.canvas.closeSession();
        } else if (screen.currentPage != screen.hall) {
            screen.currentPage.onResult(obj, id);
        }
    }

    private void pushQuotes(List<StockItem> stocks, int id) {
        for (StockItem stock : stocks) {
            // Each stock goes to the hall as its own result, with the same id.
            hall.onResult(stock, id);
        }
    }

    /** Shows the view under the title and has the page load its data. */
    public void showPage(View view, String title, View.OnClickListener titleListener, TradeNotifier page) {
        // A view can have only one parent and Android throws on a second one, so the view is
        // detached from any old parent first.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // Only one page view is shown at a time.
        content.removeAllViews();
        content.addView(view);
        titleView.setText(title);
        titleView.setOnClickListener(titleListener);
        // Set before loadData, so from here on onReply routes replies to the new page.
        currentPage = page;
        page.loadData();
    }

    /** -1 hides a button; type 4 is the logout button; any other type calls the listener. */
    public void setTitleButtons(int left, int right, View.OnClickListener listener) {
        setTitleButton(leftButton, left, listener);
        setTitleButton(rightButton, right, listener);
    }

    private void setTitleButton(Button button, int type, View.OnClickListener listener) {
        // GONE, so a hidden button takes no space in the title bar.
        button.setVisibility(type == -1 ? View.GONE : View.VISIBLE);
        if (type == 4) {
            button.setText("退出");
            // Type 4 ignores the listener passed in.
            button.setOnClickListener(v -> canvas.requestLogout());
        } else {
            // Every other type gets the listener; -1 gets it too but stays hidden.
            button.setOnClickListener(listener);
        }
    }

    public void hideProgress() {
        progress.setVisibility(View.GONE);
    }

    public void setAccountStatus(String status) {
        accountStatus = status;
    }

    /** "fastBuy" or "fastSell" when a quote detail page opened this screen for a fast trade. */
    public String getFastTradeAction() {
        // null when the intent had no action, as with the intent JTradeLogin builds.
        return getIntent().getAction();
    }

    /** Starts, once, the repeating syncStockCodes. */
    public void refreshQuote() {
        if (!refreshing) {
            refreshing = true;
            // post rather than run, so the first sync happens after the current main-thread work,
            // such as onCreate, returns.
            refreshHandler.post(refreshTask);
        }
    }

    public void stopRefresh() {
        refreshing = false;
        refreshHandler.removeCallbacks(refreshTask);
    }

    public void backToLogin() {
        // Stopped here as well as in onDestroy, so no sync runs while the login screen opens.
        stopRefresh();
        startActivity(new Intent(this, JTradeLogin.class));
        // finish removes this screen, so going back does not return to it.
        finish();
    }
}
