/*
 * At construction, turns a console HTTP(S) URL into a WebSocket URL. The scheme picks ws or wss,
 * with default port 80 or 443. The path parameter, or else a token query, follows the slash, and
 * the password parameter is kept for getPassword. A parsing failure is logged and leads to close
 * rather than a thrown exception, and this.url keeps the value it had before.
 */
package com.zentario.desktop.net.stream;

import com.zentario.desktop.api.util.URLParser;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParsedUrlConsole extends AbstractVncConnection {

    private static final Logger LOG = LoggerFactory.getLogger(ParsedUrlConsole.class);

    private String password = null;

    public ParsedUrlConsole(String url) {
        super(url);
        LOG.info("try parse consoleUrl");

        if (url == null) {
            return ;
        }

        try {
            StringBuilder sbUrl = new StringBuilder();
            URI xurl = new URI(url);
            String schema = xurl.getScheme();
            String wsSchema = "ws://";
            int port = xurl.getPort();
            // Any scheme other than https, http included, yields ws with default port 80.
            if (schema.equals("https")) {
                wsSchema = "wss://";
                if (port <= 0) {
                    port = 443;
                }
            } else {
                if (port <= 0) {
                    port = 80;
                }
            }

            URLParser urlParser = URLParser.fromURL(url).compile();
            sbUrl.append(wsSchema).append(xurl.getHost()).append(":").append(port).append("/");
            String path = urlParser.getParameter("path");
            // The path parameter is appended as-is after the slash; only when it is absent is a
            // token query used instead.
            if (path != null) {
                sbUrl.append(path);
            } else {
                sbUrl.append("?token=" + urlParser.getParameter("token"));
            }

            password = urlParser.getParameter("password");
            this.url = sbUrl.toString();
        } catch (Exception ex) {
            LOG.error("create websocket client failed", ex);
            close();
        }
    }

    public String getPassword() {
        return password;
    }
}
