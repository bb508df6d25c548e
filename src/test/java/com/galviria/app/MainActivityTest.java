/*
 * Robolectric tests that launch MainActivity and check what it sets up: the Capacitor bridge
 * WebView with its settings and OrientationBridge interface, the StreamProxyServer singleton, and
 * the port script injected into pages. Every test starts from launch(), which splits the activity
 * lifecycle so WebView settings can be reset between create and start. Proxy tests send raw HTTP
 * through get() and point the proxy at a local NanoHTTPD server from upstream(). That server
 * records the headers it receives in the shared seen field, which the test thread then inspects.
 */
package com.galviria.app;

import static android.content.pm.ActivityInfo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.CapacitorWebView;
import fi.iki.elonen.NanoHTTPD;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Headers of the most recent upstream request, replaced on every request. It is written on
     * NanoHTTPD's request thread and read on the test thread, hence volatile.
     */
    private static volatile Map<String, String> seen;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0";
        // Gives ShadowWebView a current WebView package to report before the activity, and the
        // bridge inside it, is created.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        webView = controller.get().getBridge().getWebView();
        // Robolectric's defaults are what the app sets: start from the others
        WebSettings settings = webView.getSettings();
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);
        // The rest of the lifecycle runs after the settings are flipped, so the true values
        // asserted later must come from the app's own code in these later steps.
        activity = controller.start().postCreate(null).resume().visible().get();
    }

    @Test
    public void launchStartsBridgeWebViewAndProxy() {
        assertTrue(webView instanceof CapacitorWebView);
        assertTrue(StreamProxyServer.getInstance().isAlive());
        assertNotNull(shadowOf(webView).getJavascriptInterface("OrientationBridge"));
        WebSettings settings = webView.getSettings();
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, settings.getMixedContentMode());
        assertTrue(settings.getAllowUniversalAccessFromFileURLs());
        assertTrue(settings.getAllowFileAccessFromFileURLs());
    }

    @Test
    public void startGivesThePageTheProxyPort() {
        String port = "window.__STREAM_PROXY_PORT__ = " + StreamProxyServer.getInstance().getListeningPort() + ";";
        assertEquals(port, shadowOf(webView).getLastEvaluatedJavascript());
        // Evaluating other script replaces the last evaluated value, so the next assertion shows
        // the port script is injected again on page start rather than left over from launch.
        webView.evaluateJavascript("location.reload()", null);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, webView.getUrl(), null);
        assertEquals(port, shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void proxyStreamsUpstreamWithClientHeaders() throws Exception {
        NanoHTTPD upstream = upstream();
        String url = "/?url=http://127.0.0.1:" + upstream.getListeningPort() + "/media";
        String response = get(url, "Origin: http://page\r\nAccept-Encoding: gzip\r\nX-Test: a\r\n");
        // The upstream answers 206 with the 5-byte body "media" and Content-Range bytes 0-4/9. The
        // proxy must pass the status, type and range through, with a Content-Length of 5.
        assertTrue(response, response.matches("(?s)HTTP/1.1 206 .*video/mp4\r\n.*Content-Range: bytes 0-4/9\r\n.*Content-Length: 5\r\n\r\nmedia"));
        assertEquals("a", seen.get("x-test"));
        // Origin and Accept-Encoding from the client are dropped while X-Test is forwarded. Keys
        // are looked up in lower case, the form NanoHTTPD stores header names in.
        assertNull(seen.get("origin"));
        assertNull(seen.get("accept-encoding"));
        // With no User-Agent from the client, the proxy sends this fixed one.
        assertEquals("Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36", seen.get("user-agent"));
        get(url, "User-Agent: Client/1\r\n");
        // A User-Agent sent by the client replaces the default.
        assertEquals("Client/1", seen.get("user-agent"));
        upstream.stop();
    }

    @Test
    public void proxyAnswersMissingUrlUntypedBodyAndUnreachableUpstream() throws Exception {
        assertTrue(get("/", "").matches("(?s)HTTP/1.1 400 .*\r\n\r\nMissing url parameter"));
        NanoHTTPD upstream = upstream();
        String url = "/?url=http://127.0.0.1:" + upstream.getListeningPort() + "/untyped";
        // The /untyped path gets a null MIME type upstream, and the proxy falls back to
        // application/octet-stream.
        assertTrue(get(url, "").contains("Content-Type: application/octet-stream\r\n"));
        upstream.stop();
        // The same URL after the upstream stops: the connection fails and the proxy reports it as
        // a 500 with the error text.
        assertTrue(get(url, "").matches("(?s)HTTP/1.1 500 .*\r\n\r\nProxy error: .*"));
    }

    @Test
    public void pageSetsOrientation() throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("OrientationBridge");
        Method setOrientation = bridge.getClass().getMethod("setOrientation", String.class);
        assertTrue(setOrientation.isAnnotationPresent(JavascriptInterface.class));
        setOrientation.invoke(bridge, "landscape");
        // Landscape and portrait map to the sensor variants, so the device can still turn within
        // each; auto clears the request with UNSPECIFIED.
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        setOrientation.invoke(bridge, "portrait");
        assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        setOrientation.invoke(bridge, "auto");
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    private static NanoHTTPD upstream() throws IOException {
        // Port 0 lets the system pick a free port, which the tests read back through
        // getListeningPort.
        NanoHTTPD server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                seen = session.getHeaders();
                String type = session.getUri().equals("/media") ? "video/mp4" : null;
                Response response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, type, "media");
                response.addHeader("Content-Range", "bytes 0-4/9");
                return response;
            }
        };
        server.start();
        return server;
    }

    private static String get(String path, String headers) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", StreamProxyServer.getInstance().getListeningPort())) {
            // Connection: close makes the proxy end the connection after one response, which is
            // what lets readAllBytes return. Each header passed in must end in CRLF, and the final
            // CRLF closes the header block.
            socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nConnection: close\r\n" + headers + "\r\n").getBytes());
            return new String(socket.getInputStream().readAllBytes());
        }
    }
}
