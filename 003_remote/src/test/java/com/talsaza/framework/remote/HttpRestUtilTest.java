/*
 * Tests HttpRestUtil and HttpAsyncRestUtil against an in-process HttpServer on a loopback port.
 * Each test first calls answer to set the error_code header, an optional download file name and
 * the body the server will return. It then makes a call and inspects the query and body the
 * handler captured, including the token check in assertToken. The static fields are shared by the
 * server and all tests, so tests must not run concurrently, and a test that changes internalKey
 * must restore it. start has to initialise HttpRestConfig before any utility call.
 */
package com.talsaza.framework.remote;

import static org.junit.jupiter.api.Assertions.*;

import com.talsaza.framework.bean.ResponseResult;
import com.talsaza.framework.bean.WrappedStream;
import com.talsaza.framework.configure.ConfigureProperties;
import com.talsaza.framework.configure.GsonConfigure;
import com.talsaza.framework.exception.ServiceException;
import com.talsaza.framework.util.MD5Util;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpRestUtilTest {
    static HttpServer server;
    static String url;
    // 服务端的应答
    static String errorCode;
    static String fileName;
    static byte[] answer;
    // 服务端收到的请求
    static String query;
    static String body;

    @BeforeAll
    static void start() throws Exception {
        ConfigureProperties config = new ConfigureProperties();
        config.initConfigureProperties();
        HttpRestConfig httpRestConfig = new HttpRestConfig();
        httpRestConfig.setSysConfig(config);
        httpRestConfig.setGson(new GsonConfigure().getGson());
        httpRestConfig.init();
        // Port 0 lets the system choose a free port, and url is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            query = exchange.getRequestURI().getRawQuery();
            body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            if (errorCode != null) {
                exchange.getResponseHeaders().add("error_code", errorCode);
            }
            if (fileName != null) {
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
            }
            // The HTTP status is always 200; any application status comes only from the error_code
            // header and the body.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sys/svc/";
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Clearing fileName keeps a download name from leaking into a later answer.
     */
    static void answer(String code, String json) {
        errorCode = code;
        fileName = null;
        answer = json.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Splits an application/x-www-form-urlencoded string, and each pair must hold one '='; for
     * example, name=%22x+y%22 yields name -> "x y" with its quotes.
     */
    static Map<String, String> form(String encoded) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=");
            form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        return form;
    }

    /**
     * A new mutable HashMap is built on each call, so no test shares a map that the utility may
     * add entries to.
     */
    static Map<String, Object> params() {
        return new HashMap<>(Collections.singletonMap("name", "x y"));
    }

    /**
     * Values arrive JSON-encoded, so the timestamp's quotes are stripped before hashing and the
     * expected token is quoted again. A timestamp "123" must give a token made of the first 16
     * characters of md5("testKey123"), in quotes, so the test configuration must supply testKey as
     * the internal key.
     */
    static void assertToken(Map<String, String> sent) {
        String timeStamp = sent.get("interlnalTimeStamp").replace("\"", "");
        assertEquals("\"" + MD5Util.md5("testKey" + timeStamp).substring(0, 16) + "\"", sent.get("interlnalToken"));
    }

    @Test
    void postSendsTokenAndJsonParameters() throws Exception {
        answer("200", "{\"errorCode\":\"0\",\"data\":{\"n\":1}}");
        ResponseResult result = HttpRestUtil.post(url + "m", params(), Map.class);
        // Gson maps JSON numbers to Double for a raw Map, so 1 arrives as 1.0.
        assertEquals(Collections.singletonMap("n", 1.0), result.getData());
        Map<String, String> sent = form(body);
        // Parameter values are sent JSON-encoded, which is why the quotes are part of the value.
        assertEquals("\"x y\"", sent.get("name"));
        assertToken(sent);
    }

    @Test
    void postWithFilesSendsFilePart() throws Exception {
        answer("200", "{\"errorCode\":\"0\",\"data\":\"ok\"}");
        WrappedStream file = WrappedStream.createStream("a.txt", new ByteArrayInputStream("file body".getBytes()), 9L);
        assertEquals("ok", HttpRestUtil.post(url + "m", params(), String.class, Collections.singletonList(file)).getData());
        // Files travel as multipart parts named file, beside the ordinary parameters and the
        // token.
        assertTrue(body.contains("name=\"file\"; filename=\"a.txt\""));
        assertTrue(body.contains("file body"));
        assertTrue(body.contains("name=\"name\"") && body.contains("\"x y\""));
        assertTrue(body.contains("name=\"interlnalToken\""));
    }

    @Test
    void getReadsDataOfType() throws Exception {
        answer("200", "{\"errorCode\":\"0\",\"data\":[\"a\",\"b\"]}");
        Object data = HttpRestUtil.get(url + "m", params(), new TypeToken<List<String>>() {
        }.getType()).getData();
        assertEquals(Arrays.asList("a", "b"), data);
        // For get, the parameters and the token are carried in the query string, not in the body.
        assertEquals("\"x y\"", form(query).get("name"));
        // Null parameters are allowed, and the token is still sent, as the following assertToken
        // on this request shows.
        assertEquals(Arrays.asList("a", "b"), HttpRestUtil.get(url + "m", null, List.class).getData());
        assertToken(form(query));
    }

    @Test
    void downloadReturnsNamedStream() throws Exception {
        answer("200", "file bytes");
        fileName = "d.txt";
        // The name comes from the Content-Disposition header set by the handler.
        WrappedStream ws = HttpRestUtil.download(url + "m", params());
        assertEquals("d.txt", ws.getFileName());
        assertEquals("file bytes", new String(readAll(ws.getInputStream()), StandardCharsets.UTF_8));
        assertToken(form(query));
    }

    @Test
    void asyncPostAnswersHandler() throws Exception {
        answer("200", "{\"errorCode\":\"0\",\"data\":\"async\"}");
        assertEquals("async", asyncPost(url + "m", null).get(10, TimeUnit.SECONDS));
        assertToken(form(body));
        // Header 100 with an empty body reaches failed as a ServiceException with code _2.
        answer("100", "");
        assertEquals("_2", ((ServiceException) asyncPost(url + "m", null).get(10, TimeUnit.SECONDS)).getErrorCode());
        int closedPort;
        // The port is bound and released at once so that nothing listens on it, and the connection
        // failure must reach failed as an exception.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertTrue(asyncPost("http://127.0.0.1:" + closedPort + "/sys/svc/m", null).get(10, TimeUnit.SECONDS) instanceof Exception);
    }

    static CompletableFuture<Object> asyncPost(String target, CloseableHttpAsyncClient client) throws Exception {
        // failed completes the future normally with the exception as its value, so get returns it
        // for inspection instead of throwing; cancelled makes get throw.
        CompletableFuture<Object> future = new CompletableFuture<>();
        // A null client lets the utility create and close its own.
        HttpAsyncRestUtil.post(target, params(), null, String.class, client, null, new IHandler() {
            public void cancelled() {
                future.cancel(false);
            }

            public void failed(Exception ex) {
                future.complete(ex);
            }

            public void completed(Object responseData) {
                future.complete(responseData);
            }
        });
        return future;
    }

    @Test
    void clientsOfTheCallerStayOpen() throws Exception {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            answer("100", "");
            for (int i = 0; i < 3; i++) { // 出错的下载须释放连接，否则连接池在第三次耗尽
                // The timeout turns a hang on an exhausted pool into a test failure instead of a
                // stuck build.
                assertTimeoutPreemptively(Duration.ofSeconds(10),
                        () -> assertThrows(ServiceException.class, () -> HttpRestUtil.download(url + "m", params(), client, null)));
            }
            answer("200", "{\"errorCode\":\"0\",\"data\":\"ok\"}");
            // The caller's client, used after three failed downloads, must still be open and have
            // a free connection.
            assertEquals("ok", HttpRestUtil.post(url + "m", params(), null, String.class, client, null).getData());
            assertEquals("ok", HttpRestUtil.get(url + "m", params(), String.class, client, null).getData());
        }
        try (CloseableHttpAsyncClient client = HttpAsyncClients.createDefault()) {
            // The caller's async client must survive the first call so that it can serve the
            // second.
            assertEquals("ok", asyncPost(url + "m", client).get(10, TimeUnit.SECONDS));
            Thread.sleep(300); // 回调在另一线程中关闭它创建的client
            assertEquals("ok", asyncPost(url + "m", client).get(10, TimeUnit.SECONDS));
        }
    }

    @Test
    void errorsThrowServiceException() throws Exception {
        answer("200", "{\"errorCode\":\"E1\",\"errorMsg\":\"bad\"}");
        // With header 200, a non-zero errorCode in the body becomes the exception's code and
        // errorMsg becomes its message; download behaves the same way.
        ServiceException e = assertThrows(ServiceException.class, () -> HttpRestUtil.post(url + "m", params(), Map.class));
        assertEquals("E1", e.getErrorCode());
        assertEquals("bad", e.getMessage());
        assertEquals("E1", assertThrows(ServiceException.class, () -> HttpRestUtil.download(url + "m", params())).getErrorCode());
        // Without the error_code header, even a body with errorCode 0 is rejected as _2.
        answer(null, "{\"errorCode\":\"0\"}");
        assertEquals("_2", assertThrows(ServiceException.class, () -> HttpRestUtil.get(url + "m", params(), Map.class)).getErrorCode());
        answer("100", "");
        assertEquals("_2", assertThrows(ServiceException.class, () -> HttpRestUtil.download(url + "m", params())).getErrorCode());
        // Both utilities keep the key in static fields shared by every test, so it is saved here
        // and restored in finally.
        String key = HttpRestUtil.internalKey;
        HttpRestUtil.internalKey = null;
        HttpAsyncRestUtil.internalKey = null;
        try {
            assertEquals("_5", assertThrows(ServiceException.class, () -> HttpRestUtil.post(url + "m", params(), Map.class)).getErrorCode());
            // The async variant throws _5 from post itself, before any handler is called.
            assertEquals("_5", assertThrows(ServiceException.class, () -> asyncPost(url + "m", null)).getErrorCode());
        } finally {
            HttpRestUtil.internalKey = key;
            HttpAsyncRestUtil.internalKey = key;
        }
    }
}
