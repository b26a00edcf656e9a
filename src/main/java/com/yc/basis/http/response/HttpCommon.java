/*
 * Account request helpers built on BasisApi. Each call creates a service from the current
 * RetrofitServiceManager, runs it on the IO scheduler and delivers the result on the main thread.
 * A BaseObserver adapter passes the result on to a BaseHttpListener. The four login calls share
 * one observer, which saves the token and user and posts a LoginEventEntity before the listener is
 * called. getUserInfo stores the refreshed user only while a login is still present. api and
 * setSubscribe are package-level so the order and plan helpers reuse the same path.
 */
package com.yc.basis.http.response;

import com.google.gson.JsonObject;
import com.rallalio.mylibrary.net.RetrofitServiceManager;
import com.rallalio.mylibrary.net.observer.BaseObserver;
import com.yc.basis.entity.LoginEventEntity;
import com.yc.basis.entity.User;
import com.yc.basis.http.BaseHttpListener;
import com.yc.basis.utils.DataUtils;
import com.yc.basis.utils.SPUtils;

import org.greenrobot.eventbus.EventBus;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 账号请求：验证码、各种登录与用户信息。请求在 IO 线程执行，回调都在主线程；错误经 BaseObserver 提示
 * 服务端的 "error" 文本后交给 listener.error。
 */
public class HttpCommon {

    /**
     * Looked up on every call so that a changed server address is picked up.
     */
    static BasisApi api() {
        return RetrofitServiceManager.getInstance().create(BasisApi.class);
    }

    /**
     * Nothing runs until subscribe is called. The network call then runs on an IO thread and every
     * callback is observed on the main thread.
     */
    static <T> void setSubscribe(Observable<T> observable, BaseObserver<T> observer) {
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public static void sms(String phone, BaseHttpListener l) {
        setSubscribe(api().sms(phone), new BaseObserver<JsonObject>() {
            @Override
            public void onSuccess(JsonObject data) {
                l.success(data);
            }

            @Override
            public void onFail(String msg) {
                l.error(msg);
            }
        });
    }

    public static void mobileLogin(String phone, String code, BaseHttpListener l) {
        setSubscribe(api().mobileLogin(phone, code), loginObserver(l));
    }

    public static void passwordLogin(String account, String password, BaseHttpListener l) {
        setSubscribe(api().passwordLogin(account, password), loginObserver(l));
    }

    public static void qqLogin(String openid, String accessToken, BaseHttpListener l) {
        setSubscribe(api().qqLogin(openid, accessToken), loginObserver(l));
    }

    public static void wxLogin(String code, BaseHttpListener l) {
        setSubscribe(api().wxLogin(code), loginObserver(l));
    }

    /**
     * 刷新当前用户。成功时先写入登录存储，success 里 SPUtils.getUser() 已是新值；未登录时直接 error。
     */
    public static void getUserInfo(BaseHttpListener l) {
        // When logged out no request is sent and the listener gets the error at once.
        if (!SPUtils.isLogin()) {
            l.error("未登录");
            return;
        }
        setSubscribe(api().userInfo(), new BaseObserver<User>() {
            @Override
            public void onSuccess(User user) {
                // A logout while the request was running must not bring the user back.
                if (SPUtils.isLogin()) {
                    SPUtils.setUser(user);
                }
                l.success(user);
            }

            @Override
            public void onFail(String msg) {
                l.error(msg);
            }
        });
    }

    /**
     * 登录成功：保存 token 与用户，发送 LoginEventEntity("1")，再回调 success(User)；
     * 失败：发送 LoginEventEntity("0")，再回调 error。
     */
    private static BaseObserver<BasisApi.LoginResponse> loginObserver(BaseHttpListener l) {
        return new BaseObserver<BasisApi.LoginResponse>() {
            @Override
            public void onSuccess(BasisApi.LoginResponse data) {
                // A reply missing the token or the user counts as a failure. onFail posts the "0"
                // event and calls error, so screens see the same outcome as for a server error.
                if (data == null || DataUtils.isEmpty(data.token) || data.user == null) {
                    toast("登录失败");
                    onFail("登录失败");
                    return;
                }
                // The login is saved before the "1" event is posted and before success is called.
                SPUtils.saveLogin(data.token, data.user);
                EventBus.getDefault().post(new LoginEventEntity("1"));
                l.success(data.user);
            }

            @Override
            public void onFail(String msg) {
                EventBus.getDefault().post(new LoginEventEntity("0"));
                l.error(msg);
            }
        };
    }
}
