/*
 * Multipart POST that sends the operation name as a text part and the image as a file part named
 * "image". The processed image comes back as raw bytes in the response body.
 */
package com.yc.photoclear.http;

import io.reactivex.Observable;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/** 图片处理接口。 */
public interface ImageApi {
    @Multipart
    @POST("/api/image/process")
    Observable<ResponseBody> process(
            @Part("op") RequestBody op,
            @Part MultipartBody.Part image);
}
