/*
 * Each accepted connection gets its own daemon thread that reads a short function id, an int
 * length and that many body bytes, turns the body into key and value pairs, and answers with one
 * framed reply. A reply body starts with 0, an empty field and a column count, or with -1 and a
 * message on error. Ids 100 and 201 work without a session. Every other id needs a user_session_id
 * issued by login and runs under the server's own lock, so all connections share the per-account
 * entrust, deal and hold lists and the one id counter. A connection's first 700 request starts one
 * pusher thread that shares its subscribed list and output stream, each used under its own lock,
 * so a push and a reply never mix within one frame.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN trade server, not the real one: it keeps accounts, sessions, entrusts, deals and
 * holdings in memory, loads accounts.csv and contracts.csv from stubs/, and answers the client's
 * function ids in the client's wire format (function id, body length, body; fields ended by byte 1,
 * a backslash before each backslash, byte 1 and '|'). Function id 700 is the quote client's
 * subscription: it answers with the quotes and pushes them again every 3 seconds.
 *
 * Run from the project folder: java stubs/TradeServer.java [port]
 */
public final class TradeServer {
    /** The app's server_port setting. */
    static final int DEFAULT_PORT = 9800;
    static final double MARGIN_RATE = 0.1;
    static final String[] QUOTE_COLUMNS = {"stock_code", "stock_name", "buy_price", "sell_price", "last_price",
            "high_price", "low_price", "quote_time", "contract_unit", "decimals"};
    static final String[] HOLD_COLUMNS = {"hold_id", "stock_code", "entrust_bs", "hold_price", "hold_amount", "stop_loss", "stop_profit"};
    static final String[] ENTRUST_COLUMNS = {"entrust_no", "stock_code", "entrust_bs", "entrust_price", "entrust_amount", "status"};
    static final String[] DEAL_COLUMNS = {"deal_no", "stock_code", "entrust_bs", "deal_price", "deal_amount"};

    private final Map<String, Map<String, String>> accounts = new LinkedHashMap<>();
    private final List<Map<String, String>> contracts;
    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    /** Session id to account. */
    private final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, String>>> entrusts = new HashMap<>();
    private final Map<String, List<Map<String, String>>> deals = new HashMap<>();
    private final Map<String, List<Map<String, String>>> holds = new HashMap<>();
    private final AtomicInteger ids = new AtomicInteger(1000);

    private TradeServer(String dataDir) throws IOException {
        for (Map<String, String> account : readCsv(dataDir + "/accounts.csv")) {
            accounts.put(account.get("account"), account);
        }
        contracts = readCsv(dataDir + "/contracts.csv");
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT, "stubs");
        System.out.println("stand-in trade server on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    /** Listens on 127.0.0.1 (port 0: a free one) in a daemon thread; returns the port. */
    public static int start(int port, String dataDir) throws IOException {
        TradeServer server = new TradeServer(dataDir);
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = socket.accept();
                    Thread t = new Thread(() -> server.serve(client));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return socket.getLocalPort();
    }

    private static List<Map<String, String>> readCsv(String path) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
        String[] header = lines.get(0).split(",");
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            String[] values = line.split(",", -1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) {
                row.put(header[i], values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    private void serve(Socket socket) {
        List<String> subscribed = new ArrayList<>();
        boolean pushing = false;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                short funId = in.readShort();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                List<String[]> request = parse(body);
                byte[] reply;
                if (funId == 700) {
                    synchronized (subscribed) {
                        subscribed.clear();
                        for (String[] pair : request) {
                            if (pair[0].equals("stock_code")) {
                                subscribed.add(pair[1]);
                            }
                        }
                    }
                    if (!pushing) {
                        pushing = true;
                        startPushes(s, out, subscribed);
                    }
                    reply = quotes(subscribed, true);
                } else {
                    reply = handle(funId, request);
                }
                send(out, funId, reply);
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }

    private void startPushes(Socket s, DataOutputStream out, List<String> subscribed) {
        Thread pusher = new Thread(() -> {
            try {
                while (!s.isClosed()) {
                    Thread.sleep(3000);
                    send(out, (short) 700, quotes(subscribed, true));
                }
            } catch (IOException | InterruptedException e) {
                // connection gone
            }
        });
        pusher.setDaemon(true);
        pusher.start();
    }

    private static void send(DataOutputStream out, short funId, byte[] body) throws IOException {
        synchronized (out) {
            out.writeShort(funId);
            out.writeInt(body.length);
            out.write(body);
            out.flush();
        }
    }

    /** Key and value pairs, in order. */
    static List<String[]> parse(byte[] body) {
        List<String> fields = new ArrayList<>();
        ByteArrayOutputStream field = new ByteArrayOutputStream();
        for (int i = 0; i < body.length; i++) {
            if (body[i] == '\\' && i + 1 < body.length) {
                field.write(body[++i]);
            } else if (body[i] == 1) {
                fields.add(new String(field.toByteArray(), StandardCharsets.UTF_8));
                field.reset();
            } else {
                field.write(body[i]);
            }
        }
        List<String[]> pairs = new ArrayList<>();
        for (int i = 0; i + 1 < fields.size(); i += 2) {
            pairs.add(new String[]{fields.get(i), fields.get(i + 1)});
        }
        return pairs;
    }

    private static String get(List<String[]> request, String key) {
        for (String[] pair : request) {
            if (pair[0].equals(key)) {
                return pair[1];
            }
        }
        return null;
    }

    private byte[] handle(short funId, List<String[]> request) {
        if (funId == 100) {
            int n = ids.incrementAndGet();
            String id = String.valueOf(n);
            String code = String.format("%04d", n * 7919 % 10000);
            captchas.put(id, code);
            return table(new String[]{"valid_code_exist", "valid_code", "valid_code_len", "valid_id"},
                    Collections.singletonList(new String[]{"1", code, "4", id}));
        }
        if (funId == 201) {
            return login(request);
        }
        String sessionId = get(request, "user_session_id");
        Map<String, String> account = sessionId == null ? null : sessions.get(sessionId);
        if (account == null) {
            return error("会话不存在，请重新登录");
        }
        String name = account.get("account");
        synchronized (this) {
            switch (funId) {
                case 200:
                    return table(new String[]{"module_id"}, Collections.singletonList(new String[]{get(request, "module_id")}));
                case 202:
                    if (!account.get("password").equals(get(request, "password"))) {
                        return error("原口令不正确!");
                    }
                    account.put("password", get(request, "new_password"));
                    return table(new String[0], List.of());
                case 203:
                    return funds(account, sessionId);
                case 204:
                case 507: {
                    String code = get(request, "stock_code");
                    List<String> codes = new ArrayList<>();
                    for (Map<String, String> contract : contracts) {
                        if (code == null || code.isEmpty() || code.equals(contract.get("code"))) {
                            codes.add(contract.get("code"));
                        }
                    }
                    return quotes(codes, false);
                }
                case 301:
                    return order(name, request);
                case 302: {
                    Map<String, String> entrust = find(list(entrusts, name), "entrust_no", get(request, "entrust_no"));
                    if (entrust == null) {
                        return error("委托不存在");
                    }
                    if (!entrust.get("status").equals("未成")) {
                        return error("委托已" + entrust.get("status") + "，不能撤单");
                    }
                    entrust.put("status", "已撤");
                    return rows(ENTRUST_COLUMNS, List.of(entrust));
                }
                case 501:
                    return rows(ENTRUST_COLUMNS, list(entrusts, name));
                case 502:
                case 505:
                    return rows(HOLD_COLUMNS, list(holds, name));
                case 503:
                    return rows(DEAL_COLUMNS, list(deals, name));
                case 504: {
                    List<Map<String, String>> bought = new ArrayList<>();
                    for (Map<String, String> deal : list(deals, name)) {
                        if (deal.get("entrust_bs").equals("B")) {
                            bought.add(deal);
                        }
                    }
                    return rows(DEAL_COLUMNS, bought);
                }
                case 506:
                    return table(new String[]{"other_id", "other_name"},
                            Collections.singletonList(new String[]{account.get("other_id"), account.get("other_name")}));
                case 508: {
                    List<String[]> list = new ArrayList<>();
                    for (Map<String, String> contract : contracts) {
                        list.add(new String[]{contract.get("code"), contract.get("name"), contract.get("contract_unit")});
                    }
                    return table(new String[]{"stock_code", "stock_name", "contract_unit"}, list);
                }
                case 512: {
                    List<Map<String, String>> after = new ArrayList<>();
                    int lastId = Integer.parseInt(get(request, "last_id"));
                    for (Map<String, String> deal : list(deals, name)) {
                        if (Integer.parseInt(deal.get("deal_no")) > lastId) {
                            after.add(deal);
                        }
                    }
                    return rows(DEAL_COLUMNS, after);
                }
                case 601:
                case 602: {
                    Map<String, String> hold = find(list(holds, name), "hold_id", get(request, "hold_id"));
                    if (hold == null) {
                        return error("持仓不存在");
                    }
                    hold.put("stop_loss", funId == 601 ? get(request, "stop_loss") : "");
                    hold.put("stop_profit", funId == 601 ? get(request, "stop_profit") : "");
                    return rows(HOLD_COLUMNS, List.of(hold));
                }
                case 999:
                    sessions.remove(sessionId);
                    return table(new String[0], List.of());
                default:
                    return error("不支持的功能号" + funId);
            }
        }
    }

    private byte[] login(List<String[]> request) {
        Map<String, String> account = accounts.get(get(request, "account"));
        if (account == null || !digest(account.get("password")).equals(get(request, "password"))) {
            return error("账号或密码错误");
        }
        String validId = get(request, "valid_id");
        if (validId != null) {
            String code = captchas.remove(validId);
            if (code == null || !code.equals(get(request, "valid_code"))) {
                return error("验证码错误");
            }
        }
        String n = String.valueOf(ids.incrementAndGet());
        String sessionId = "S" + n;
        sessions.put(sessionId, account);
        return table(new String[]{"session_no", n, "identity", account.get("identity"), "change_password", "0",
                "user_session_id", sessionId, "module_id", "1", "user_session_info", "I" + n, "thread_id", n,
                "account", account.get("account"), "quote_flag", account.get("quote_flag"),
                "market_type", account.get("market_type")});
    }

    /** Funds: the margin of the holdings is taken from the balance. */
    private byte[] funds(Map<String, String> account, String sessionId) {
        double caution = 0;
        for (Map<String, String> hold : list(holds, account.get("account"))) {
            caution += Double.parseDouble(hold.get("hold_price")) * Double.parseDouble(hold.get("hold_amount"))
                    * Double.parseDouble(contract(hold.get("stock_code")).get("contract_unit")) * MARGIN_RATE;
        }
        double balance = Double.parseDouble(account.get("balance"));
        double froze = Double.parseDouble(account.get("froze_margin"));
        return table(new String[]{"trade_id", account.get("trade_id"), "status", account.get("status"),
                "balance", account.get("balance"), "today_balance", account.get("today_balance"),
                "today_caution", money(caution), "froze_margin", account.get("froze_margin"),
                "booking_income", "0.00", "today_enable", money(balance - caution - froze),
                "risk", caution == 0 ? "0.00" : money(balance / caution * 100), "mid_code", "M" + sessionId,
                "balance_calc", account.get("balance_calc"), "today_income_calc", account.get("today_income_calc"),
                "today_enable_calc", account.get("today_enable_calc"), "risk_calc", account.get("risk_calc")});
    }

    /** A limit order: it fills at its own price when it reaches the other side, else it waits. */
    private byte[] order(String name, List<String[]> request) {
        Map<String, String> contract = contract(get(request, "stock_code"));
        String bs = get(request, "entrust_bs");
        double price;
        double amount;
        try {
            price = Double.parseDouble(get(request, "entrust_price"));
            amount = Double.parseDouble(get(request, "entrust_amount"));
        } catch (RuntimeException e) {
            price = 0;
            amount = 0;
        }
        if (contract == null) {
            return error("合约不存在");
        }
        if (!"B".equals(bs) && !"S".equals(bs) || price <= 0 || amount <= 0) {
            return error("委托价格或数量错误");
        }
        boolean fills = bs.equals("B") ? price >= Double.parseDouble(contract.get("sell_price"))
                : price <= Double.parseDouble(contract.get("buy_price"));
        String no = String.valueOf(ids.incrementAndGet());
        String code = contract.get("code");
        list(entrusts, name).add(row(ENTRUST_COLUMNS, no, code, bs, money(price), String.format(Locale.US, "%.3f", amount),
                fills ? "已成" : "未成"));
        if (fills) {
            list(deals, name).add(row(DEAL_COLUMNS, no, code, bs, money(price), String.format(Locale.US, "%.3f", amount)));
            list(holds, name).add(row(HOLD_COLUMNS, no, code, bs, money(price), String.format(Locale.US, "%.3f", amount), "", ""));
        }
        return rows(ENTRUST_COLUMNS, List.of(find(list(entrusts, name), "entrust_no", no)));
    }

    /** Quote rows for the given codes; the quote client's rows carry the quote code. */
    private byte[] quotes(List<String> codes, boolean quoteCodes) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        List<String[]> rows = new ArrayList<>();
        synchronized (codes) {
            for (String code : codes) {
                Map<String, String> c = contract(code);
                if (c != null) {
                    rows.add(new String[]{quoteCodes ? c.get("quote_code") : c.get("code"), c.get("name"),
                            c.get("buy_price"), c.get("sell_price"), c.get("last_price"), c.get("high_price"),
                            c.get("low_price"), time, c.get("contract_unit"), c.get("decimals")});
                }
            }
        }
        return table(QUOTE_COLUMNS, rows);
    }

    /** A contract by its trade code or its quote code. */
    private Map<String, String> contract(String code) {
        for (Map<String, String> c : contracts) {
            if (c.get("code").equals(code) || c.get("quote_code").equals(code)) {
                return c;
            }
        }
        return null;
    }

    private static List<Map<String, String>> list(Map<String, List<Map<String, String>>> lists, String account) {
        return lists.computeIfAbsent(account, k -> new ArrayList<>());
    }

    private static Map<String, String> find(List<Map<String, String>> list, String key, String value) {
        for (Map<String, String> row : list) {
            if (row.get(key).equals(value)) {
                return row;
            }
        }
        return null;
    }

    private static Map<String, String> row(String[] columns, String... values) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < columns.length; i++) {
            row.put(columns[i], values[i]);
        }
        return row;
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    static String digest(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One row given as column, value, column, value ... */
    private static byte[] table(String[] pairs) {
        String[] columns = new String[pairs.length / 2];
        String[] values = new String[pairs.length / 2];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = pairs[2 * i];
            values[i] = pairs[2 * i + 1];
        }
        return table(columns, Collections.singletonList(values));
    }

    private static byte[] rows(String[] columns, List<Map<String, String>> rows) {
        List<String[]> values = new ArrayList<>();
        for (Map<String, String> row : rows) {
            values.add(row.values().toArray(new String[0]));
        }
        return table(columns, values);
    }

    private static byte[] table(String[] columns, List<String[]> rows) {
        List<String> fields = new ArrayList<>(List.of("0", "", String.valueOf(columns.length)));
        fields.addAll(List.of(columns));
        for (String[] row : rows) {
            fields.addAll(List.of(row));
        }
        return encode(fields);
    }

    private static byte[] error(String message) {
        return encode(List.of("-1", message));
    }

    private static byte[] encode(List<String> fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String field : fields) {
            for (byte b : field.getBytes(StandardCharsets.UTF_8)) {
                if (b == '\\' || b == 1 || b == '|') {
                    out.write('\\');
                }
                out.write(b);
            }
            out.write(1);
        }
        return out.toByteArray();
    }
}
