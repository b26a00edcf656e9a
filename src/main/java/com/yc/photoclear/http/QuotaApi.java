/*
 * Retrofit declarations for the free quota: two reads of one check endpoint, one parsed and one
 * wrapped in Response, plus a use call.
 */
package com.yc.photoclear.http;

import io.reactivex.Observable;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * 免费额度相关接口。
 */
public interface QuotaApi {

    /** 查询剩余额度 */
    @GET("/api/quota/check")
    Observable<QuotaResponse> check();

    /** 查询额度并保留原始响应，便于单独处理 429。 */
    @GET("/api/quota/check")
    Observable<Response<QuotaResponse>> checkRaw();

    /** 使用一次额度，响应体为空。 */
    @POST("/api/quota/use")
    Observable<Response<Void>> use();

    /**
     * Fields have getters only. The one-argument constructor sets remaining alone, so limit and
     * used stay 0.
     */
    class QuotaResponse {
        private int limit;
        private int used;
        private int remaining;

        public QuotaResponse(){}

        public QuotaResponse(int remaining) {
            this.remaining = remaining;
        }

        public int getLimit() { return limit; }
        public int getUsed() { return used; }
        public int getRemaining() { return remaining; }
    }
}
