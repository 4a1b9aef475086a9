package com.tortelix.dicall.pay;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUtil {

    /**
     * Posts the body as it is and returns the answer's bytes, or null when the request fails.
     */
    public static byte[] post(String url, String body) {
        Request request = new Request.Builder().url(url).post(RequestBody.create(body, null)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().bytes();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
