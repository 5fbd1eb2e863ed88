/*
 * Runs CommHttp against a JDK HttpServer bound to loopback, started fresh before each test and
 * stopped after it. The /echo handler answers with what it received, so one string shows the
 * method, query, body and custom header that CommHttp sent. The /slow handler never answers, so a
 * short reply timeout must fail well before it returns. Stopped servers and a host containing a
 * space check the error codes that get and post raise.
 */
package com.pax.commonlib.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CommHttpTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; base is built from that port once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers with the method, the query or body, and the X-Terminal header it received.
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + body
                    + " " + exchange.getRequestHeaders().getFirst("X-Terminal");
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        // It sleeps 3 seconds and then closes the exchange without any response headers.
        server.createContext("/slow", exchange -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        // A cached pool keeps a sleeping /slow call from holding up other exchanges.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getAndPostCarryQueryBodyAndHeaders() throws Exception {
        CommHttp http = new CommHttp(RuntimeEnvironment.getApplication(), 3000, 3000);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-Terminal", "12345678");
        http.setHeaders(headers);

        HttpResponse get = http.get(base + "/echo", "trace=000042");
        assertEquals(200, get.getStatusLine().getStatusCode());
        // The body of a GET is empty, which leaves two spaces between the query and the header
        // value.
        assertEquals("GET trace=000042  12345678", EntityUtils.toString(get.getEntity()));

        HttpResponse post = http.post(base + "/echo", "amount=123".getBytes());
        // post puts nothing in the query, so getRawQuery returns null and the answer shows "null".
        assertEquals("POST null amount=123 12345678", EntityUtils.toString(post.getEntity()));
    }

    @Test
    public void replyLaterThanTheTransTimeoutFails() {
        // Only the third argument is cut to 300 here, and the call fails within 2 seconds although
        // /slow waits 3, so this value limits the wait for the reply.
        CommHttp http = new CommHttp(RuntimeEnvironment.getApplication(), 3000, 300);
        long start = System.currentTimeMillis();
        try {
            http.get(base + "/slow", null);
            fail();
        } catch (CommException e) {
            assertEquals(-131077, e.getExceptionCode());
        }
        assertTrue(System.currentTimeMillis() - start < 2000);
    }

    @Test
    public void unreachableOrMalformedUrlsFail() {
        CommHttp http = new CommHttp(RuntimeEnvironment.getApplication(), 3000, 3000);
        // With the server stopped, the first URL points at a port where nothing listens.
        server.stop(0);
        // Each row gives a URL, the code expected from get and the code expected from post. An
        // unreachable host and a malformed one must give the same pair, -131077 and -131078.
        String[][] cases = { { base + "/echo", "-131077", "-131078" }, { "http://bad host/", "-131077", "-131078" } };
        for (String[] c : cases) {
            try {
                http.get(c[0], null);
                fail(c[0]);
            } catch (CommException e) {
                assertEquals(Integer.parseInt(c[1]), e.getExceptionCode());
            }
            try {
                http.post(c[0], new byte[1]);
                fail(c[0]);
            } catch (CommException e) {
                assertEquals(Integer.parseInt(c[2]), e.getExceptionCode());
            }
        }
    }
}
