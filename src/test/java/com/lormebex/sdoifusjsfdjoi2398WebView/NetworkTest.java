/*
 * Runs a JDK HttpServer on localhost:8000 and installs a process-wide handler for https URLs that
 * sends each request to the address in tls, or throws ConnectException when tls is null. The
 * activity's https traffic thus lands on local paths: /tls answers "ok" and /tls/android/host.html
 * returns a new page URL. One test steps tls through unreachable, silent and answering; the other
 * fires a download and waits for the saved file.
 */
package com.lormebex.sdoifusjsfdjoi2398WebView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;

import com.lormebex.Launch;
import com.lormebex.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Jobs that go over the network, answered on this machine by a server on app_url's host (localhost:8000). */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private static final byte[] FILE = "first line\nsecond line\n".getBytes(StandardCharsets.UTF_8);
    /** Where https requests (the reachability probe and the host) go on this machine; null: unreachable. */
    private static volatile String tls;
    /**
     * URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a second
     * call, so this static flag keeps later setUp runs from calling it again.
     */
    private static boolean probeRedirected;

    private HttpServer server;
    private SharedPreferences preferences;
    private asd2WebViewActivity activity;

    @Before
    public void setUp() throws IOException {
        if (!probeRedirected) {
            // Returning null for any other protocol leaves http on its default handler, so the
            // local server is reached directly.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (tls == null) {
                        throw new ConnectException(url.getHost() + " unreachable");
                    }
                    return new URL(tls + url.getPath()).openConnection();
                }
            });
            probeRedirected = true;
        }
        // The port is the fixed one in app_url; create fails if it is still bound, which is why
        // tearDown stops the server.
        server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        serve("/tls", "ok".getBytes(StandardCharsets.UTF_8));
        serve("/tls/android/host.html", "http://localhost:8000/recovered".getBytes(StandardCharsets.UTF_8));
        serve("/files/report.txt", FILE);
        server.start();
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("testContextSp", Context.MODE_PRIVATE);
    }

    private void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            // The declared length is the exact body size, so clients read exactly these bytes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private WebView start() {
        activity = Robolectric.buildActivity(asd2WebViewActivity.class).setup().get();
        return activity.findViewById(R.id.WV_Id);
    }

    @Test(timeout = 30000)
    public void afterLoadErrorsTheHostGivesANewUrlWhenTheNetworkAnswers() throws IOException {
        // Two earlier load errors in "ec" and an old saved "name" set the activity on its path of
        // asking the host for a new URL.
        preferences.edit().putInt("ec", 2).putString("name", "http://localhost:8000/old").commit();

        tls = null;
        // With https unreachable the old URL is still loaded and the count stays at 2.
        assertEquals("http://localhost:8000/old", shadowOf(start()).getLastLoadedUrl());
        assertEquals(2, preferences.getInt("ec", 0));

        // A socket with backlog 1 that never accepts: connections go through but nothing answers,
        // so the activity must give up within 15 seconds and fall back to the old URL.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
            tls = "http://localhost:" + silent.getLocalPort();
            long began = System.currentTimeMillis();
            assertEquals("http://localhost:8000/old", shadowOf(start()).getLastLoadedUrl());
            assertTrue(System.currentTimeMillis() - began < 15000);
        }

        // Now the host file answers: its URL is loaded and saved as "name", and "ec" is reset to
        // 0.
        tls = "http://localhost:8000/tls";
        assertEquals("http://localhost:8000/recovered", shadowOf(start()).getLastLoadedUrl());
        assertEquals(0, preferences.getInt("ec", -1));
        assertEquals("http://localhost:8000/recovered", preferences.getString("name", null));
    }

    @Test
    public void downloadOpensTheLinkAndSavesTheFile() throws Exception {
        WebView webView = start();
        String url = "http://localhost:8000/files/report.txt";
        // Fires the web view's download listener as a link with a file would, then expects an
        // ACTION_VIEW intent for the link and the file saved in Downloads.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "test", null, "text/plain", FILE.length);

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(url), view.getData());
        // The expected name is the link's last path segment.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.txt");
        // The result is ignored; if the file never fills, the byte comparison below fails instead.
        Launch.idleUntil(() -> saved.length() >= FILE.length);
        assertArrayEquals(FILE, Files.readAllBytes(saved.toPath()));
    }
}
