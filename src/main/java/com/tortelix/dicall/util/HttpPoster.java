/*
 * Sends form POST requests to the service through OkGo and passes the reply text to an
 * HttpCallback. post builds the full URL. postRequest adds the device fields, copies each non-null
 * parameter onto the request, logs it and runs it. The OkGo callback then forwards start, success
 * and error to the caller's callback.
 */
package com.tortelix.dicall.util;

import android.content.Context;
import android.os.Build;

import com.tortelix.dicall.openudid.OpenUdid;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

import java.util.Map;

public class HttpPoster {

    /**
     * 发送请求
     */
    public static void post(Context context, final String url, Map<String, String> params, final HttpCallback callback) {
        String finalUrl = "https://service.example/" + url;
        postRequest(finalUrl, params, callback);
    }

    /**
     * 发送请求
     */
    private static void postRequest(final String url, Map<String, String> params, final HttpCallback callback) {
        // These writes go into the caller's map, so it must be mutable, and any values it already
        // holds under these keys are replaced.
        params.put("imei", OpenUdid.getUdid());
        params.put("clientModel", Build.MODEL);
        params.put("clientBrand", Build.MANUFACTURER);
        params.put("clientid", "2");
        params.put("os", Build.VERSION.RELEASE);

        @SuppressWarnings("rawtypes") Request request = OkGo.post(url);

        for (String key : params.keySet()) {
            // Null values are left out of the request instead of being sent.
            if (params.get(key) != null) {
                request.params(key, params.get(key));
            }
        }

        Logger.logInfo("url", url);
        Logger.logInfo("请求参数", request.getParams().toString());

        request.execute(new StringCallback() {
            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                Logger.logInfo("返回码", "error--" + response.code() + "");
                if (callback != null) {
                    // An error reaches the callback as an empty string, the same as a success
                    // whose body is empty.
                    callback.onResult("");
                }
            }

            @Override
            public void onSuccess(Response<String> response) {
                Logger.logInfo("返回码", response.code() + "");
                Logger.logInfo("postRequest_result", response.body());
                if (callback != null) {
                    callback.onResult(response.body());
                }

            }

            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
                if (callback != null) callback.onStart(request);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

}
