/*
 * Stand-in for the OkGo HTTP library (com.lzy.okgo), which no registry here serves. Written from
 * the app's calls: a form POST handed on to OkHttp, with the callbacks on the main thread.
 */
package com.lzy.okgo;

import com.lzy.okgo.request.base.Request;

import okhttp3.OkHttpClient;

public class OkGo {
    private static final OkGo INSTANCE = new OkGo();
    private OkHttpClient okHttpClient = new OkHttpClient();

    public static OkGo getInstance() {
        return INSTANCE;
    }

    public OkGo setOkHttpClient(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
        return this;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public static <T> Request<T, ?> post(String url) {
        return new Request<>(url);
    }
}
