/*
 * Base OkHttpUtils callback that parses each response body into a HashMap with fastjson for a
 * subclass's onResponse, and only prints errors.
 */
package com.ixrovex.rtaxhelp.network;

import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.HashMap;

import okhttp.okhttputils.callback.Callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 对返回值的统一处理
 */
public abstract class JsonCallback extends Callback {

    @Override
    public Object parseNetworkResponse(Response response, int id) throws IOException {
        return parseJson(response, id);
    }

    public HashMap<String, Object> parseJson(Response response, int id) throws IOException {
        if (response.body() == null) {
            // A response without a body yields null instead of a map.
            return null;
        }
        String body = response.body().string();
        Log.e("body", "body==" + body);
        // Any body mentioning a session failure is replaced by a fixed object with suc false and
        // data null, so callers see one failure shape.
        if (body.contains("会话失效") || body.contains("会话失败")) {
            body = "{\"suc\":false,\"msg\":\"会话失效！\",\"data\":null,\"ckey\":\"null\"}";
        }
        return JSON.parseObject(body, HashMap.class);
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        e.printStackTrace();
    }
}
