/*
 * Stand-in for OkGo's request (see com.lzy.okgo.OkGo): collects form parameters and sends them
 * as a POST through the OkHttpClient that OkGo holds.
 */
package com.lzy.okgo.request.base;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;

public class Request<T, R extends Request> {
    private final String url;
    private final Map<String, String> params = new LinkedHashMap<>();

    public Request(String url) {
        this.url = url;
    }

    public R params(String key, String value) {
        params.put(key, value);
        return (R) this;
    }

    /**
     * Returns the map itself, whereas OkGo's own getParams gives an HttpParams.
     */
    public Map<String, String> getParams() {
        return params;
    }

    public void execute(final StringCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        callback.onStart((Request<String, ? extends Request>) this);
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            form.add(entry.getKey(), entry.getValue());
        }
        okhttp3.Request request = new okhttp3.Request.Builder().url(url).post(form.build()).build();
        OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed call gives code -1 and a null body and drops the IOException, whereas
                // OkGo's Response keeps it for getException.
                deliver(handler, callback, new com.lzy.okgo.model.Response<String>(-1, null), false);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                String body = response.body().string();
                deliver(handler, callback, new com.lzy.okgo.model.Response<>(response.code(), body), response.isSuccessful());
            }
        });
    }

    private static void deliver(Handler handler, final StringCallback callback,
                                final com.lzy.okgo.model.Response<String> response, final boolean success) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(response);
                }
                callback.onFinish();
            }
        });
    }
}
