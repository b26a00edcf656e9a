package com.yc.basis.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.yc.basis.entity.User;
import com.yc.basis.entrance.MyApplication;

/**
 * 登录状态与本地设置。Token and user live in the one login store of
 * com.rallalio.mylibrary.util.SPUtils, so a 401 cleared there logs out here too.
 */
public class SPUtils {
    private static final String SETTINGS = "basis_settings";
    private static final String KEY_AGREE = "agree";
    private static final String KEY_AD = "ad";
    private static final Gson gson = new Gson();

    private static Context context() {
        return MyApplication.getContext();
    }

    private static SharedPreferences settings() {
        // Settings are kept in a separate file from the login store, so agree and ad survive
        // loginOut.
        return context().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }

    public static boolean isLogin() {
        return com.rallalio.mylibrary.util.SPUtils.isLogin(context());
    }

    /** 会员：保存的用户有会员套餐且未过期 */
    public static boolean isVip() {
        return isVip(getUser());
    }

    /** The same membership rule for a given user (null: not a member). */
    public static boolean isVip(User user) {
        // time is in milliseconds and is compared with the device clock. Membership does not check
        // isLogin; it depends only on the stored user.
        return user != null && !DataUtils.isEmpty(user.vipId) && user.time > System.currentTimeMillis();
    }

    /** Null when no user is stored or it cannot be read. */
    public static User getUser() {
        String json = com.rallalio.mylibrary.util.SPUtils.getUserJson(context());
        if (DataUtils.isEmpty(json)) {
            return null;
        }
        try {
            return gson.fromJson(json, User.class);
        } catch (JsonParseException e) {
            MyLog.d("SPUtils", "bad user json: " + e.getMessage());
            return null;
        }
    }

    /** Null when logged out. */
    public static String getUserId() {
        // A stored user is read only while logged in, so a leftover user without a login gives
        // null.
        User user = isLogin() ? getUser() : null;
        return user == null ? null : user.id;
    }

    /** "" when logged out. */
    public static String getToken() {
        return com.rallalio.mylibrary.util.SPUtils.getAccessToken(context());
    }

    public static void saveLogin(String token, User user) {
        // A null user is stored as null JSON next to the token.
        com.rallalio.mylibrary.util.SPUtils.saveUser(context(), token, user == null ? null : gson.toJson(user));
    }

    /** Replaces the stored user and keeps the token. */
    public static void setUser(User user) {
        com.rallalio.mylibrary.util.SPUtils.setUserJson(context(), user == null ? null : gson.toJson(user));
    }

    public static void loginOut() {
        com.rallalio.mylibrary.util.SPUtils.clearUser(context());
    }

    /** 是否已同意用户协议 */
    public static void setAgree(boolean agree) {
        settings().edit().putBoolean(KEY_AGREE, agree).apply();
    }

    public static boolean getAgree() {
        return settings().getBoolean(KEY_AGREE, false);
    }

    /** 会员的广告开关，默认开 */
    public static boolean getAd() {
        // Defaults to true: ads stay on until a member switches them off.
        return settings().getBoolean(KEY_AD, true);
    }

    public static void setAd(boolean ad) {
        settings().edit().putBoolean(KEY_AD, ad).apply();
    }
}
