/*
 * Builds and sends trading requests and routes their replies. Most request methods set
 * currentFunId, give requestBuilder a key list and then one value per key in that order, and hand
 * the built bytes to sendBytes, which counts them in idleTicks and sends them tagged with that id.
 * Replies enter through onResponse, are split by splitFields and decodeField, and dispatchResponse
 * acts on them by function id. A successful login (201) chains to 203, then 506, then a stock
 * query (204), with pendingLoginInit and quoteRequested holding the last two steps to once.
 * Session values live in the static sessionHolder and packetCodec.
 */
package com.brilaria.canvas;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.brilaria.codec.PacketCodec;
import com.brilaria.protocol.RequestBuilder;
import com.brilaria.protocol.ResponseReader;
import com.brilaria.protocol.ResponseStore;
import com.brilaria.quote.StockSubscriber;
import com.brilaria.quote.model.StockCode;
import com.guangzheng.framework.HomeFramework;
import com.ktool.AppConfig;
import com.ktool.ByteUtils;
import com.ktool.PasswordEncoder;
import com.lorsaren.bacai.UiHelper;
import com.lorsaren.trade.JTradeActivity;
import com.lorsaren.trade.JTradeLogin;
import com.lorsaren.trade.TradeMessage;
import com.lorsaren.trade.TradeNotifier;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.Vector;

public final class MainCanvas {
    /**
     * Static and shared by every instance; holds the account and encoded password that loginWith
     * sets and most requests send as "password". The Context constructor replaces it with a fresh
     * codec.
     */
    public static PacketCodec packetCodec = new PacketCodec();
    /**
     * Static session state written by sendLogin and by the 201, 203 and 506 replies, and read by
     * most request builders.
     */
    private static final SessionInfo sessionHolder = new SessionInfo();
    private RequestBuilder requestBuilder;
    /**
     * Store handed to responseReader in the constructors; outputStore below is the one onResponse
     * loads with each reply's fields.
     */
    private ResponseStore inputStore;
    private ResponseStore outputStore;
    public ResponseReader responseReader;
    public StringBuffer debugBuffer;
    public TradeRecord tradeRecord;
    /**
     * Stock code that updateTradeRecord compares against; while it is empty any record is
     * accepted.
     */
    public String lastStockCode = "";
    public String[] cachedParams = null;
    public boolean ready = true;
    public boolean loggedIn = false;
    public boolean busy = false;
    /**
     * Monitor that updateTradeRecord notifies after copying a new record.
     */
    private Object lock;
    public Connection connection;
    public SecondaryConnection altConnection;
    private String[] loginParams;
    /**
     * Function id of the request being built, passed to connection.send with its bytes; each
     * request method sets it before sendBytes, and -1 means none yet.
     */
    private short currentFunId;
    public boolean connected;
    /**
     * Requests sent since the last non-empty reply: sendBytes raises it, dispatchResponse and
     * stopTimer zero it, and ConnectionWatchdog, in this package, closes the connection once it
     * passes 10.
     */
    int idleTicks = 0;
    /**
     * Wall-clock milliseconds of the last non-empty reply.
     */
    private long lastReceiveTime;
    /**
     * Runs ConnectionWatchdog; null while no watchdog is scheduled, which queryStock and sendLogin
     * test before starting one.
     */
    private Timer heartbeatTimer;
    /**
     * Set once the 506 reply has sent the first stock query; cleared by clearQuoteFlag and
     * refreshAfterQuote so the next 506 reply queries again.
     */
    private boolean quoteRequested;
    /**
     * True once a 203 reply has sent its 506 request; the 201 reply clears it, so 506 goes out
     * once per login.
     */
    private boolean pendingLoginInit;
    private Context context;

    /**
     * Without a context, requestBuilder uses its no-argument constructor and packetCodec keeps
     * whatever codec the static field already holds.
     */
    public MainCanvas() {
        this.requestBuilder = new RequestBuilder();
        this.inputStore = new ResponseStore();
        this.outputStore = new ResponseStore();
        this.responseReader = new ResponseReader(this.inputStore);
        this.debugBuffer = new StringBuffer();
        this.tradeRecord = new TradeRecord();
        this.lock = new Object();
        this.connection = null;
        this.altConnection = null;
        this.loginParams = null;
        this.currentFunId = -1;
        this.connected = false;
        this.lastReceiveTime = 0L;
        this.heartbeatTimer = null;
        this.quoteRequested = false;
        this.pendingLoginInit = false;
        Log.i("JMainCanvas", "JMainCanvas构造函数执行");
        this.connection = new Connection(this);
        this.altConnection = new SecondaryConnection(this);
    }

    /**
     * Sets the same defaults, then replaces requestBuilder with one built from the context, the
     * stores and reader with fresh ones, and the static packetCodec with a new codec, so building
     * an instance this way resets packetCodec for all instances.
     */
    public MainCanvas(Context context) {
        this.requestBuilder = new RequestBuilder();
        this.inputStore = new ResponseStore();
        this.outputStore = new ResponseStore();
        this.responseReader = new ResponseReader(this.inputStore);
        this.debugBuffer = new StringBuffer();
        this.tradeRecord = new TradeRecord();
        this.lock = new Object();
        this.connection = null;
        this.altConnection = null;
        this.loginParams = null;
        this.currentFunId = -1;
        this.connected = false;
        this.lastReceiveTime = 0L;
        this.heartbeatTimer = null;
        this.quoteRequested = false;
        this.pendingLoginInit = false;
        Log.i("JMainCanvas", "JMainCanvas构造函数执行");
        this.context = context;
        this.connection = new Connection(this);
        this.altConnection = new SecondaryConnection(this);
        this.requestBuilder = new RequestBuilder(this.context);
        packetCodec = new PacketCodec();
        this.inputStore = new ResponseStore();
        this.outputStore = new ResponseStore();
        this.responseReader = new ResponseReader(this.inputStore);
    }

    // Fields are separated by byte 1 unless a backslash escapes it
    private static Vector splitFields(byte[] bytes) {
        // j is the index of the previous separator, starting at -1 so the first field begins at
        // byte 0. Example: bytes a b 1 c 1 give "ab" at i=2 (copy length 2-(-1)-1=2) and "c" at
        // i=4; bytes after the last separator are dropped, since only byte 1 closes a field.
        Vector vector = new Vector();
        int j = -1;

        char c;
        String next = null;
        for(int i = 0; i < bytes.length; i++) {
            c = (char)bytes[i];
            // Byte 1 stays inside the field when an odd number of backslashes precede it, as each
            // pair is one escaped backslash.
            int slashes = 0;
            // Walks left while the preceding bytes are backslashes (92), stopping at the start of
            // the array; for bytes a \ \ 1 it counts 2, so that 1 is a real separator and the
            // field a\\ decodes to a\.
            while (c == 1 && i - slashes > 0 && bytes[i - slashes - 1] == 92) {
                slashes++;
            }
            if (c == 1 && slashes % 2 == 0) {
                int numberOfBytesToCopy = i - j - 1;
                if (numberOfBytesToCopy > bytes.length) {
                    numberOfBytesToCopy = bytes.length;
                }

                try {
                    // An empty field, such as two separators in a row, is added as a single space
                    // rather than an empty string.
                    next = numberOfBytesToCopy <= 0 ? " " : new String(bytes, ++j, numberOfBytesToCopy, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // the previous field is used again
                }

                next = decodeField(next);
                vector.addElement(next);
                // The separator's index becomes the start point for the next field.
                j = i;
            }
        }

        return vector;
    }

    private void sendSessionRequest(int funId) {
        Log.e("JMainCanvas", ".onRequest203_502_506_509_511(" + funId + ")");
        // Used for 502 and 506: five session values in key order, with the encoded password stored
        // in packetCodec.
        String[] keys = new String[]{"user_session_id", "account", "password", "user_session_info", "mid_code"};
        // Set before sendBytes, which tags the packet with it.
        this.currentFunId = (short)funId;
        this.requestBuilder.setKeys(keys);
        this.requestBuilder.addValue(sessionHolder.getSessionId());
        this.requestBuilder.addValue(JTradeActivity.account);
        this.requestBuilder.addValue(packetCodec.getPassword());
        this.requestBuilder.addValue(sessionHolder.getSessionInfo());
        this.requestBuilder.addValue(sessionHolder.getMidCode());
        byte[] bytes = ByteUtils.toBytes(this.requestBuilder.build());
        this.sendBytes(bytes);
    }

    private void sendStockRequest(String stockCode, int funId) {
        Log.e("onRequest", "---------onRequest204_507_508_510-----------");
        // Like sendSessionRequest with stock_code inserted fourth; callers pass 204, 507 or 508,
        // and a null code is sent as an empty string, as queryStock(null), syncStockCodes and
        // requestStockList do.
        String[] keys = new String[]{"user_session_id", "account", "password", "stock_code", "user_session_info", "mid_code"};
        this.currentFunId = (short)funId;
        this.requestBuilder.setKeys(keys);
        this.requestBuilder.addValue(sessionHolder.getSessionId());
        this.requestBuilder.addValue(JTradeActivity.account);
        this.requestBuilder.addValue(packetCodec.getPassword());
        this.requestBuilder.addValue(stockCode == null ? "" : stockCode);
        this.requestBuilder.addValue(sessionHolder.getSessionInfo());
        this.requestBuilder.addValue(sessionHolder.getMidCode());
        byte[] bytes = ByteUtils.toBytes(this.requestBuilder.build());
        this.sendBytes(bytes);
    }

    /**
     * Synchronized so replies are handled one at a time on this instance. An empty field list is
     * ignored entirely and leaves idleTicks raised, so for the watchdog it counts as no answer.
     */
    private synchronized void dispatchResponse(short funId, Vector fields) {
        Log.e("JMainCanvas", "m_funID=" + funId);
        if(fields.size() > 0) {
            // Any non-empty reply, error or not, zeroes the unanswered-request count.
            idleTicks = 0;
            this.lastReceiveTime = System.currentTimeMillis();
            // A 202 error is handled in its own case, which ends the session on code -1.
            if (funId != 202 && this.responseReader.hasError(fields)) {
                // errorCode must be numeric text, as Integer.parseInt throws on anything else and
                // the exception leaves this method.
                TradeMessage tradeMessage =
                        new TradeMessage(Integer.parseInt(this.responseReader.errorCode), this.responseReader.errorMessage);
                tradeMessage.setFunId(funId);
                // Login errors go to a message box (34840); every other error is shown as a result
                // for its function id.
                if (funId == 201) {
                    UiHelper.showMessage(tradeMessage.getMessage(), 34840);
                }
                else {
                    UiHelper.showResult(tradeMessage, funId);
                }
            }
            else {
                switch (funId) {
                    // Captcha reply: the four values go to the login screen's handler with arg1
                    // 100, and the session is marked active.
                    case 100: {
                        try {
                            String[] keys = new String[]{"valid_code_exist", "valid_code", "valid_code_len", "valid_id"};
                            ValidCodeResult result = new ValidCodeResult();
                            result.codeExist = this.responseReader.getValue(keys[0], 0);
                            result.code = this.responseReader.getValue(keys[1], 0);
                            result.codeLength = this.responseReader.getValue(keys[2], 0);
                            result.validId = this.responseReader.getValue(keys[3], 0);
                            Message vcResult = new Message();
                            vcResult.arg1 = 100;
                            vcResult.obj = result;
                            JTradeLogin.getHandler().sendMessage(vcResult);
                            this.connection.markResponded();
                            sessionHolder.setActive(true);
                        } catch (Exception ex) {
                            Log.e("JMainCanvas", "获取对方交易员ID出现异常，原因是：" + ex.toString(), ex);
                            break;
                        }
                        break;
                    }
                    // The module info reply from requestModuleInfo needs no action.
                    case 200:
                        break;
                    case 201: {
                        try {
                            // user_session_info appears twice, so index 6 is never read;
                            // setLoginInfo takes indexes 0 to 5, 7, 9 and 10, and index 8 is the
                            // account.
                            String[] keys = new String[]{"session_no", "identity", "change_password", "user_session_id", "module_id", "user_session_info", "user_session_info", "thread_id", "account", "quote_flag", "market_type"};
                            sessionHolder.setLoginInfo(this.responseReader.getValue(keys[0], 0), this.responseReader.getValue(keys[1], 0), this.responseReader.getValue(keys[2], 0), this.responseReader.getValue(keys[3], 0), this.responseReader.getValue(keys[4], 0), this.responseReader.getValue(keys[5], 0), this.responseReader.getValue(keys[7], 0), this.responseReader.getValue(keys[9], 0), this.responseReader.getValue(keys[10], 0));
                            sessionHolder.setActive(true);
                            this.loggedIn = true;
                            this.connection.markResponded();
                            this.connection.onLoginSuccess();
                            // Restarts the watchdog, cancelling any timer left from sendLogin.
                            this.startTimer();

                            String account = this.responseReader.getValue(keys[8], 0);
                            // A blank account in the reply falls back to the one saved in
                            // AppConfig.
                            if (!account.trim().equals("")) {
                                JTradeActivity.account = account;
                            } else {
                                JTradeActivity.account = AppConfig.getInstance().loginInfo.account;
                            }

                            // Cleared before requesting 203 so its reply sends the 506 request for
                            // this login.
                            this.pendingLoginInit = false;
                            this.requestUserInfo();
                        }
                        catch (Exception ex) {
                            Log.e("JMainCanvas", "处理用户校验出现异常，原因是：" + ex.toString(), ex);
                        }
                        break;
                    }
                    case 202: {
                        try {
                            // 202 errors reach here because the generic error check above skips
                            // 202.
                            if (this.responseReader.hasError(fields)) {
                                // Code -1 ends the session (loggedIn false, refresh flagged,
                                // connection closed) unless the message says the old password was
                                // wrong; that case and all other errors only show message 34841.
                                if (this.responseReader.errorCode.equals("-1") && !this.responseReader.errorMessage.equals("原口令不正确!")) {
                                    String errorMessage = this.responseReader.errorMessage;
                                    this.loggedIn = false;
                                    AppConfig.refreshRequired = true;
                                    if (this.connection != null) {
                                        this.connection.close();
                                    }

                                    UiHelper.showMessage(this.responseReader.errorMessage, 34837);
                                    break;
                                }

                                UiHelper.showMessage(this.responseReader.errorMessage, 34841);
                                break;
                            }

                            // Success asks the user to log in again; this path leaves the
                            // connection open.
                            UiHelper.showMessage("密码修改成功，请重新登录。", 34849);
                            break;
                        }
                        catch (Exception exception) {
                            exception.printStackTrace();
                            break;
                        }
                    }
                    case 203: {
                        // The mid_code from this reply is stored and then sent by later requests;
                        // requestUserInfo itself sends none.
                        String midCode = this.responseReader.getValue("mid_code", 0);
                        sessionHolder.setMidCode(midCode);
                        TradeMessage tradeMessage = new TradeMessage();
                        tradeMessage.setFields(fields);
                        tradeMessage.setFunId(203);
                        JTradeActivity.userInfo = tradeMessage;
                        UiHelper.sendEvent(1048578);
                        UiHelper.showResult(tradeMessage, 203);
                        // One 506 per login; pendingLoginInit stays true until the next 201 reply.
                        if (!this.pendingLoginInit) {
                            this.sendSessionRequest(506);
                            this.pendingLoginInit = true;
                        }
                        break;
                    }
                    case 506: {
                        try {
                            String[] keys = new String[]{"other_id", "other_name"};
                            String otherId = this.responseReader.getValue(keys[0], 0);
                            String otherName = this.responseReader.getValue(keys[1], 0);
                            sessionHolder.setOtherId(otherId.trim());
                            sessionHolder.setOtherName(otherName.trim());
                            TradeNotifier.post(20400);
                            UiHelper.sendEvent(1048579);
                            // The first 506 reply triggers a stock query with no code; later ones
                            // skip it until clearQuoteFlag or refreshAfterQuote resets the flag.
                            if (!this.quoteRequested) {
                                this.queryStock(null);
                                this.quoteRequested = true;
                            }
                        } catch (Exception ex) {
                            Log.e("JMainCanvas", "获取对方交易员ID出现异常，原因是：" + ex.toString(), ex);
                        }
                        break;
                    }
                    default: {
                        // All remaining ids land here; the main screen's handler gets arg1 10002
                        // first when it exists.
                        Message msg = new Message();
                        msg.arg1 = 10002;
                        if (JTradeActivity.getMainHandler() != null) {
                            JTradeActivity.getMainHandler().sendMessage(msg);
                        }

                        TradeMessage tradeMessage = new TradeMessage();
                        tradeMessage.setFields(fields);
                        tradeMessage.setFunId(funId);
                        // While logged in, every reply here also shows the notice that member
                        // accounts are not supported when the account type is "1", and otherwise
                        // sends event 34821.
                        if (this.loggedIn) {
                            if ("1".equals(sessionHolder.getAccountType())) {
                                UiHelper.showMessage("暂不支持会员账户登录", 34840);
                            }
                            else {
                                UiHelper.sendEvent(34821);
                            }
                        }

                        // Ids 301, 302, 501 to 505, 507, 508, 512, 601 and 602 go to the trade
                        // screen's handler with arg1 set to the id and the message as obj; any
                        // other id, such as 204 or 999, is shown through showResult.
                        if (funId != 507 && funId != 301 && funId != 302 && funId != 501 && funId != 502 && funId != 503 && funId != 504 && funId != 505 && funId != 508 && funId != 602 && funId != 601 && funId != 512) {
                            UiHelper.showResult(tradeMessage, funId);
                        }
                        else {
                            Message uiMessage = new Message();
                            uiMessage.arg1 = funId;
                            uiMessage.obj = tradeMessage;
                            JTradeActivity.getTradeHandler().sendMessage(uiMessage);
                            break;
                        }
                        break;
                    }
                }
            }
        }
    }

    private void sendBytes(byte[] data) {
        Log.e("onRequest", "---------onRequestXMLData-----------");
        // The count rises before the send and pairs with the zeroing in dispatchResponse; once it
        // reaches 11 without a non-empty reply, the next ConnectionWatchdog tick closes the
        // connection.
        ++this.idleTicks;
        // Tags the bytes with currentFunId, so callers set it before calling here.
        this.connection.send(data, this.currentFunId);
    }

    // Removes the backslash in front of an escaped backslash, separator or '|'
    private static String decodeField(String s) {
        // Example: the bytes a \ | b become a | b, four bytes in and three out. escaped counts
        // the dropped backslashes.
        int length = 0;
        int escaped = 0;
        byte[] src = ByteUtils.toBytes(s);
        // Sized for the worst case of no escapes, so writes never run past the end.
        byte[] dst = new byte[src.length];

        int i = 0;
        while (i < src.length) {
            if (src[i] == 92 && i + 1 < src.length
                    && (src[i + 1] == 92 || src[i + 1] == 1 || src[i + 1] == 124)) {
                // The escaped byte is written and both bytes are passed, so only the backslash is
                // dropped and an escaped backslash escapes nothing after it.
                dst[length] = src[i + 1];
                i += 2;
                length++;
                escaped++;
            }
            else {
                // A trailing lone backslash, or one before any other byte, is copied unchanged.
                dst[length] = src[i];
                i++;
                length++;
            }
        }

        String ret;
        try {
            // src.length - escaped equals length, the count of bytes written.
            ret = new String(dst, 0, src.length - escaped, "UTF-8");
        }
        catch (Exception ex) {
            // A failed conversion yields a single space, as an empty field does in splitFields.
            ret = " ";
            ex.printStackTrace();
        }

        return ret;
    }

    /**
     * Asks for the user info (203) again; the reply updates it without another 506.
     */
    public final void refresh() {
        this.requestUserInfo();
    }

    /**
     * Keeps the message in debugBuffer; null clears it.
     */
    public final void setMessage(String message) {
        this.debugBuffer.setLength(0);
        if (message != null) {
            this.debugBuffer.append(message);
        }
    }

    public static final SessionInfo getSession() {
        return sessionHolder;
    }

    /**
     * Returns the static codec that the Context constructor replaces.
     */
    public static PacketCodec getPacketCodec() {
        return packetCodec;
    }

    /**
     * Cancels any running timer before scheduling a new one, so this instance keeps one watchdog
     * timer at a time; synchronized with stopTimer.
     */
    private synchronized void startTimer() {
        if (this.heartbeatTimer != null) {
            this.heartbeatTimer.cancel();
            this.heartbeatTimer = null;
        }

        this.heartbeatTimer = new Timer();
        // First check after 1 s, then every 3 s at a fixed rate; once 11 requests are unanswered,
        // the connection closes at the next tick, at most 3 s later.
        this.heartbeatTimer.scheduleAtFixedRate(new ConnectionWatchdog(this), 1000L, 3000L);
    }

    /**
     * Stops the watchdog first so it cannot close the new connection on a stale count; stopTimer
     * also zeroes idleTicks. The timer starts again on sendLogin, queryStock or a 201 reply.
     */
    public final void reconnect() {
        this.stopTimer();
        this.connection.close();
        this.connection.setServer(AppConfig.serverHost, AppConfig.serverPort);
        this.connection.open("", "");
    }

    public final void updateTradeRecord(TradeRecord source, int mode) {
        // Copies when no stock is tracked yet, when mode is 0, or when the codes match after
        // trimming; for example lastStockCode " AG5" accepts source code "AG5 ". source.stockCode
        // must be non-null unless lastStockCode is empty, since it is trimmed in the second test;
        // otherwise the update is dropped.
        if (this.lastStockCode.equals("") || this.lastStockCode.trim().equals(source.stockCode.trim()) || mode == 0) {
            TradeRecord target = this.tradeRecord;
            target.stockName = source.stockName;
            target.stockCode = source.stockCode;
            target.price = source.price;
            target.open = source.open;
            target.high = source.high;
            target.low = source.low;
            target.close = source.close;
            target.bid = source.bid;
            target.ask = source.ask;
            target.bidVolume = source.bidVolume;
            target.askVolume = source.askVolume;
            target.volume = source.volume;
            target.turnover = source.turnover;
            target.holdings = source.holdings;
            target.time = source.time;
            // The event is sent and threads waiting on lock are woken only after all fields are
            // copied.
            UiHelper.sendEvent(34823);
            synchronized (this.lock) {
                this.lock.notifyAll();
            }
        }
    }

    /**
     * Sends a 301 request whose keys come from msg itself, with each value read at index 0 and
     * trimmed; a null msg sends nothing.
     */
    public final void sendRecord(TradeMessage msg) {
        if (msg != null) {
            String[] keys = msg.getKeys();
            this.requestBuilder.setKeys(keys);
            this.currentFunId = 301;
            int length = keys.length;
            for(int i = 0; i < length; i++) {
                this.requestBuilder.addValue(msg.getValue(keys[i], 0).trim());
            }

            Log.i("JMainCanvas", msg.toString());
            byte[] bytes = ByteUtils.toBytes(this.requestBuilder.build());
            this.sendBytes(bytes);
        }
    }

    /**
     * Starts the watchdog if none runs, then sends a 204 request; a null stockCode is sent as an
     * empty code.
     */
    public final void queryStock(String stockCode) {
        if (this.heartbeatTimer == null) {
            this.startTimer();
        }

        this.sendStockRequest(stockCode, 204);
    }

    /**
     * Sends 202 with the old password as given, not packetCodec's stored one, and password_type
     * "0"; case 202 in dispatchResponse handles the reply.
     */
    public final void sendModifyPassword(String oldPassword, String newPassword) {
        String[] keys = new String[]{"user_session_id", "account", "password", "new_password", "password_type", "user_session_info", "mid_code"};
        this.currentFunId = 202;
        this.requestBuilder.setKeys(keys);
        this.requestBuilder.addValue(sessionHolder.getSessionId());
        this.requestBuilder.addValue(JTradeActivity.account);
        this.requestBuilder.addValue(oldPassword);
        this.requestBuilder.addValue(newPassword);
        this.requestBuilder.addValue("0");
        this.requestBuilder.addValue(sessionHolder.getSessionInfo());
        this.requestBuilder.addValue(sessionHolder.getMidCode());
        byte[] bytes = ByteUtils.toBytes(this.requestBuilder.build());
        this.sendBytes(bytes);
    }

    /**
     * Sends 602 with entrustNo as hold_id; entrustNo and stockCode must be non-null since both are
     * trimmed, while the two prices are sent untrimmed. The reply goes to the trade handler.
     */
    public final void sendCancelProfitLoss(String stockCode, String entrustNo, int profitLossType, String stopLossPrice, String stopProfitPrice) {
        String[] keys = new String[]{"user_session_id", "account", "password", "hold_id", "cancel_Profitloss_type", "stock_code", "stop_loss", "stop_profit", "user_session_info", "mid_code"};
        this.currentFunId = 602;
        this.requestBuilder.setKeys(keys);
        this.requestBuilder.addValue(sessionHolder.getSessionId());
        this.requestBuilder.addValue(JTradeActivity.account);
        this.requestBuilder.addValue(packetCodec.getPassword());
        this.requestBuilder.addValue(entrustNo.trim());
        this.requestBuilder.addValue(String.valueOf(profitLossType));
        this.requestBuilder.addValue(stockCode.trim());
        this.requestBuilder.addValue(stopLossPrice);
        this.requestBuilder.addValue(stopProfitPrice);
        this.requestBuilder.addValue(sessionHolder.getSessionInfo());
        this.requestBuilder.addValue(sessionHolder.getMidCode());
        byte[] bytes = ByteUtils.toBytes(this.requestBuilder.build());
        this.sendBytes(bytes);
    }

    /**
     * Sends 601; values follow the key order, so tradeDirection goes out as entrust_bs after the
     * two prices rather than in parameter order. entrustNo and stockCode must be non-null since
     * both are trimmed.
     */
    public final void sendStopLoss(String stockCode, String entrustNo, String tradeDirection, String stopLossPrice, String stopProfitPrice) {
        String[] keys = new String[]{"user_session_id", "account", "password", "hold_id", "stop_loss", "stop_profit", "entrust_bs", "stock_code", "user_session_info", "mid_code"};
        this.currentFunId = 601;
        this.requestBuilder.setKeys(keys);
        this.requestBuilder.addValue(sessionHolder.getSessionId());
        this.requestBuilder.addValue(JTradeActivity.account);
        this.requestBuilder.addValue(packetCodec.getPassword());
        this.requestBuilder.addValue(entrustNo.trim());
        this.requestBuilder.addValue(stopLossPrice);
        this.requestBuilder.addValue(stopProfitPrice);
        this.requestBuilder.addValue(tradeDirection);
        this.requestBuilder.addValue(stockCode.trim());
        this.requestBuilder.addValue(sessionHolder.getSessionInfo());
        this.requestBuilder.addValue(sessionHolder.getMidCode());
        byte[] bytes = ByteUtils.toBytes(this.requestBuilder.build());
        this.sendBytes(bytes);
    }

    /**
     * Sends the 201 login, with valid_code and valid_id added when alt is true, after resetting
     * the quote and login flags to "0".
     */
    public final void sendLogin(String account, String password, String captcha, String captchaId, boolean alt) {
        sessionHolder.setQuoteFlag("0");
        sessionHolder.setLoginFlag("0");
        this.currentFunId = 201;
        if (alt) {
            String[] keys = new String[]{"account", "password", "valid_code", "valid_id"};
            this.requestBuilder.setKeys(keys);
            this.requestBuilder.addValue(account);
            this.requestBuilder.addValue(password);
            this.requestBuilder.addValue(captcha);
            this.requestBuilder.addValue(captchaId);
        }
        else {
            String[] keys = new String[]{"account", "password"};
            this.requestBuilder.setKeys(keys);
            this.requestBuilder.addValue(account);
            this.requestBuilder.addValue(password);
        }
        byte[] bytes = ByteUtils.toBytes(this.requestBuilder.build());
        this.sendBytes(bytes);
        // Starts the watchdog only if none is running; the 201 reply restarts it anyway.
        if (this.heartbeatTimer == null) {
            this.startTimer();
        }
        // Saves loginParams, not the arguments: index 0 account, index 1 the password as passed to
        // loginWith before PasswordEncoder, and indexes 2 and 3 parsed as integers for
        // remember-password and auto-login. loginParams must have been set by loginWith, and
        // indexes 2 and 3 must be numeric.
        if (password != null) {
            AppConfig.getInstance().loginInfo.account = this.loginParams[0];
            AppConfig.getInstance().loginInfo.password = this.loginParams[1];
            AppConfig.getInstance().loginSettings.rememberPassword = Integer.parseInt(this.loginParams[2]);
            AppConfig.getInstance().loginSettings.autoLogin = Integer.parseInt(this.loginParams[3]);
            AppConfig.getInstance().loginSettings.save();
        }
    }

    /**
     * A split failure shows message 5 and drops the reply, so it neither reaches dispatchResponse
     * nor zeroes idleTicks.
     */
    public final void onResponse(short funId, byte[] bytes) {
        // Cleared after the toast so it appears once each time the flag is set.
        if (this.connection.showLoginSuccess) {
            UiHelper.showToast("登录成功！");
            this.connection.showLoginSuccess = false;
        }

        Vector fields;
        try {
            fields = splitFields(bytes);
        }
        catch (Exception ex) {
            UiHelper.showMessage("交易请求数据转换错误：" + ex.toString(), 5);
            ex.printStackTrace();
            return;
        }

        try {
            // Failures while loading outputStore are ignored and the reply is still dispatched.
            this.outputStore.load(fields);
        }
        catch (Exception ex2) {}

        // only the field count is logged, the fields carry session data
        Log.i("ttted", "funid:" + funId + ";    receiver:" + fields.size() + " fields");
        this.dispatchResponse(funId, fields);
    }

    /**
     * params layout as read here and in sendLogin: 0 account, 1 password before encoding, 2
     * remember-password, 3 auto-login, 4 host, 5 port, 6 captcha, 7 captcha id, 8 "1" when a
     * captcha is present. A null params reuses the array from the previous call, so the first call
     * needs a real array.
     */
    public final void loginWith(String[] params) {
        boolean captchaPresent = true;
        // Closes the old connection and stops the watchdog before logging in again, so the old
        // unanswered count is dropped.
        this.connection.close();
        this.connection.setServer(AppConfig.serverHost, AppConfig.serverPort);
        this.stopTimer();
        if (params == null) {
            params = this.loginParams;
        }
        else {
            this.loginParams = params;
        }

        // The encoded password is what packetCodec keeps and what later requests send.
        String encodedPassword = PasswordEncoder.encode(params[1]);
        packetCodec.setAccount(params[0]);
        packetCodec.setPassword(encodedPassword);
        AppConfig.serverHost = params[4];
        AppConfig.serverPort = params[5];
        // Any value other than "1", including null, means no captcha.
        if (!"1".equals(params[8])) {
            captchaPresent = false;
        }

        this.connection.login(params[0], encodedPassword, params[6], params[7], captchaPresent);
    }

    /**
     * Asks for a captcha (100) over the main connection; case 100 posts the reply to the login
     * screen.
     */
    public final void requestValidCode() {
        this.currentFunId = 100;
        String[] keys = new String[]{"code"};
        this.requestBuilder.setKeys(keys);
        this.requestBuilder.addValue("1");
        byte[] bytes = ByteUtils.toBytes(this.requestBuilder.build());
        this.sendBytes(bytes);
    }

    /**
     * Sends 302 to cancel the entrust number, which is trimmed and so must be non-null.
     */
    public final void cancelEntrust(String entrustNo) {
        String[] keys = new String[]{"user_session_id", "account", "password", "entrust_no", "user_session_info", "mid_code"};
        this.currentFunId = 302;
        this.requestBuilder.setKeys(keys);
        this.requestBuilder.addValue(sessionHolder.getSessionId());
        this.requestBuilder.addValue(JTradeActivity.account);
        this.requestBuilder.addValue(packetCodec.getPassword());
        this.requestBuilder.addValue(entrustNo.trim());
        this.requestBuilder.addValue(sessionHolder.getSessionInfo());
        this.requestBuilder.addValue(sessionHolder.getMidCode());
        byte[] bytes = ByteUtils.toBytes(this.requestBuilder.build());
        this.sendBytes(bytes);
    }

    /**
     * Sends 200 only when a connection exists; dispatchResponse ignores its reply.
     */
    public final void requestModuleInfo() {
        if (this.connection != null) {
            this.currentFunId = 200;
            String[] keys = new String[]{"user_session_id", "account", "password", "module_id"};
            this.requestBuilder.setKeys(keys);
            this.requestBuilder.addValue(sessionHolder.getSessionId());
            this.requestBuilder.addValue(JTradeActivity.account);
            this.requestBuilder.addValue(packetCodec.getPassword());
            this.requestBuilder.addValue(sessionHolder.getModuleId());
            byte[] bytes = ByteUtils.toBytes(this.requestBuilder.build());
            this.sendBytes(bytes);
        }
    }

    /**
     * Sends 203 without mid_code; the reply stores the user info and mid_code and, once per login,
     * chains to 506.
     */
    public final void requestUserInfo() {
        Log.e("JMainCanvas", ".onRequest203(203)");
        String[] keys = new String[]{"user_session_id", "account", "password", "user_session_info"};
        this.currentFunId = 203;
        this.requestBuilder.setKeys(keys);
        this.requestBuilder.addValue(sessionHolder.getSessionId());
        this.requestBuilder.addValue(JTradeActivity.account);
        this.requestBuilder.addValue(packetCodec.getPassword());
        this.requestBuilder.addValue(sessionHolder.getSessionInfo());
        byte[] bytes = ByteUtils.toBytes(this.requestBuilder.build());
        this.sendBytes(bytes);
    }

    /**
     * Flags AppConfig for refresh and sends 501 with query_direction, start_num and request_num
     * all "0".
     */
    public final void queryEntrustList() {
        AppConfig.refreshRequired = true;
        String[] keys = new String[]{"user_session_id", "account", "password", "query_direction", "start_num", "request_num", "user_session_info", "mid_code"};
        this.currentFunId = 501;
        this.requestBuilder.setKeys(keys);
        this.requestBuilder.addValue(sessionHolder.getSessionId());
        this.requestBuilder.addValue(JTradeActivity.account);
        this.requestBuilder.addValue(packetCodec.getPassword());
        this.requestBuilder.addValue("0");
        this.requestBuilder.addValue("0");
        this.requestBuilder.addValue("0");
        this.requestBuilder.addValue(sessionHolder.getSessionInfo());
        this.requestBuilder.addValue(sessionHolder.getMidCode());
        byte[] bytes = ByteUtils.toBytes(this.requestBuilder.build());
        this.sendBytes(bytes);
    }

    /**
     * Holdings query (502) through sendSessionRequest; its reply goes to the trade handler.
     */
    public final void requestCurrentHold() {
        this.sendSessionRequest(502);
    }

    /**
     * Sends 503 with the three paging values and query_mode all "0".
     */
    public final void queryDealList() {
        String[] keys = new String[]{"user_session_id", "account", "password", "query_direction", "start_num", "request_num", "query_mode", "user_session_info", "mid_code"};
        this.currentFunId = 503;
        this.requestBuilder.setKeys(keys);
        this.requestBuilder.addValue(sessionHolder.getSessionId());
        this.requestBuilder.addValue(JTradeActivity.account);
        this.requestBuilder.addValue(packetCodec.getPassword());
        this.requestBuilder.addValue("0");
        this.requestBuilder.addValue("0");
        this.requestBuilder.addValue("0");
        this.requestBuilder.addValue("0");
        this.requestBuilder.addValue(sessionHolder.getSessionInfo());
        this.requestBuilder.addValue(sessionHolder.getMidCode());
        byte[] bytes = ByteUtils.toBytes(this.requestBuilder.build());
        this.sendBytes(bytes);
    }

    /**
     * Sends 504; here request_num comes before start_num in the keys, both "0", unlike in 501 and
     * 503.
     */
    public final void queryBuyList() {
        String[] keys = new String[]{"user_session_id", "account", "password", "query_direction", "request_num", "start_num", "user_session_info", "mid_code"};
        this.currentFunId = 504;
        this.requestBuilder.setKeys(keys);
        this.requestBuilder.addValue(sessionHolder.getSessionId());
        this.requestBuilder.addValue(JTradeActivity.account);
        this.requestBuilder.addValue(packetCodec.getPassword());
        this.requestBuilder.addValue("0");
        this.requestBuilder.addValue("0");
        this.requestBuilder.addValue("0");
        this.requestBuilder.addValue(sessionHolder.getSessionInfo());
        this.requestBuilder.addValue(sessionHolder.getMidCode());
        byte[] bytes = ByteUtils.toBytes(this.requestBuilder.build());
        this.sendBytes(bytes);
    }

    /**
     * Sends 505 with the same key order and values as queryBuyList.
     */
    public final void queryCancelList() {
        String[] keys = new String[]{"user_session_id", "account", "password", "query_direction", "request_num", "start_num", "user_session_info", "mid_code"};
        this.currentFunId = 505;
        this.requestBuilder.setKeys(keys);
        this.requestBuilder.addValue(sessionHolder.getSessionId());
        this.requestBuilder.addValue(JTradeActivity.account);
        this.requestBuilder.addValue(packetCodec.getPassword());
        this.requestBuilder.addValue("0");
        this.requestBuilder.addValue("0");
        this.requestBuilder.addValue("0");
        this.requestBuilder.addValue(sessionHolder.getSessionInfo());
        this.requestBuilder.addValue(sessionHolder.getMidCode());
        byte[] bytes = ByteUtils.toBytes(this.requestBuilder.build());
        this.sendBytes(bytes);
    }

    /**
     * Sends 506 directly; its reply also queries stock unless quoteRequested is set.
     */
    public final void requestOtherTrader() {
        this.sendSessionRequest(506);
    }

    /**
     * With quoteFlag "1", subscribes every contract through the quote service; otherwise asks the
     * trade server for 507. sendLogin resets quoteFlag to "0" before each login.
     */
    public final void syncStockCodes() {
        if (MainCanvas.sessionHolder.quoteFlag.equals("1")) {
            StockCode[] array = new StockCode[JTradeActivity.contractStore.getContracts().size()];
            for (int i = 0; i < array.length; ++i) {
                array[i] = new StockCode();
                // marketType must be numeric text, since it is parsed as an int for each code.
                array[i].market = Integer.parseInt(MainCanvas.sessionHolder.marketType);
                // Renames AG5KG to AG5 in the contract list itself, so later reads of that
                // contract see AG5.
                if (((ContractItem) JTradeActivity.contractStore.getContracts().get(i)).code.equals("AG5KG")) {
                    ((ContractItem) JTradeActivity.contractStore.getContracts().get(i)).code = "AG5";
                }
                // getBytes() uses the platform default charset.
                array[i].code = ((ContractItem) JTradeActivity.contractStore.getContracts().get(i)).code.getBytes();
            }
            // Connects the quote client only when it is neither running nor connected, before
            // subscribing.
            if (!HomeFramework.instance.mainView.quoteRunning && !HomeFramework.instance.mainView.quoteClient.connected) {
                HomeFramework.instance.mainView.quoteClient.connect();
            }
            StockSubscriber.instance.subscribe(array);
        }
        else {
            this.sendStockRequest(null, 507);
        }
    }

    /**
     * Stock list request (508) with an empty stock code; its reply goes to the trade handler.
     */
    public final void requestStockList() {
        this.sendStockRequest(null, 508);
    }

    /**
     * Sends 512 only when quoteFlag is not "1", with the session's last_id, login_right_now and
     * deal_records values as text.
     */
    public final void requestDealRecords() {
        if (!MainCanvas.sessionHolder.quoteFlag.equals("1")) {
            String[] keys = new String[]{"user_session_id", "account", "password", "last_id", "login_right_now", "deal_records", "user_session_info", "mid_code"};
            this.currentFunId = 512;
            this.requestBuilder.setKeys(keys);
            this.requestBuilder.addValue(sessionHolder.getSessionId());
            this.requestBuilder.addValue(JTradeActivity.account);
            this.requestBuilder.addValue(packetCodec.getPassword());
            this.requestBuilder.addValue(sessionHolder.getLastId());
            this.requestBuilder.addValue(String.valueOf(sessionHolder.getLoginRightNow()));
            this.requestBuilder.addValue(String.valueOf(sessionHolder.getDealRecords()));
            this.requestBuilder.addValue(sessionHolder.getSessionInfo());
            this.requestBuilder.addValue(sessionHolder.getMidCode());
            byte[] bytes = ByteUtils.toBytes(this.requestBuilder.build());
            this.sendBytes(bytes);
        }
    }

    /**
     * Sends 999; its reply falls to the default case and is shown through showResult.
     */
    public final void requestLogout() {
        String[] keys = new String[]{"user_session_id", "account", "password", "user_session_info"};
        this.currentFunId = 999;
        this.requestBuilder.setKeys(keys);
        this.requestBuilder.addValue(sessionHolder.getSessionId());
        this.requestBuilder.addValue(JTradeActivity.account);
        this.requestBuilder.addValue(packetCodec.getPassword());
        this.requestBuilder.addValue(sessionHolder.getSessionInfo());
        byte[] bytes = ByteUtils.toBytes(this.requestBuilder.build());
        this.sendBytes(bytes);
    }

    /**
     * Clears the three public state flags; unlike closeSession it leaves the connection and timer
     * alone.
     */
    public final void resetFlags() {
        this.ready = false;
        this.loggedIn = false;
        this.busy = false;
    }

    /**
     * Cancels and drops the watchdog timer and zeroes idleTicks, so the next startTimer begins
     * from a zero count; with no timer running it only zeroes the count.
     */
    public final synchronized void stopTimer() {
        if (this.heartbeatTimer != null) {
            this.heartbeatTimer.cancel();
            this.heartbeatTimer = null;
        }

        this.idleTicks = 0;
    }

    /**
     * Shuts down the connection, marks the session inactive, stops the watchdog and returns the UI
     * to login. Any exception, such as UiHelper.activity not being a JTradeActivity, is swallowed
     * and skips the remaining steps.
     */
    public final void closeSession() {
        try {
            this.connection.shutdown();
            sessionHolder.setActive(false);
            this.stopTimer();
            JTradeActivity activity = (JTradeActivity)UiHelper.activity;
            activity.stopRefresh();
            activity.backToLogin();
        }
        catch (Exception ex) {}
    }

    /**
     * Same captcha request as requestValidCode but sent on altConnection directly, bypassing
     * sendBytes, so idleTicks is not raised.
     */
    public final void requestValidCodeAlt() {
        this.currentFunId = 100;
        String[] keys = new String[]{"code"};
        this.requestBuilder.setKeys(keys);
        this.requestBuilder.addValue("1");
        byte[] bytes = ByteUtils.toBytes(this.requestBuilder.build());
        this.altConnection.send(bytes, this.currentFunId);
    }

    /**
     * Lets the next 506 reply send a stock query again.
     */
    public final void clearQuoteFlag() {
        this.quoteRequested = false;
    }

    /**
     * Refreshes the quote view on the current activity, which must be a JTradeActivity, then
     * clears quoteRequested as clearQuoteFlag does.
     */
    public final void refreshAfterQuote() {
        ((JTradeActivity) UiHelper.activity).refreshQuote();
        this.quoteRequested = false;
    }
}
