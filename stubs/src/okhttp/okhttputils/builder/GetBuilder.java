// Stand-in for the okhttputils GET builder: params are appended to the URL's query.
package okhttp.okhttputils.builder;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> {

    @Override
    public Request createRequest() {
        if (url == null) {
            throw new IllegalArgumentException("url == null");
        }
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            urlBuilder.addQueryParameter(param.getKey(), param.getValue());
        }
        return new Request.Builder().url(urlBuilder.build()).tag(tag).get().build();
    }
}
