// Stand-in for the okhttputils callback: parse runs on OkHttp's thread, the rest on the main thread.
package okhttp.okhttputils.callback;

import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public abstract class Callback {

    /** Called on the calling thread just before the request is sent. */
    public void onBefore(Request request, int id) {
    }

    /** Called on the calling thread with the request's params. */
    public void onParams(Map params) {
    }

    /** Runs on OkHttp's thread for a 2xx answer; the result goes to onResponse. */
    public abstract Object parseNetworkResponse(Response response, int id) throws Exception;

    /** call is null when the request could not be built (bad URL). */
    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(Object response, int id);
}
