package com.ixrovex.rtaxhelp.network;

/**
 * 拼接服务端接口地址
 */
public class UrlBuilder {

    /**
     * The path is appended to the API base as given, so it should not start with "/". The base
     * comes from the system property "api.base", by default the service's address.
     */
    public static String buildUrl(String path) {
        return new StringBuilder(System.getProperty("api.base", "https://app.example/api/"))
                .append(path).toString();
    }
}
