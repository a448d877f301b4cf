// Stand-in for the okhttputils request call: sends a built request and reports to a Callback.
package okhttp.okhttputils.request;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import okhttp.okhttputils.OkHttpUtils;
import okhttp.okhttputils.builder.OkHttpRequestBuilder;
import okhttp.okhttputils.callback.Callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class RequestCall {
    private final OkHttpRequestBuilder<?> builder;
    private final Map<String, String> params;
    private final int id;

    public RequestCall(OkHttpRequestBuilder<?> builder, Map<String, String> params, int id) {
        this.builder = builder;
        this.params = params;
        this.id = id;
    }

    public void execute(final Callback callback) {
        Request request;
        try {
            request = builder.createRequest();
        } catch (IllegalArgumentException e) {
            // A null or malformed URL fails like a request would.
            postError(callback, null, e);
            return;
        }
        callback.onParams(params);
        callback.onBefore(request, id);
        OkHttpUtils.getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postError(callback, call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        postError(callback, call, new IOException("HTTP " + response.code()));
                        return;
                    }
                    final Object result = callback.parseNetworkResponse(response, id);
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(result, id);
                        }
                    });
                } catch (Exception e) {
                    postError(callback, call, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private void postError(final Callback callback, final Call call, final Exception e) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e, id);
            }
        });
    }

    private static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
