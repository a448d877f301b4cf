// Stand-in for the okhttputils POST builder: params are sent as a form body.
package okhttp.okhttputils.builder;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

public class PostFormBuilder extends OkHttpRequestBuilder<PostFormBuilder> {

    @Override
    public Request createRequest() {
        if (url == null) {
            throw new IllegalArgumentException("url == null");
        }
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(param.getKey(), param.getValue());
        }
        return new Request.Builder().url(HttpUrl.get(url)).tag(tag).post(form.build()).build();
    }
}
