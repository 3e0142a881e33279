/*
 * Builds the trading hall page: a horizontally scrolling strip of account figures, a quote list,
 * and the order pages it opens. onResult dispatches by request id. Id 203 rebuilds the strip. Id
 * 505 recomputes profit and loss from open holdings against live quotes. Any other id is treated
 * as a quote push. Some figures are computed on the device rather than taken from the server, as
 * set by the server's *_calc flags. loadAccounts must run first to set those flags and bind the
 * target views. The double-tap listener reads the static title and value arrays.
 */
package com.lorsaren.trade;

import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.guangzheng.widget.SyncHorizontalScrollView;
import com.ktool.AppConfig;
import com.ktool.ByteUtils;
import com.brilaria.canvas.MainCanvas;
import com.brilaria.canvas.StockItem;
import com.brilaria.protocol.RequestBuilder;
import com.lorsaren.cjlh.R;

public final class AccountSummaryPage extends TradeNotifier {
    private TextView labelView;
    private TextView valueView;
    //行情委托买入界面
    BuyPage buyPage = null;
    //行情委托卖出界面
    private SellPage sellPage = null;
    private TradeNotifier tabOne = null;
    private TradeNotifier tabTwo = null;
    /**
     * The five views below are captured during loadAccounts so that a later id 505 result can
     * overwrite their text.
     */
    private TextView bookingIncomeView = null; // 平仓盈亏
    private TextView balanceView = null; // 客户权益
    private TextView todayEnableView = null; // 可用资金
    private TextView todayCautionView = null; // 当前保证金
    private TextView riskView = null;//风险度
    
    /**
     * Taken from the last account query; each is the base that locally computed income is added
     * to.
     */
    private double balance; // 当前权益
    private double todayBalance; // 今日结存
    private double todayCaution; // 今日保证金
    private double frozeMargin; // 冻结保证金
    private double todayEnable = 0; // 今日可用历史值

    /**
     * Each flag is true only when the last account query returned "1" for the matching *_calc
     * field. While it is false, the server's value is shown as it is.
     */
    private boolean balanceCalc = false; // 客户权益计算
    private boolean todayIncomeCalc = false; // 平仓盈亏计算
    private boolean todayEnableCalc = false; // 可用资金计算
    private boolean riskCalc = false; // 风险度计算

    private QuoteListAdapter adapter = null;
    // 持仓信息
    TradeMessage holdInfo = null;
    
    
    private LinearLayout accountLayout;
    private SyncHorizontalScrollView scrollView = null;
    private ImageView scrollLeftButton;
    private ImageView scrollRightButton;

    String title = "交易大厅";

    /**
     * Titles and fields are parallel arrays loaded from resources: index i of each describes the
     * same column.
     */
    public static String[] accountTitles;
    public static String[] accountFields;
    /**
     * Holds the display strings of the strip, in the same order. It is rebuilt by each
     * loadAccounts and kept in step with recomputed figures, so the detail screen shows what the
     * strip shows.
     */
    public static String[] accountValues = null;

    LayoutClickListener layoutClickListener = new LayoutClickListener(this);

    View.OnClickListener titleClickListener = new TitleClickListener(this);

    GestureDetector gestureDetector;
    /**
     * 构造函数
     */
    public AccountSummaryPage(JTradeActivity parent, MainCanvas canvas) {
        super(parent, canvas);

        Resources res = activity.getResources();
        accountTitles = res.getStringArray(R.array.account_text);
        accountFields = res.getStringArray(R.array.account_field);
        init();
    }


    @Override
    protected final void init() {
        // The detector only receives events once loadAccounts installs ScrollTouchListener on the
        // scroll view.
        gestureDetector = new GestureDetector(activity, new AccountDoubleTapListener(this));
        rootView = inflater.inflate(R.layout.dealer_trade_hall, null);
        rootView.findViewById(R.id.buy_layout).setOnClickListener(layoutClickListener);
        rootView.findViewById(R.id.sell_layout).setOnClickListener(layoutClickListener);
        buyPage = new BuyPage(activity, canvas);
        sellPage = new SellPage(activity, canvas);
        // The second argument picks the tab kind; tabTwo's value matches the page type that case
        // 501 checks for.
        tabOne = new StockTab(activity, canvas, 5);
        tabTwo = new StockTab(activity, canvas, 7);

        ListView goodsList = (ListView) rootView.findViewById(R.id.goodsList);
        adapter = new QuoteListAdapter(this);
        goodsList.setAdapter(adapter);
    }

    @Override
    public final void onResult(Object obj, int id) {
        // A null result is ignored for every id.
        if (obj == null) {
            return;
        }
        try {
            switch (id) {
                case 203: // 查询资金
                    // 刷新资金
                    loadAccounts(obj);
                    break;
                case 501: // 查询持仓
                    try {
                        // 初始化交易标签页
                        if (7 == getPageType()) {
                            tabTwo.onResult(obj, 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 505: // 查询持仓盈亏
                    try {

                        // The static total is reset after tabOne has seen the result, so it is
                        // rebuilt from scratch on every hold result.
                        tabOne.onResult(obj, 0);
                        StockTab.bookingIncome = 0;

                        TradeMessage mess = TradeMessage.fromRows(((TradeMessage) obj).filter("hold_amount", "0.000", "="));

                        mess = TradeMessage.fromRows(TradeMessage.groupBy(mess, "hold_id"));

                        // Kept so QuoteListAdapter.setItems can replay this result on every quote
                        // push, which recomputes income with new prices.
                        holdInfo = mess;

                        // Income is summed only if "booking_income" is one of the configured
                        // fields; the inner loop adds once for each time it appears. A row is
                        // skipped when its stock is not in the quotes or its quote price is 0.
                        if (mess != null) {
                            int itemCount = accountTitles.length;
                            int rowCount = mess.getRowCount();
                            for (int i = 0; i < rowCount; i++) {
                                String stockCode = mess.getValue("stock_code", i);
                                for (int j = 0; j < itemCount; j++) {
                                    if ("booking_income".equals(accountFields[j])) {
                                        StockItem holdStockItem = JTradeActivity.getQuotes().findStock(stockCode);
                                        if (holdStockItem != null) {
                                            String buySell = mess.getRawValue("entrust_bs", i);
                                            double price = 0;
                                            // A buy ("B") holding is valued at the quote's
                                            // sellPrice with sign +1; any other side uses buyPrice
                                            // with sign -1. Example: contractUnit 10, price 105,
                                            // holdPrice 100, amount 2, "B" gives
                                            // 10*((105-100)*2*1) = 100; the same numbers on the
                                            // sell side give -100.
                                            if ("B".equalsIgnoreCase(buySell)) {
                                                price = ByteUtils.toDouble(holdStockItem.sellPrice);
                                            } else {
                                                price = ByteUtils.toDouble(holdStockItem.buyPrice);
                                            }
                                            if (price != 0) {
                                                double holdPrice = ByteUtils.toDouble(mess.getValue("hold_price", i));
                                                int holdAmount = ByteUtils.toInt(mess.getValue("hold_amount", i));
                                                int flag = 1;
                                                if ("B".equalsIgnoreCase(buySell)) {
                                                    flag = 1;
                                                } else {
                                                    flag = -1;
                                                }
                                                double contractUnit = ByteUtils.toDouble(holdStockItem.contractUnit);
                                                double income = contractUnit * ((price - holdPrice) * holdAmount * flag);
                                                StockTab.bookingIncome = income + StockTab.bookingIncome;
                                            }
                                        }
                                    }
                                }

                            }

                        }
                        // 单独计算平仓盈亏
                        if (todayIncomeCalc) {
                            bookingIncomeView.setText(ByteUtils.format(StockTab.bookingIncome, 2)); // 利润金额
                        }
                        if (balanceCalc) {
                            // 计算客户权益浮动=之前客户权益+利润金额
                            balanceView.setText(ByteUtils.format(balance + StockTab.bookingIncome, 2));
                        }
                        // 客户权益+平仓盈亏
                        double balanceWithIncome = balance + StockTab.bookingIncome;

                        if (todayEnableCalc) {
                            // 计算可用资金=今日可用资金+平仓盈亏
                            todayEnableView.setText(ByteUtils.format(todayEnable + StockTab.bookingIncome, 2));
                        }

                        // 风险度=ABS((客户权益+平仓盈亏)/保证金)*100%，保证金为0时风险度为0
                        double risk = Math.abs(balanceWithIncome / todayCaution) * 100;
                        if (todayCaution == 0) {
                            risk = 0;
                        }

                        if (riskCalc) {
                            riskView.setText(ByteUtils.format(risk, 2) + "%");
                        }

                        // Copies the recomputed texts back into accountValues so that the
                        // double-tap detail matches the strip.
                        for (int j = 0; j < accountFields.length; j++) {
                            if (accountFields[j].equals("balance") && balanceCalc) {
                                accountValues[j] = balanceView.getText().toString();
                            } else if (accountFields[j].equals("booking_income") && todayIncomeCalc) {
                                accountValues[j] = bookingIncomeView.getText().toString();
                            } else if (accountFields[j].equals("today_enable") && todayEnableCalc) {
                                accountValues[j] = todayEnableView.getText().toString();
                            } else if (accountFields[j].equals("risk") && riskCalc) {
                                accountValues[j] = riskView.getText().toString();
                            }
                        }

                    } catch (Exception e) {
                    }

                    break;
                default: // 行情推送
                    // Any other id is treated as a quote item; a different type throws
                    // ClassCastException, which the outer catch prints.
                    StockItem tmpStock = (StockItem) obj;
                    // The quote list is refreshed from the full market list on every push, not
                    // only for the pushed item.
                    adapter.setItems(JTradeActivity.market.getStocks());

                    buyPage.onResult(tmpStock, 0);
                    sellPage.onResult(tmpStock, 3);
                    // 商品名称为空时
                    if (tmpStock.name == null || "".equals(tmpStock.name.trim())) {
                        activity.hideProgress();
                        sendCommand(20400);
                        canvas.setMessage(null);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final String getTitle() {
        return this.title;
    }

    @Override
    protected final void loadData() {
        sendCommand(22);
    }

    /**
     * 加载资金项
     * @param obj 查询返回数据对象
     */
    private void loadAccounts(Object obj) {
        // The views are looked up again and the touch listener is installed on each call. Removing
        // the old columns lets the strip be rebuilt in full for each account result.
        accountLayout = (LinearLayout) rootView.findViewById(R.id.accountLayout);
        scrollView = (SyncHorizontalScrollView) rootView.findViewById(R.id.accountScrollview);
        scrollView.setOnTouchListener(new ScrollTouchListener(this));
        scrollLeftButton = (ImageView) rootView.findViewById(R.id.scroll_left);
		scrollRightButton = (ImageView) rootView.findViewById(R.id.scroll_right);
		scrollView.bindViews(accountLayout,scrollLeftButton,scrollRightButton,activity);
		scrollLeftButton.setVisibility(View.INVISIBLE);
        TradeMessage accounts;
        accountLayout.removeAllViews();
        accounts = (TradeMessage) obj;
        // The session keeps a copy from the first result only here; the loop below later replaces
        // it with this result.
        if (MainCanvas.getSession().accountInfo == null) {
            MainCanvas.getSession().accountInfo = accounts.copy();
        }
        int itemCount = accountTitles.length;
        LayoutParams params = null;
        LayoutParams valueParams = null;
        accountValues = new String[itemCount];
        int scrollWidth = scrollView.getWidth();
        // Three columns fill the visible width. Example: a 960 px scroll view gives 320 px
        // columns.
        int width = scrollWidth / 3;
        params = new LayoutParams(width, LayoutParams.FILL_PARENT);

        int t = ByteUtils.dip2px(activity, 5);

        // The calc flags are read before the loop because it uses them to decide which values to
        // keep from the old views.
        balanceCalc = "1".equals(accounts.getValue("balance_calc", 0));
        todayIncomeCalc = "1".equals(accounts.getValue("today_income_calc", 0));
        todayEnableCalc = "1".equals(accounts.getValue("today_enable_calc", 0));
        riskCalc = "1".equals(accounts.getValue("risk_calc", 0));

        for (int i = 0; i < itemCount; i++) {
            LinearLayout container = new LinearLayout(activity);
            container.setLayoutParams(params);
            container.setOrientation(LinearLayout.VERTICAL);
            // 属性
            valueParams = new LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1.0F);
            valueParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            container.setGravity(Gravity.CENTER);

            // 内容
            labelView = new TextView(activity);
            valueView = new TextView(activity);

            // Defaults for locally computed fields: "0", or "0%" for risk. They show on the first
            // load, before any income has been computed.
            String m_todayincome = "0";
            String m_balance = "0";
            String m_todayenable = "0";
            String m_risk = "0%";
            if (accountFields[i].equals("booking_income")) {
                // The old view's text is read before the reference moves to the new view, so a
                // computed figure survives the rebuild when its flag is on.
                if (bookingIncomeView != null && todayIncomeCalc) {
                    m_todayincome = bookingIncomeView.getText().toString();
                }
                bookingIncomeView = valueView;
            }
            if (accountFields[i].equals("balance")) {
                if (balanceView != null && balanceCalc) {
                    m_balance = balanceView.getText().toString();
                }
                balanceView = valueView;
                balance = ByteUtils.toDouble(accounts.getValue("balance", 0));
            }
            if (accountFields[i].equals("today_balance")) {
                todayBalance = ByteUtils.toDouble(accounts.getValue("today_balance", 0));
            }
            if (accountFields[i].equals("today_caution")) {
                todayCautionView = valueView;
                todayCaution = ByteUtils.toDouble(accounts.getValue("today_caution", 0));
            }
            if (accountFields[i].equals("froze_margin")) {
                frozeMargin = ByteUtils.toDouble(accounts.getValue("froze_margin", 0));
            }
            if (accountFields[i].equals("risk")) {
                if (riskView != null && riskCalc) {
                    m_risk = riskView.getText().toString();
                }
                riskView = valueView;
            }
            if (accountFields[i].equals("today_enable")) {
                if (todayEnableView != null && todayEnableCalc) {
                    m_todayenable = todayEnableView.getText().toString();
                }
                todayEnableView = valueView;
                todayEnable = ByteUtils.toDouble(accounts.getValue("today_enable", 0));
            }

            labelView.setLayoutParams(valueParams);
            labelView.setGravity(Gravity.CENTER);
            labelView.setSingleLine();
            labelView.setPadding(t, t, t, t);
            labelView.setTextColor(activity.getResources().getColor(R.color.white));
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            labelView.setText(accountTitles[i]);

            valueView.setLayoutParams(valueParams);
            valueView.setGravity(Gravity.CENTER);
            valueView.setSingleLine();
            valueView.setPadding(t, t, t, t);
            valueView.setTextColor(activity.getResources().getColor(R.color.white));
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            String temp = accounts.getValue(accountFields[i], 0);
            String value = temp;

            // Only one branch applies per column. trade_id stores the raw id but displays the
            // login account. status updates the activity and shows its text. Fields computed on
            // the device reuse the preserved text. Everything else is formatted to 2 decimals.
            if (accountFields[i].equals("trade_id")) {
                JTradeActivity.tradeId = value;
                value = AppConfig.getInstance().loginInfo.account;
            } else if (accountFields[i].equals("risk") && riskCalc) {
                value = m_risk;
            } else if (accountFields[i].equals("status")) {
                activity.setAccountStatus(temp);
                value = RequestBuilder.statusText(temp);
            } else if (accountFields[i].equals("booking_income") && todayIncomeCalc) {
                value = m_todayincome;
            } else if (accountFields[i].equals("balance") && balanceCalc) {
                value = m_balance;
            } else if (accountFields[i].equals("today_enable") && todayEnableCalc) {
                value = m_todayenable;
            } else {
                value = ByteUtils.format(temp, 2);
            }

            valueView.setText(value);
            accountValues[i] = value;

            // Longer values get smaller text. Example: "1234567.89" has 10 characters and shows at
            // 12sp; more than 13 characters gives 11sp; 9 or fewer keep 16sp.
            if (value.length() > 9 && value.length() <= 13) {
                valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            } else if(value.length() > 13){
            	valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            }
            // Only the first column is set to scroll as a marquee, which needs it to be focusable.
            if (i == 0) {
                valueView.setSingleLine();
                valueView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                valueView.setFocusable(true);
            }

            container.addView(labelView);
            container.addView(valueView);
            accountLayout.addView(container);
            MainCanvas.getSession().accountInfo = accounts;
            // One runnable is posted per column, 50 ms later. A run that matches the fast-trade
            // market clears StockDetailPage.marketId, so later runs skip unless the configured
            // market is 0.
            new Handler().postDelayed(new FastTradeRunnable(this), 50);

        }
        accountLayout.invalidate();
    }

    @Override
    public final View createView() {
        canvas.refresh();
        return rootView;
    }

    public final OrderPage getBuyPage() {
        return buyPage;
    }

    public final OrderPage getSellPage() {
        return sellPage;
    }

    public final TradeNotifier getTabOne() {
        return tabOne;
    }

    public final TradeNotifier getTabTwo() {
        return tabTwo;
    }
}
