/*
 * Creating a HomeFramework builds a MainView whose QuoteClient is a Connection on the same canvas,
 * so quote pushes reach onResponse the same way trade replies do. Other code reaches that client
 * through the static instance.
 */
package com.guangzheng.framework;

import com.brilaria.canvas.Connection;
import com.brilaria.canvas.MainCanvas;

/**
 * Stand-in for the quote program that hosts the trade screens: only its quote client, which the
 * trade engine connects and subscribes through. JTradeLogin creates it with the engine.
 */
public final class HomeFramework {
    /**
     * Replaced each time JTradeLogin.onCreate runs, and with it the quote client.
     */
    public static HomeFramework instance;
    public final MainView mainView;

    public HomeFramework(MainCanvas canvas) {
        this.mainView = new MainView(canvas);
    }

    public static final class MainView {
        /** The host's own quote screen; it never runs here. */
        public boolean quoteRunning = false;
        public final QuoteClient quoteClient;

        MainView(MainCanvas canvas) {
            this.quoteClient = new QuoteClient(canvas);
        }
    }

    /** A connection to the quote server (the trade server's address); pushes reach the engine. */
    public static final class QuoteClient extends Connection {
        QuoteClient(MainCanvas canvas) {
            super(canvas);
        }

        public void connect() {
            // The empty account and password only reach the log of a failed connect; the address
            // comes from setServer or AppConfig.
            open("", "");
        }
    }
}
