/*
 * Builds the login activity under Robolectric and lets the main looper run for about a second. It
 * then walks the content view tree and prints each visible text view's class and text. It asserts
 * nothing; the printed output is what it is run for.
 */
package com.lorsaren.trade;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app (JTradeLogin) under Robolectric, its host here, and prints the texts the login
 * screen shows. Not part of the test run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws InterruptedException {
        JTradeLogin login = Robolectric.buildActivity(JTradeLogin.class).setup().get();
        // time for the captcha reply from the server setting
        for (int i = 0; i < 50; i++) {
            // Fifty rounds of a 20 ms sleep followed by idling give a background reply time to
            // arrive and run its posted work on the main looper.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print(login.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            // An invisible view's children are skipped as well.
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
