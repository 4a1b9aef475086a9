/*
 * Stand-in for OkGo's string callback (see com.lzy.okgo.OkGo). All four run on the main thread:
 * onStart, then onSuccess (2xx) or onError, then onFinish.
 */
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

public abstract class StringCallback {

    public void onStart(Request<String, ? extends Request> request) {
    }

    public abstract void onSuccess(Response<String> response);

    /**
     * code() is -1 when no answer came.
     */
    public void onError(Response<String> response) {
    }

    public void onFinish() {
    }
}
