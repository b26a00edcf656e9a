/*
 * Retrofit declaration of the account, plan and order endpoints. Each method returns an RxJava
 * Observable that does nothing until HttpCommon subscribes to it, and the Gson converter maps each
 * reply onto the class named here. The paths start with "/", so they resolve against the host root
 * of the base URL and drop any path the base URL carries.
 */
package com.yc.basis.http.response;

import com.google.gson.JsonObject;
import com.rallalio.mylibrary.bean.v2.OrderCreateResponse;
import com.rallalio.mylibrary.bean.v2.OrderQueryResponse;
import com.yc.basis.entity.User;
import com.yc.basis.entity.VipEntity;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * 账号、会员套餐与订单接口。
 */
public interface BasisApi {

    /** 发送短信验证码，返回 {"ok":true} */
    @FormUrlEncoded
    @POST("/api/user/sms")
    Observable<JsonObject> sms(@Field("phone") String phone);

    /**
     * Every login endpoint returns the same LoginResponse shape, so a single observer in
     * HttpCommon handles all four.
     */
    @FormUrlEncoded
    @POST("/api/user/login/mobile")
    Observable<LoginResponse> mobileLogin(@Field("phone") String phone, @Field("code") String code);

    @FormUrlEncoded
    @POST("/api/user/login/password")
    Observable<LoginResponse> passwordLogin(@Field("account") String account, @Field("password") String password);

    @FormUrlEncoded
    @POST("/api/user/login/qq")
    Observable<LoginResponse> qqLogin(@Field("openid") String openid, @Field("access_token") String accessToken);

    @FormUrlEncoded
    @POST("/api/user/login/wechat")
    Observable<LoginResponse> wxLogin(@Field("code") String code);

    /** 当前 token 对应的用户 */
    @GET("/api/user/info")
    Observable<User> userInfo();

    /** 会员套餐与可用的支付方式 */
    @GET("/api/vip/plans")
    Observable<VipPlans> vipPlans();

    /** 下单，payType 为 "alipay" 或 "wechat" */
    @FormUrlEncoded
    @POST("/api/order/create")
    Observable<OrderCreateResponse> createOrder(@Field("vip_id") String vipId, @Field("pay_type") String payType);

    /**
     * Takes the order number from createOrder's reply as a query parameter; the reply's status
     * tells whether payment has settled.
     */
    @GET("/api/order/query")
    Observable<OrderQueryResponse> queryOrder(@Query("order_no") String orderNo);

    /** 登录结果：token 与用户信息。 */
    class LoginResponse {
        public String token;
        public User user;
    }

    /** 套餐列表与支付开关；开关默认打开，服务端未给出时保持打开。 */
    class VipPlans {
        /**
         * The list starts out empty, so a reply without a list field yields an empty list rather
         * than null.
         */
        public boolean isWxPay = true;
        public boolean isZfbPay = true;
        public List<VipEntity> list = new ArrayList<>();
    }
}
