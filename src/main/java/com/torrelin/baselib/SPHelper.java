/*
 * Keeps the app's settings and login state in one private SharedPreferences file through a lazily
 * created singleton. init must run before any getter or setter, since sp stays null until then.
 * Each setter writes with apply(), which updates the values in memory at once and writes the file
 * in the background.
 */
package com.torrelin.baselib;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrelin.baselib.config.GlobalState;

/**
 * SharedPreferences store: connect type, registration, device info and login token.
 */
public class SPHelper {

    /**
     * This is the file name; changing it, or any key below, leaves the values saved earlier
     * unread.
     */
    private static final String SP_NAME = "app_config";

    private static final String KEY_CONNECT_TYPE = "connect_type";
    private static final String KEY_LAST_MOLINK_DEVICE = "last_molink_device";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_SKIP_REGISTER = "skip_register";
    private static final String KEY_ID = "id";
    private static final String KEY_UID = "uid";
    private static final String KEY_DEVICE_MODEL = "device_model";
    private static final String KEY_AUDIO_ENABLE = "audio_enable";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_TOKEN_EXPIRE_TIME = "token_expire_time";

    /**
     * volatile so that the double-checked getInstance never hands another thread a half-built
     * object.
     */
    private static volatile SPHelper instance;

    private SharedPreferences sp;

    private SPHelper() {
    }

    public static SPHelper getInstance() {
        if (instance == null) {
            synchronized (SPHelper.class) {
                if (instance == null) {
                    instance = new SPHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Called from Application.attachBaseContext, before any read or write.
     */
    public void init(Context context) {
        // MODE_PRIVATE keeps the file to this app; only the resulting SharedPreferences is kept,
        // not the Context.
        sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * -1 not chosen, 0 Wi-Fi, 1 USB
     */
    public int getConnectType() {
        // Falls back to GlobalState.TYPE_UNKNOWN when no type has been saved.
        return sp.getInt(KEY_CONNECT_TYPE, GlobalState.TYPE_UNKNOWN);
    }

    public void setConnectType(int type) {
        // apply() returns before the disk write, but a following getConnectType already sees the
        // new value.
        sp.edit().putInt(KEY_CONNECT_TYPE, type).apply();
    }

    /**
     * Whether the last Wi-Fi device was a MoLink device.
     */
    public boolean isLastMoLinkDevice() {
        return sp.getBoolean(KEY_LAST_MOLINK_DEVICE, false);
    }

    public void setMoLinkDevice(boolean isMoLink) {
        sp.edit().putBoolean(KEY_LAST_MOLINK_DEVICE, isMoLink).apply();
    }

    /**
     * null while none is saved
     */
    public String getEmail() {
        return sp.getString(KEY_EMAIL, null);
    }

    public void setEmail(String email) {
        sp.edit().putString(KEY_EMAIL, email).apply();
    }

    public boolean isSkipRegister() {
        return sp.getBoolean(KEY_SKIP_REGISTER, false);
    }

    public void setSkipRegister(boolean skip) {
        sp.edit().putBoolean(KEY_SKIP_REGISTER, skip).apply();
    }

    /**
     * Account id from the server register call; null until registered. Storing null removes it.
     */
    public String getID() {
        return sp.getString(KEY_ID, null);
    }

    public void setID(String id) {
        sp.edit().putString(KEY_ID, id).apply();
    }

    public String getUID() {
        return sp.getString(KEY_UID, null);
    }

    public void setUID(String uid) {
        sp.edit().putString(KEY_UID, uid).apply();
    }

    public void setDeviceModel(String model) {
        sp.edit().putString(KEY_DEVICE_MODEL, model).apply();
    }

    public void setAudioEnable(boolean enable) {
        sp.edit().putBoolean(KEY_AUDIO_ENABLE, enable).apply();
    }

    /**
     * Language code the user chose in settings; null while none is chosen.
     */
    public String getLanguage() {
        return sp.getString(KEY_LANGUAGE, null);
    }

    public void setLanguage(String language) {
        sp.edit().putString(KEY_LANGUAGE, language).apply();
    }

    /**
     * null when no token is stored
     */
    public Token getToken() {
        // The token string alone decides whether a Token exists; the expiry is read only alongside
        // it.
        String token = sp.getString(KEY_TOKEN, null);
        if (token == null) {
            return null;
        }
        // A token stored without an expiry gets 0, so Token.isTokenValid reports it as expired.
        return new Token(token, sp.getLong(KEY_TOKEN_EXPIRE_TIME, 0));
    }
}
