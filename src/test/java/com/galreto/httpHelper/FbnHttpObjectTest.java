/*
 * Runs FbnHttpObject against a local HTTP server and checks both what the server receives and what
 * native code gets back. The server records each request's method, headers and body in seen. It
 * answers "hello " plus the path, with status 404 for /missing and 200 otherwise. Requests run
 * asynchronously, so tests wait for the recorded Response or Fail calls before asserting. A
 * Response carries the body bytes and the request id, and a Fail carries only the id.
 */
package com.galreto.httpHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galreto.TestHost;
import com.galreto.standin.Engine;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FbnHttpObjectTest {

    /** One request as the server saw it. */
    private static class Seen {
        String method;
        Headers headers;
        /**
         * Read as ISO-8859-1 so each byte maps to exactly one char, which lets binary file parts
         * be compared byte for byte.
         */
        String body;
    }

    /**
     * Synchronized because the server's handler thread adds entries while the test thread reads
     * them.
     */
    private final List<Seen> seen = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Drops calls recorded by earlier tests, since the waits below count calls exactly.
        Engine.clear();
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Seen request = new Seen();
            request.method = exchange.getRequestMethod();
            request.headers = exchange.getRequestHeaders();
            request.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            seen.add(request);
            String path = exchange.getRequestURI().getPath();
            byte[] answer = ("hello " + path).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Polls through TestHost.await until name has been called exactly count times.
     */
    private static void awaitCalls(String name, int count) throws InterruptedException {
        TestHost.await(() -> Engine.calls(name).size() == count);
    }

    @Test
    public void getSendsHeadersOnceAndHandsTheBodyToNativeCode() throws Exception {
        // The header goes out with the next request only: the request for /b below arrives without
        // it.
        FbnHttpObject.addHeader("X-Token", "abc");
        FbnHttpObject.GetJNI(1, url("/a"));
        awaitCalls("Response", 1);
        assertArrayEquals(new Object[]{"hello /a".getBytes(StandardCharsets.UTF_8), 1}, Engine.last("Response"));
        assertEquals("GET", seen.get(0).method);
        assertEquals("abc", seen.get(0).headers.getFirst("X-Token"));

        FbnHttpObject.GetJNI(3, url("/b"));
        awaitCalls("Response", 2);
        assertNull(seen.get(1).headers.getFirst("X-Token"));
    }

    @Test
    public void postSendsTheData() throws Exception {
        FbnHttpObject.PostJNI(2, url("/p"), "a=1&b=2");
        awaitCalls("Response", 1);
        assertEquals(2, Engine.last("Response")[1]);
        assertEquals("POST", seen.get(0).method);
        assertEquals("a=1&b=2", seen.get(0).body);
    }

    @Test
    public void postWithFilesIsMultipart() throws Exception {
        File file = File.createTempFile("upload", ".bin");
        Files.write(file.toPath(), new byte[]{0, 1, 2, 'z'});
        // The real file is added second, after an empty name, and is sent as attached_file_2.
        FbnHttpObject.addFileName("");
        FbnHttpObject.addFileName(file.getPath());
        // a= with no value still becomes a text field, with an empty body.
        FbnHttpObject.PostJNI(4, url("/up"), "a=&b=2");
        awaitCalls("Response", 1);

        Seen post = seen.get(0);
        // The boundary is a fixed string, so the expected body can be spelled out in full.
        assertEquals("multipart/form-data; boundary=__---------------", post.headers.getFirst("Content-Type"));
        assertTrue(post.body, post.body.startsWith("--__---------------\r\nContent-Disposition: form-data; name=\"a\"\r\n"
                + "Content-Type: text/plain\r\n\r\n\r\n--__---------------\r\nContent-Disposition: form-data; name=\"b\"\r\n"
                + "Content-Type: text/plain\r\n\r\n2\r\n"));
        // The file bytes, zeros included, are sent unencoded, and the body ends with the closing
        // boundary.
        assertTrue(post.body, post.body.endsWith("Content-Disposition: form-data; name=\"attached_file_2\"; filename=\""
                + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n\r\n"
                + "\0\1\2z\r\n--__-----------------"));
    }

    @Test
    public void anotherStatusOrNoServerFails() throws Exception {
        FbnHttpObject.GetJNI(5, url("/missing"));
        awaitCalls("Fail", 1);
        assertArrayEquals(new Object[]{5}, Engine.last("Fail"));

        // a body that can't be written fails the request, it is not answered as a success without it
        HttpRequest get = new HttpRequest(HttpRequest.Method.GET, url("/p"));
        get.setPostData("a=1".getBytes());
        get.setFilsName(new ArrayList<>());
        // The bridge's own callback, fetched by reflection, makes this hand-built request report
        // to native code under id 7.
        get.setCallback(ReflectionHelpers.callInstanceMethod(FbnHttpObject.getInstance(), "onResponseCallback"));
        get.setId(7);
        new HttpTask().execute(get);
        awaitCalls("Fail", 2);
        assertArrayEquals(new Object[]{7}, Engine.last("Fail"));

        // With the server stopped the connection fails, and only Fail with id 6 is reported; no
        // Response is recorded in the whole test.
        server.stop(0);
        FbnHttpObject.PostJNI(6, url("/p"), "a=1");
        awaitCalls("Fail", 3);
        assertArrayEquals(new Object[]{6}, Engine.last("Fail"));
        assertNull(Engine.last("Response"));
    }
}
