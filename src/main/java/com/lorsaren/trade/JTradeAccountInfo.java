/*
 * Pairs the title and value extras by index, so the value array must be at least as long as the
 * title array, and the title extra must be present. The list itself becomes the whole content
 * view.
 */
package com.lorsaren.trade;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The account detail: each fund title with its value, from the "title" and "value" extras. */
public final class JTradeAccountInfo extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = getIntent().getStringArrayExtra("title");
        String[] values = getIntent().getStringArrayExtra("value");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (int i = 0; i < titles.length; i++) {
            // A missing value array or a null entry shows as empty text after the full-width
            // colon.
            adapter.add(titles[i] + "：" + (values == null || values[i] == null ? "" : values[i]));
        }
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        setContentView(list);
    }
}
