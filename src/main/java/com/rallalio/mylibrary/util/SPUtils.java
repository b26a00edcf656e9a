package com.rallalio.mylibrary.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 唯一的登录存储：token 和用户 JSON。com.yc.basis.utils.SPUtils 读写同一份数据，
 * so clearing it here logs the user out of the whole app.
 */
public class SPUtils {
    private static final String NAME = "user_store";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER = "user";

    /**
     * Both SPUtils classes use this file, so a write through either one is visible through the
     * other.
     */
    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** "" when logged out, never null. */
    public static String getAccessToken(Context context) {
        if (context == null) {
            return "";
        }
        String token = sp(context).getString(KEY_TOKEN, "");
        // Normalised so callers can call isEmpty() without a null check.
        return token == null ? "" : token;
    }

    public static boolean isLogin(Context context) {
        return !getAccessToken(context).isEmpty();
    }

    /**
     * Unlike the getters, the writers need a non-null context.
     */
    public static void clearUser(Context context) {
        // commit writes synchronously, so isLogin is already false when this returns. It blocks
        // the calling thread on disk.
        sp(context).edit().remove(KEY_TOKEN).remove(KEY_USER).commit();
    }

    public static void saveUser(Context context, String token, String userJson) {
        // Token and user go in one commit, so a reader never sees one without the other.
        sp(context).edit().putString(KEY_TOKEN, token).putString(KEY_USER, userJson).commit();
    }

    /** Null when no user is stored. */
    public static String getUserJson(Context context) {
        return context == null ? null : sp(context).getString(KEY_USER, null);
    }

    /** Replaces the stored user and keeps the token. */
    public static void setUserJson(Context context, String userJson) {
        // Writes even when no token is stored. Callers check isLogin first if that matters.
        sp(context).edit().putString(KEY_USER, userJson).commit();
    }
}
