/*
 * Checks, without a server, how requests are encoded, how replies are split and decoded, and the
 * table and record operations built on them. The expected strings are Java literals: "\\" is one
 * backslash and "\1" is the separator character.
 */
package com.brilaria.canvas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brilaria.protocol.RequestBuilder;
import com.lorsaren.trade.TradeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

/** The wire rules and table operations the engine's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    @Test
    public void requestEscapesKeysAndValuesAndStartsAnewWithEachKeySet() {
        RequestBuilder builder = new RequestBuilder();
        builder.setKeys(new String[]{"account", "memo"});
        builder.addValue("a\\b");
        builder.addValue("x|y\1z");
        // Each key and each value is followed by the separator. A backslash is doubled, and '|'
        // and the separator each get a backslash in front. So "x|y\1z" goes out as x, an escaped
        // '|', y, an escaped separator, then z.
        assertEquals("account\1a\\\\b\1memo\1x\\|y\\\1z\1", builder.build());
        // setKeys starts a new request, so the second build holds only the code pair.
        builder.setKeys(new String[]{"code"});
        builder.addValue("1");
        assertEquals("code\1" + "1\1", builder.build());
    }

    @Test
    public void replyFieldsAreSplitAndDecoded() {
        MainCanvas canvas = new MainCanvas();
        // code, empty message, four columns; values: two escaped '|', an empty field, an escaped
        // separator and an escaped backslash, two escaped backslashes side by side
        String reply = "0\1\1" + "4\1k1\1k2\1k3\1k4\1" + "a\\|b\\|c\1\1p\\\1q\\\\r\1d\\\\\\\\e\1";
        // The reply is laid out as error code, message, column count, column names, then the
        // values row by row.
        canvas.onResponse((short) 200, reply.getBytes(StandardCharsets.UTF_8));
        assertEquals("a|b|c", canvas.responseReader.getValue("k1", 0));
        // An empty field reads back as a single space.
        assertEquals(" ", canvas.responseReader.getValue("k2", 0));
        assertEquals("p\1q\\r", canvas.responseReader.getValue("k3", 0));
        // Four backslashes on the wire read back as two, because each escaped pair yields one
        // backslash.
        assertEquals("d\\\\e", canvas.responseReader.getValue("k4", 0));
        assertEquals("0", canvas.responseReader.errorCode);
    }

    @Test
    public void filterDropsMatchingRowsAndGroupByKeepsTheFirstRowOfEachKey() {
        TradeMessage holds = new TradeMessage();
        holds.setFields(new Vector<>(Arrays.asList("0", " ", "2", "hold_id", "hold_amount",
                "1", "2.000", "1", "3.000", "2", "0.000", "3", "1.000")));
        // filter with "=" drops the one row whose amount is "0.000", which leaves three rows.
        TradeMessage open = TradeMessage.fromRows(holds.filter("hold_amount", "0.000", "="));
        assertEquals(3, open.getRowCount());
        TradeMessage grouped = TradeMessage.fromRows(TradeMessage.groupBy(open, "hold_id"));
        assertArrayEquals(new String[]{"hold_id", "hold_amount"}, grouped.getKeys());
        // The two hold_id 1 rows collapse into the first, whose amount is 2.000, and hold_id 3
        // comes second.
        assertEquals(2, grouped.getRowCount());
        assertEquals("2.000", grouped.getValue("hold_amount", 0));
        assertEquals("3", grouped.getValue("hold_id", 1));
    }

    @Test
    public void updateTradeRecordCopiesOnlyTheSelectedStockUnlessModeIsZero() {
        MainCanvas canvas = new MainCanvas();
        canvas.lastStockCode = "AU9999";
        TradeRecord other = new TradeRecord();
        other.stockCode = "AG5KG";
        other.price = "5211";
        // In mode 1 only a record whose code matches lastStockCode is copied, so AG5KG leaves the
        // price empty. Mode 0 copies it regardless.
        canvas.updateTradeRecord(other, 1);
        assertEquals("", canvas.tradeRecord.price);
        canvas.updateTradeRecord(other, 0);
        assertEquals("5211", canvas.tradeRecord.price);
        TradeRecord selected = new TradeRecord();
        // The code is padded with spaces, yet it still counts as AU9999.
        selected.stockCode = " AU9999 ";
        selected.price = "452.40";
        canvas.updateTradeRecord(selected, 1);
        assertEquals("452.40", canvas.tradeRecord.price);
    }
}
