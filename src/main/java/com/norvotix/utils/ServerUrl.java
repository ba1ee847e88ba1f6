package com.norvotix.utils;

/**
 * Points the app's own HTTP endpoints at another server. When the system property app.server.base
 * is set (for example http://127.0.0.1:8080), a URL such as https://api.example/x becomes
 * http://127.0.0.1:8080/api.example/x: the scheme and host are replaced by the base followed by the
 * host, so one server can still tell the services apart. Unset, every URL stays as written.
 */
public final class ServerUrl {
    public static final String PROPERTY = "app.server.base";

    private ServerUrl() {
    }

    public static String of(String url) {
        String base = System.getProperty(PROPERTY);
        int scheme = url.indexOf("://");
        if (base == null || base.isEmpty() || scheme < 0) {
            return url;
        }
        int pathStart = url.indexOf('/', scheme + 3);
        String host = pathStart < 0 ? url.substring(scheme + 3) : url.substring(scheme + 3, pathStart);
        String rest = pathStart < 0 ? "" : url.substring(pathStart);
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/" + host + rest;
    }
}
