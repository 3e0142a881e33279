/*
 * Base for the trade screen's pages. The constructor stores the activity and canvas and makes an
 * inflater, and each subclass constructor then calls init itself to build rootView. Requests leave
 * either through the canvas or through post, which sends a message with the command in arg1 to the
 * trade screen's main handler. Replies come back through onResult. tradeDirection is static, so
 * every page reads and writes the same value.
 */
package com.lorsaren.trade;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import com.brilaria.canvas.MainCanvas;

/** A page of the trade screen: it builds its view, loads its data and takes the replies for it. */
public abstract class TradeNotifier {
    /** 0 buy, 1 sell: the direction of the next order. */
    public static int tradeDirection = 0;
    final JTradeActivity activity;
    final MainCanvas canvas;
    final LayoutInflater inflater;
    View rootView;
    /** 5 and 7 are the two StockTab pages; 0 any other. */
    int pageType = 0;

    TradeNotifier(JTradeActivity activity, MainCanvas canvas) {
        this.activity = activity;
        this.canvas = canvas;
        // Subclasses call init only after this returns and after their own fields are set, as
        // StockTab does with pageType and its adapter.
        this.inflater = LayoutInflater.from(activity);
    }

    protected abstract void init();

    public abstract void onResult(Object obj, int id);

    public abstract String getTitle();

    protected abstract void loadData();

    public abstract View createView();

    /** The type of the page the trade screen shows now. */
    final int getPageType() {
        // Gives 0 while the trade screen shows no page.
        return activity.currentPage == null ? 0 : activity.currentPage.pageType;
    }

    final void sendCommand(int command) {
        post(command);
    }

    /** Hands a command (arg1) to the trade screen's main handler. */
    public static void post(int command) {
        Handler handler = JTradeActivity.getMainHandler();
        // With no handler registered, the command is dropped without notice.
        if (handler != null) {
            // what is 0, arg1 carries the command, and arg2 is unused at 0.
            handler.sendMessage(handler.obtainMessage(0, command, 0));
        }
    }
}
