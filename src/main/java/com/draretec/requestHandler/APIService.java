/*
 * Retrofit interface for two form-encoded POST calls, login and push-id update. Each takes its
 * full endpoint as @Url, which replaces the base URL, and returns the raw response body as a
 * String observable.
 */
package com.draretec.requestHandler;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface APIService {

    @FormUrlEncoded
    @POST
    Observable<String> login(@Url String url, @Field("username") String username, @Field("password") String password,
                             @Field("udid") String udid, @Field("version") String version, @Field("device_type") String deviceType);

    @FormUrlEncoded
    @POST
    Observable<String> updatePushID(@Url String url, @Field("username") String username, @Field("udid") String udid,
                                    @Field("push_id") String pushId);
}
