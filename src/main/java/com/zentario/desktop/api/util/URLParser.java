package com.zentario.desktop.api.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the query parameters of a URL: fromURL(url).compile().getParameter(name).
 */
public class URLParser {
    private final String url;
    private final Map<String, String> parameters = new LinkedHashMap<>();

    private URLParser(String url) {
        this.url = url;
    }

    public static URLParser fromURL(String url) {
        return new URLParser(url);
    }

    /** Parses the query; the first value of a repeated name is kept. */
    public URLParser compile() throws UnsupportedEncodingException {
        parameters.clear();
        int q = url.indexOf('?');
        if (q >= 0) {
            String query = url.substring(q + 1);
            int hash = query.indexOf('#');
            if (hash >= 0) {
                query = query.substring(0, hash);
            }
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                parameters.putIfAbsent(name, value);
            }
        }
        return this;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }
}
