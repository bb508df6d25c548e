/*
 * Runs an HTTP proxy on the loopback address that fetches the URL given in a request's url query
 * parameter and streams the upstream response back to the caller. One lazily created instance on
 * port 0 is shared through getInstance; the caller starts it and then reads the port the system
 * picked. For each request, serve opens one HttpURLConnection, copies the method and most client
 * headers, and returns the upstream status, content type, length and Content-Range. An IOException
 * is logged and turned into a plain-text 500 response.
 */
package com.galviria.app;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class StreamProxyServer extends NanoHTTPD {

    private static StreamProxyServer instance;

    public static StreamProxyServer getInstance() {
        if (instance == null) {
            instance = new StreamProxyServer(0);
        }
        return instance;
    }

    public StreamProxyServer(int port) {
        super("127.0.0.1", port);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String url = null;
        if (session.getParameters().get("url") != null) {
            // Parameters map each name to a list of values, and only the first is used, so
            // ?url=a&url=b fetches a.
            url = session.getParameters().get("url").get(0);
        }

        if (url == null) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Missing url parameter");
        }

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(session.getMethod().name());
            
            // Forward client headers except host, origin and accept-encoding
            Map<String, String> headers = session.getHeaders();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String key = entry.getKey();
                // Host would name the proxy rather than the upstream server, so it is left for
                // HttpURLConnection to set from the URL.
                if (!"host".equalsIgnoreCase(key) && !"origin".equalsIgnoreCase(key) && !"accept-encoding".equalsIgnoreCase(key)) {
                    conn.setRequestProperty(key, entry.getValue());
                }
            }
            
            // NanoHTTPD stores header names in lower case, which is why the check uses
            // "user-agent"; the default is added only when the client sent none.
            if (!headers.containsKey("user-agent")) {
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36");
            }

            conn.connect();

            String mimeType = conn.getContentType();
            if (mimeType == null) {
                mimeType = "application/octet-stream";
            }

            // For an upstream status of 400 or higher, getInputStream throws IOException, so such
            // responses reach the catch and return 500.
            InputStream responseStream = conn.getInputStream();
            // The body stream is handed over unread and is copied as the client reads, and the
            // upstream status is passed through, such as 206 for a ranged request.
            Response response = newFixedLengthResponse(Response.Status.lookup(conn.getResponseCode()), mimeType, responseStream, conn.getContentLengthLong());
            String range = conn.getHeaderField("Content-Range");
            if (range != null) {
                response.addHeader("Content-Range", range);
            }
            
            return response;
        } catch (IOException e) {
            Log.e("StreamProxy", "Error", e);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Proxy error: " + e.getMessage());
        }
    }
}
