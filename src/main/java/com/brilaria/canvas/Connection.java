/*
 * Keeps one socket to the trade server per instance. open connects only when not already
 * connected, using the address from setServer or else AppConfig's setting, and starts a daemon
 * reader thread that parses each framed reply and posts it to canvas.onResponse on the main
 * looper. send first calls open, then frames the body with PacketCodec.encode and writes it. open,
 * send and close are synchronized on the instance, so a write cannot interleave with a reconnect
 * or a close. Closing the socket makes the reader's blocked read throw, which ends that thread.
 */
package com.brilaria.canvas;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brilaria.codec.PacketCodec;
import com.ktool.AppConfig;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A socket to the trade server. A reader thread hands each reply to canvas.onResponse on the main
 * thread.
 */
public class Connection {
    private final MainCanvas canvas;
    /**
     * Set true only after the socket and its stream are in place; cleared by close.
     */
    public volatile boolean connected = false;
    /** Set by a login reply; the next reply shows the login toast. */
    public boolean showLoginSuccess = false;
    private boolean responded = false;
    private String host = null;
    private String port = null;
    private Socket socket;
    private OutputStream out;

    public Connection(MainCanvas canvas) {
        this.canvas = canvas;
    }

    /** Until this is called the server setting of AppConfig is used. */
    public void setServer(String host, String port) {
        this.host = host;
        this.port = port;
    }

    /** Opens the socket if it is closed; the account is only logged. */
    public synchronized void open(String account, String password) {
        if (connected) {
            return;
        }
        try {
            // Host and port fall back separately, so a null port alone uses AppConfig.serverPort;
            // a non-numeric port makes parseInt throw NumberFormatException, caught below as a
            // RuntimeException.
            Socket s = new Socket(host != null ? host : AppConfig.serverHost,
                    Integer.parseInt(port != null ? port : AppConfig.serverPort));
            socket = s;
            out = s.getOutputStream();
            connected = true;
            responded = false;
            // The reader gets s as a parameter, not the field, so it keeps reading its own socket
            // even after a later open replaces the field.
            Thread reader = new Thread(() -> read(s), "trade-reader");
            // Daemon, so a reader blocked on the socket does not keep the process alive.
            reader.setDaemon(true);
            reader.start();
        } catch (IOException | RuntimeException e) {
            // connected stays false on failure, so the next open or send tries again.
            Log.e("Connection", "connect failed for " + account + ": " + e);
        }
    }

    private void read(Socket s) {
        // Posting to the main looper makes onResponse always run on the UI thread, in the order
        // the frames were read.
        Handler main = new Handler(Looper.getMainLooper());
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            while (true) {
                // readShort and readInt are big-endian, matching PacketCodec.encode.
                short funId = in.readShort();
                byte[] body = new byte[in.readInt()];
                // readFully blocks until the whole body is in; end of stream in mid-frame throws
                // EOFException, which ends the loop.
                in.readFully(body);
                // funId and body are new on each pass, so each posted lambda holds its own frame.
                main.post(() -> canvas.onResponse(funId, body));
            }
        } catch (IOException e) {
            // Any IOException, including the one a close causes, ends the thread here.
            Log.i("Connection", "closed: " + e);
        }
    }

    /** Opens the socket when it is closed; a failed write closes it. */
    public synchronized void send(byte[] data, short funId) {
        // The empty account and password only reach the log line of a failed connect.
        open("", "");
        if (!connected) {
            return;
        }
        try {
            out.write(PacketCodec.encode(funId, data));
            out.flush();
        } catch (IOException e) {
            // The error is not passed on; the caller sees nothing and the next send reconnects.
            close();
        }
    }

    public void login(String account, String password, String captcha, String captchaId, boolean withCaptcha) {
        open(account, password);
        canvas.sendLogin(account, password, captcha, captchaId, withCaptcha);
    }

    public synchronized void close() {
        // Cleared first, so open and send see the closed state even when socket.close throws.
        connected = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.i("Connection", "close: " + e);
            }
            socket = null;
        }
    }

    /** Ends the session's connection; a login toast still due is dropped. */
    public void shutdown() {
        close();
        showLoginSuccess = false;
    }

    public void markResponded() {
        responded = true;
    }

    public void onLoginSuccess() {
        showLoginSuccess = true;
    }
}
