/*
 * Binds the hall's quote list rows to the StockItems from the owner's quote pushes, one row per
 * item. Each row shows the name, five prices formatted with that stock's decimals, and the quote
 * time. Each row also carries buy and sell click listeners that hold the row's code. setItems
 * swaps in the whole list and redraws. It then replays the owner's saved holding result through
 * onResult with id 505, so the hall's income is figured against the prices the list now shows.
 */
package com.lorsaren.trade;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ktool.ByteUtils;
import com.brilaria.canvas.StockItem;
import com.lorsaren.cjlh.R;

import java.util.ArrayList;

/**
 * 行情列表适配器
 */
final class QuoteListAdapter extends BaseAdapter {
    /**
     * The hall page that supplies the inflater and the saved holding result, and that receives the
     * replay in setItems.
     */
    final AccountSummaryPage owner;

    QuoteListAdapter(final AccountSummaryPage owner) {
        super();
        this.owner = owner;
    }

    /**
     * Replaced on each quote push with the market's stock list; getCount reads it, so no row is
     * shown before the first push.
     */
    public ArrayList items = new ArrayList();

    /**
     * Also replays the saved holding result, so income is recomputed with the new prices. It is a
     * no-op until a holding result exists, because onResult ignores null.
     */
    public synchronized void setItems(ArrayList stocks) {
        // items now refers to the caller's list itself, so the adapter shows that list's later
        // contents on the next bind.
        items = stocks;
        notifyDataSetChanged();
        owner.onResult(owner.holdInfo,
            505);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Always null; row data must be read from items.
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so an id names a position, not a stock, across pushes.
        return i;
    }

    @Override
    public View getView(int position, View view,
        ViewGroup viewgroup) {
        ItemViewHolder holder = null;
        // The holder is cached in the view tag, so recycled rows skip the findViewById calls.
        if (view == null) {
            holder = new ItemViewHolder(owner);
            // Inflated without a parent; the ListView attaches the row when getView returns it.
            view =
                owner.inflater.inflate(
                    R.layout.item_tobuy_detail, null);
            holder.buyPriceView =
                (TextView) view
                    .findViewById(R.id.buy_price);
            holder.timeView =
                (TextView) view
                    .findViewById(R.id.cur_time);
            holder.nameView =
                (TextView) view
                    .findViewById(R.id.itemName);
            holder.sellPriceView =
                (TextView) view
                    .findViewById(R.id.sell_price);
            holder.lowPriceView =
                (TextView) view
                    .findViewById(R.id.low_price);
            holder.highPriceView =
                (TextView) view
                    .findViewById(R.id.h_price);
            holder.curPriceView =
                (TextView) view
                    .findViewById(R.id.cur_price);
            holder.buyLayout =
                (LinearLayout) view
                    .findViewById(R.id.buy_layout);
            holder.sellLayout =
                (LinearLayout) view
                    .findViewById(R.id.sell_layout);
            // The tag is set only on new views; the else branch relies on every recycled view
            // having been made here.
            view.setTag(holder);

        }
        else {
            holder = (ItemViewHolder) view.getTag();
        }

        // When items is empty, the row keeps whatever text it had before.
        if (items.size() > 0) {
            // Each field re-reads items.get(position), so all fields of a row come from the same
            // StockItem at this position.
            holder.nameView
                .setText(((StockItem) items
                    .get(position)).name);
            holder.nameView.setSingleLine();
            holder.buyPriceView
                .setText(ByteUtils
                    .format(((StockItem) items
                            .get(position)).buyPrice,
                        ((StockItem) items
                            .get(position)).decimals));
            holder.sellPriceView
                .setText(ByteUtils
                    .format(((StockItem) items
                            .get(position)).sellPrice,
                        ((StockItem) items
                            .get(position)).decimals));
            holder.lowPriceView
                .setText(ByteUtils
                    .format(((StockItem) items
                            .get(position)).lowPrice,
                        ((StockItem) items
                            .get(position)).decimals));
            holder.highPriceView
                .setText(ByteUtils
                    .format(((StockItem) items
                            .get(position)).highPrice,
                        ((StockItem) items
                            .get(position)).decimals));
            holder.curPriceView
                .setText(ByteUtils
                    .format(((StockItem) items
                            .get(position)).lastPrice,
                        ((StockItem) items
                            .get(position)).decimals));

            String time =
                ((StockItem) items.get(position)).time;
            // For a value with a space, only the text after the first space is shown. Otherwise
            // the whole string is shown.
            if (time.split(" ").length > 1) {

                holder.timeView
                    .setText(((StockItem) items
                        .get(position)).time
                        .split(" ")[1]);
            }
            else {
                // A time with no space, and an empty time string, which splits into one empty part
                // and so shows as empty text.
                holder.timeView
                    .setText(((StockItem) items
                        .get(position)).time
                        .split(" ")[0]);
            }
        }

        // Read outside the size check. getCount returns items.size(), so any position the list
        // asks for lies inside items.
        final String code =
            ((StockItem) items.get(position)).code;
        // New listeners are set on every bind, so a recycled row always trades the code at its
        // current position.
        holder.sellLayout
            .setOnClickListener(new SellClickListener(this,code));
        holder.buyLayout
            .setOnClickListener(new BuyClickListener(this,code));

        return view;
    }

}
