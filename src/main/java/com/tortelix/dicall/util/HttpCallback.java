/*
 * Receives a request's start and its result text; only onResult must be overridden.
 */
package com.tortelix.dicall.util;

/**
 * 数据请求回调
 */
public abstract class HttpCallback {
    public void onStart(com.lzy.okgo.request.base.Request request) {

    }

    public abstract void onResult(String result);
}
