// Stand-in for the okhttputils HTTP helper: builds requests and runs them on one shared okhttp3 client.
package okhttp.okhttputils;

import okhttp.okhttputils.builder.GetBuilder;
import okhttp.okhttputils.builder.PostFormBuilder;

import okhttp3.OkHttpClient;

public class OkHttpUtils {

    private static OkHttpClient client;

    /** A POST request with a form body. */
    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    /** A GET request; params go to the URL's query. */
    public static GetBuilder get() {
        return new GetBuilder();
    }

    /** The one client every request runs on. */
    public static synchronized OkHttpClient getOkHttpClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
}
