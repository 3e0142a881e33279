/*
 * Every call relies on the static activity being the screen in front; both screens set it in
 * onCreate and onResume. sendEvent picks the login handler only when the login screen is in front,
 * and otherwise the trade screen's main handler.
 */
package com.lorsaren.bacai;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.widget.Toast;

import com.lorsaren.trade.JTradeActivity;
import com.lorsaren.trade.JTradeLogin;
import com.lorsaren.trade.TradeMessage;

/** Reaches the screen shown now: its handler, a dialog, a toast. */
public final class UiHelper {
    /** The login screen or the trade screen, whichever is shown. */
    public static Activity activity;

    private UiHelper() {
    }

    /** Hands the event, as arg1, to the handler of the screen shown. */
    public static void sendEvent(int event) {
        // Before any trade screen has been created, getMainHandler returns null and the event is
        // dropped.
        Handler handler = activity instanceof JTradeLogin ? JTradeLogin.getHandler() : JTradeActivity.getMainHandler();
        if (handler != null) {
            // what is 0; the event travels in arg1, which both screens' handlers switch on.
            handler.sendMessage(handler.obtainMessage(0, event, 0));
        }
    }

    /** Shows the text in a dialog; the event is sent when it closes. */
    public static void showMessage(String text, int event) {
        new AlertDialog.Builder(activity)
                .setMessage(text)
                .setPositiveButton("确定", null)
                .setOnDismissListener(d -> sendEvent(event))
                .show();
    }

    /** An error shows its message; any other reply goes to the trade screen's routing. */
    public static void showResult(TradeMessage msg, int funId) {
        // Success is exactly "0"; any other code, null included, shows the message.
        if (!"0".equals(msg.errorCode)) {
            showMessage(msg.getMessage(), 0);
        } else {
            JTradeActivity.onReply(msg, funId);
        }
    }

    public static void showToast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
}
