// Stand-in for the okhttputils request builders: the part GET and POST share.
package okhttp.okhttputils.builder;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp.okhttputils.request.RequestCall;

import okhttp3.Request;

public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder<T>> {
    protected String url;
    protected Object tag;
    protected int id;
    protected Map<String, String> params = new LinkedHashMap<String, String>();

    public T url(String url) {
        this.url = url;
        return self();
    }

    /** A null value is left out (e.g. no ckey before login). */
    public T addParams(String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
        return self();
    }

    public T tag(Object tag) {
        this.tag = tag;
        return self();
    }

    /** Handed back to every callback method. */
    public T id(int id) {
        this.id = id;
        return self();
    }

    public RequestCall build() {
        return new RequestCall(this, params, id);
    }

    /** The okhttp3 request; throws IllegalArgumentException for a bad URL. */
    public abstract Request createRequest();

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }
}
