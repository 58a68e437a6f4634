/*
 * Builds a new Retrofit client on every call. The localhost base URL matters only for relative
 * paths, since both calls pass an absolute @Url, and the scalars converter returns response bodies
 * as plain strings.
 */
package com.draretec.requestHandler;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiUtils {

    public static APIService getAPIService() {
        return new Retrofit.Builder()
                .baseUrl("http://localhost/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(APIService.class);
    }
}
