/*
 * One shared instance holds the login values. init loads them from the private "login" preferences
 * and keeps those preferences, so LoginSettings.save can write back later. save does nothing until
 * init has run. The server host and port are static, so the engine reads them without the
 * instance.
 */
package com.ktool;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorsaren.cjlh.R;

/**
 * Settings shared by the trade engine and the screens: the server address, and the login values
 * that sendLogin saves and the login screen reads back.
 */
public final class AppConfig {
    private static final AppConfig INSTANCE = new AppConfig();
    /** Taken from the string resources the first time init runs, unless set before. */
    public static String serverHost = null;
    public static String serverPort = null;
    public static boolean refreshRequired = false;

    public final LoginInfo loginInfo = new LoginInfo();
    public final LoginSettings loginSettings = new LoginSettings();
    private SharedPreferences preferences;

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    /** Reads the saved login values and the server setting. */
    public static void init(Context context) {
        // A host set before init survives; the port is only read together with the host, so a port
        // set on its own while the host is null is overwritten.
        if (serverHost == null) {
            serverHost = context.getString(R.string.server_host);
            serverPort = context.getString(R.string.server_port);
        }
        SharedPreferences p = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        INSTANCE.preferences = p;
        // Missing keys default to empty text and 0.
        INSTANCE.loginInfo.account = p.getString("account", "");
        INSTANCE.loginInfo.password = p.getString("password", "");
        INSTANCE.loginSettings.rememberPassword = p.getInt("rememberPassword", 0);
        INSTANCE.loginSettings.autoLogin = p.getInt("autoLogin", 0);
    }

    public static final class LoginInfo {
        public String account = "";
        public String password = "";
    }

    /**
     * Not static, so save can reach the preferences and loginInfo of the shared instance.
     */
    public final class LoginSettings {
        public int rememberPassword = 0;
        public int autoLogin = 0;

        /** The password is kept only while rememberPassword is 1. */
        public void save() {
            if (preferences == null) {
                return;
            }
            // The account saved is whatever loginInfo.account holds at that moment; apply writes
            // in the background and reports no failure.
            preferences.edit()
                    .putString("account", loginInfo.account)
                    .putString("password", rememberPassword == 1 ? loginInfo.password : "")
                    .putInt("rememberPassword", rememberPassword)
                    .putInt("autoLogin", autoLogin)
                    .apply();
        }
    }
}
