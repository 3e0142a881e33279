/*
 * Timer task that MainCanvas schedules every three seconds; it reads the idleTicks counter that
 * each sent request raises and each non-empty reply zeroes.
 */
package com.brilaria.canvas;

import android.util.Log;

import com.lorsaren.bacai.UiHelper;

import java.util.TimerTask;

// Closes the connection when more than 10 requests went unanswered
final class ConnectionWatchdog extends TimerTask {
    final MainCanvas canvas;

    ConnectionWatchdog(final MainCanvas canvas) {
        super();
        this.canvas = canvas;
    }

    @Override
    public final void run() {
        if (canvas.idleTicks > 10) {
            // Zeroed before closing so the count starts over for the next connection.
            canvas.idleTicks = 0;
            canvas.connection.close();
            UiHelper.sendEvent(64);
            Log.d("JMainCanvas", "Close Connect[No Responses]");
        }
    }
}
