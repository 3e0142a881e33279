/*
 * Loads AppConfig, creates the MainCanvas engine and a HomeFramework around it, sets up the event
 * handler, fills the fields from the saved login and then asks for a captcha. Events arrive in
 * arg1: 100 carries a ValidCodeResult in obj and shows its code, and 1048578 moves on to the trade
 * screen. The login button packs the entered values, the server setting and the captcha state into
 * the array that loginWith takes. The static canvas and handler are replaced each time this screen
 * is created.
 */
package com.lorsaren.trade;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brilaria.canvas.MainCanvas;
import com.brilaria.canvas.ValidCodeResult;
import com.guangzheng.framework.HomeFramework;
import com.ktool.AppConfig;
import com.lorsaren.bacai.UiHelper;
import com.lorsaren.cjlh.R;

/** The launcher: the login screen. It creates the trade engine and asks for a captcha. */
public final class JTradeLogin extends Activity {
    /**
     * Read by JTradeActivity.onCreate; replaced each time this screen is created.
     */
    static MainCanvas canvas;
    private static Handler handler;
    private EditText accountView;
    private EditText passwordView;
    private EditText codeView;
    private CheckBox rememberView;
    private TextView codeShown;
    /**
     * Starts empty, so a login before any 100 event sends an empty id and the captcha flag "0".
     */
    private ValidCodeResult validCode = new ValidCodeResult();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        UiHelper.activity = this;
        // Must run before the fields are filled from the config below.
        AppConfig.init(this);
        canvas = new MainCanvas(this);
        // Built after canvas, so its QuoteClient delivers quote pushes to this engine.
        HomeFramework.instance = new HomeFramework(canvas);
        handler = new Handler(Looper.getMainLooper(), this::onEvent);
        accountView = (EditText) findViewById(R.id.login_account);
        passwordView = (EditText) findViewById(R.id.login_password);
        codeView = (EditText) findViewById(R.id.login_code);
        rememberView = (CheckBox) findViewById(R.id.login_remember);
        codeShown = (TextView) findViewById(R.id.login_code_view);
        AppConfig config = AppConfig.getInstance();
        accountView.setText(config.loginInfo.account);
        // The password is filled in only when rememberPassword is 1; otherwise save has stored it
        // as empty text.
        if (config.loginSettings.rememberPassword == 1) {
            passwordView.setText(config.loginInfo.password);
            rememberView.setChecked(true);
        }
        // Tapping the shown code asks for a new one.
        codeShown.setOnClickListener(v -> canvas.requestValidCode());
        findViewById(R.id.login_button).setOnClickListener(v -> login());
        // The first captcha request goes through requestValidCodeAlt; later taps use
        // requestValidCode.
        canvas.requestValidCodeAlt();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiHelper.activity = this;
    }

    public static Handler getHandler() {
        return handler;
    }

    /** 100 shows the captcha; 1048578 opens the trade screen; other events change nothing. */
    private boolean onEvent(Message msg) {
        if (msg.arg1 == 100) {
            // obj must be a ValidCodeResult for event 100.
            validCode = (ValidCodeResult) msg.obj;
            codeShown.setText(validCode.code);
        } else if (msg.arg1 == 1048578) {
            startActivity(new Intent(this, JTradeActivity.class));
            // finish, so going back does not return to the login screen.
            finish();
        }
        return true;
    }

    /** The captcha is sent when one was shown. */
    private void login() {
        // Order matters: the trimmed account, the untrimmed password, the remember flag, a fixed
        // "0", host, port, the captcha text, the captcha id, and "1" only when codeExist is
        // exactly "1".
        canvas.loginWith(new String[]{
                accountView.getText().toString().trim(),
                passwordView.getText().toString(),
                rememberView.isChecked() ? "1" : "0",
                "0",
                AppConfig.serverHost,
                AppConfig.serverPort,
                codeView.getText().toString().trim(),
                validCode.validId,
                "1".equals(validCode.codeExist) ? "1" : "0"});
    }
}
