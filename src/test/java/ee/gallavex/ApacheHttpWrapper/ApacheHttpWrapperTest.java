/*
 * Runs the wrapper end to end against an in-process HTTP server that is bound to a free loopback
 * port once before all tests and stopped after them. Each test builds a wrapper, calls exec, and
 * checks what the server reports it received, mostly through the JSON echo: where parameters
 * travel, which method and headers arrive, and how cookies move both ways. Other tests check how
 * the response object exposes status, cached content, JSON and headers. The server and its base
 * URL are the only shared state, and every test URL is built from that base.
 */
package ee.gallavex.ApacheHttpWrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class ApacheHttpWrapperTest {
    private static HttpServer server;
    private static String base;

    /**
     * Answers /echo with a JSON object of what it received (method, uri, headers by lower-case
     * name, body), /set-cookie the same plus a cookie, and anything else with a 404 of two lines that
     * are no JSON.
     * The method also goes back in the X-Method header, since HEAD gets no body.
     */
    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 asks the system for any free port, so runs never clash over a fixed one; a
        // backlog of 0 selects the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[4096];
            // Reads the whole request body to end of stream before answering, because the echo
            // must contain it in full.
            for (int n; (n = in.read(buffer)) > 0; ) {
                received.write(buffer, 0, n);
            }
            JSONObject headers = new JSONObject();
            // Lower-casing the names makes lookups independent of the casing the server reports,
            // and repeated values of one header arrive joined by "; ".
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), String.join("; ", values)));
            JSONObject echo = new JSONObject()
                    .put("method", exchange.getRequestMethod())
                    .put("uri", exchange.getRequestURI().toString())
                    .put("headers", headers)
                    .put("body", new String(received.toByteArray(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/set-cookie")) {
                exchange.getResponseHeaders().add("Set-Cookie", "s1=fromServer; Path=/");
            }
            boolean echoes = path.equals("/echo") || path.equals("/set-cookie");
            // The non-JSON text holds a CRLF, a bare LF and a non-ASCII letter, so a test can
            // check that content keeps line endings and is decoded as UTF-8.
            byte[] answer = (echoes ? echo.toString() : "no json\r\nh\u00e9re\n").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Method", exchange.getRequestMethod());
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // A length of -1 tells HttpServer that no body follows, which HEAD requires; any other
            // method gets the exact byte count of the answer.
            exchange.sendResponseHeaders(echoes ? 200 : 404, head ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!head) {
                    out.write(answer);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    /**
     * Parses the answer as JSON, so it is only for paths that echo; any other path makes it throw
     * JSONException.
     */
    private static JSONObject send(ApacheHttpWrapper wrapper) {
        return wrapper.exec().getResponseJson();
    }

    private static String header(JSONObject echo, String name) {
        // optString with a null default returns null for a missing header instead of throwing.
        return echo.getJSONObject("headers").optString(name, null);
    }

    @Test
    void getTypeRequestCarriesParametersInQuery() {
        ApacheHttpWrapper plain = new ApacheHttpWrapper(base + "/echo");
        plain.addParameters("b", "2 &\u00fc");
        // Form encoding of "2 &ü": the space becomes "+", "&" becomes %26, and ü becomes its UTF-8
        // bytes %C3%BC.
        assertEquals("/echo?b=2+%26%C3%BC", send(plain).getString("uri"));

        // DELETE keeps parameters in the query like GET, and they are appended to the existing
        // "?a=1" with "&" rather than a second "?".
        ApacheHttpWrapper withQuery = new ApacheHttpWrapper(base + "/echo?a=1", ApacheHttpWrapperMethod.DELETE);
        withQuery.addParameters("b", "2");
        assertEquals(base + "/echo?a=1&b=2", withQuery.getFullRequestURL());
        JSONObject echo = send(withQuery);
        assertEquals("DELETE", echo.getString("method"));
        assertEquals("/echo?a=1&b=2", echo.getString("uri"));
    }

    @Test
    void postSendsParametersAsUtf8Form() {
        ApacheHttpWrapper wrapper = new ApacheHttpWrapper(base + "/echo", ApacheHttpWrapperMethod.POST);
        wrapper.addParameters("word", "\u00fc");
        JSONObject echo = send(wrapper);
        assertEquals("/echo", echo.getString("uri"));
        // For POST the parameters move into the body and the URI stays bare.
        assertEquals("word=%C3%BC", echo.getString("body"));
        assertTrue(header(echo, "content-type").startsWith("application/x-www-form-urlencoded"));
    }

    @Test
    void requestBodyReplacesForm() {
        ApacheHttpWrapper wrapper = new ApacheHttpWrapper(base + "/echo", ApacheHttpWrapperMethod.PUT);
        wrapper.addParameters("dropped", "1");
        // The raw body wins over the added parameter, and the euro sign survives because the
        // server decodes the body as UTF-8.
        wrapper.setRequestBody("{\"raw\":\"\u20ac\"}");
        assertEquals("{\"raw\":\"\u20ac\"}", send(wrapper).getString("body"));
    }

    @Test
    void setMethodSwitchesFromGetToPost() {
        ApacheHttpWrapper wrapper = new ApacheHttpWrapper(base + "/echo");
        wrapper.setMethod(ApacheHttpWrapperMethod.POST);
        wrapper.addParameters("name", "x");
        JSONObject echo = send(wrapper);
        assertEquals("POST", echo.getString("method"));
        assertEquals("name=x", echo.getString("body"));
    }

    @Test
    void urlSetAfterConstructionIsUsed() {
        // /missing answers with non-JSON text, so send would throw unless exec used the URL set
        // afterwards.
        ApacheHttpWrapper post = new ApacheHttpWrapper(base + "/missing", ApacheHttpWrapperMethod.POST);
        post.setRequestUrl(base + "/echo");
        assertEquals("/echo", send(post).getString("uri"));

        ApacheHttpWrapper noArgs = new ApacheHttpWrapper();
        noArgs.setRequestUrl(base + "/echo");
        // The no-argument constructor defaults to GET.
        assertEquals("GET", send(noArgs).getString("method"));
    }

    @Test
    void headersUserAgentAndMapRules() {
        ApacheHttpWrapper byDefault = new ApacheHttpWrapper(base + "/echo");
        assertEquals(byDefault.getUserAgent(), header(send(byDefault), "user-agent"));

        ApacheHttpWrapper wrapper = new ApacheHttpWrapper(base + "/echo");
        wrapper.setUserAgent("tester/1.0");
        // X-One and p are added once singly and once through a map; the asserts below show the
        // first value is kept and the map does not overwrite it.
        wrapper.addHeaders("X-One", "first");
        wrapper.addParameters("p", "first");
        Map<String, String> more = new HashMap<>();
        more.put("X-One", "second");
        more.put("X-Two", "2");
        wrapper.addHeaders(more);
        Map<String, String> moreParameters = new HashMap<>();
        moreParameters.put("p", "second");
        wrapper.addParameters(moreParameters);
        JSONObject echo = send(wrapper);
        assertEquals("tester/1.0", header(echo, "user-agent"));
        assertEquals("first", header(echo, "x-one"));
        assertEquals("2", header(echo, "x-two"));
        assertEquals("/echo?p=first", echo.getString("uri"));
    }

    @Test
    void cookieByNameAndValueGoesToRequestHost() {
        ApacheHttpWrapper wrapper = new ApacheHttpWrapper(base + "/echo");
        // With only a name and value the cookie is scoped to the request host, so it is sent.
        wrapper.addCookie("c1", "v1");
        assertEquals("c1=v1", header(send(wrapper), "cookie"));
    }

    @Test
    void cookiesReachServerAndComeBack() {
        ApacheHttpWrapper wrapper = new ApacheHttpWrapper(base + "/set-cookie");
        wrapper.addCookie("c2", "v2", "127.0.0.1", "/");
        // Expiry is one hour ahead (3600000 ms), so the store still treats the cookie as valid
        // when sending.
        wrapper.addCookie("c3", "v3", "127.0.0.1", "/", new Date(System.currentTimeMillis() + 3600000));
        ApacheHttpWrapperResponse response = wrapper.exec();
        String sent = header(response.getResponseJson(), "cookie");
        assertTrue(sent.contains("c2=v2") && sent.contains("c3=v3"), sent);
        // The response shares the wrapper's own cookie store, which is why the server's s1 cookie
        // shows up in the wrapper afterwards.
        assertSame(wrapper.getCookies(), response.getCookies());
        assertTrue(wrapper.getCookies().getCookies().stream().anyMatch(c -> c.getName().equals("s1") && c.getValue().equals("fromServer")));

        ApacheHttpWrapper swapped = new ApacheHttpWrapper(base + "/echo");
        swapped.addCookie("old", "gone", "127.0.0.1", "/");
        ApacheHttpWrapper holder = new ApacheHttpWrapper(base + "/echo");
        holder.addCookie("fresh", "1", "127.0.0.1", "/");
        // setCookies swaps in the whole store of another wrapper, so the "old" cookie is no longer
        // sent.
        swapped.setCookies(holder.getCookies());
        assertEquals("fresh=1", header(send(swapped), "cookie"));
    }

    @Test
    void responseReadsStatusContentJsonAndHeaders() {
        ApacheHttpWrapperResponse echo = new ApacheHttpWrapper(base + "/echo").exec();
        assertEquals(200, echo.getHttpStatusCode());
        String content = echo.getResponseContent();
        // The same String instance comes back on a second call, so the content is read once and
        // then cached.
        assertSame(content, echo.getResponseContent());
        assertEquals("GET", echo.getResponseJson().getString("method"));
        assertTrue(Arrays.stream(echo.getHeaders()).anyMatch(h -> h.getName().equalsIgnoreCase("X-Method") && h.getValue().equals("GET")));

        ApacheHttpWrapperResponse text = new ApacheHttpWrapper(base + "/text").exec();
        assertEquals(404, text.getHttpStatusCode());
        assertEquals("no json\r\nh\u00e9re\n", text.getResponseContent());
        // Parsing the two-line text fails with JSONException rather than returning an empty
        // object.
        assertThrows(JSONException.class, text::getResponseJson);

        // Only the status is read, so each response must give its pooled connection back.
        ApacheHttpWrapper again = new ApacheHttpWrapper(base + "/echo");
        // The preemptive timeout turns a request blocked on an exhausted pool into a failure
        // instead of a hung run.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            for (int i = 0; i < 3; i++) {
                assertEquals(200, again.exec().getHttpStatusCode());
            }
        });
    }

    @Test
    void unreachableServerThrows() throws Exception {
        int port;
        // Binding and then closing a socket yields a port where nothing listens, so the connection
        // is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        // The refused connection surfaces from exec as an UncheckedIOException, not a checked
        // exception.
        assertThrows(UncheckedIOException.class, new ApacheHttpWrapper("http://127.0.0.1:" + port + "/")::exec);
    }

    @Test
    void everyMethodReachesServerAsItself() {
        for (ApacheHttpWrapperMethod method : ApacheHttpWrapperMethod.values()) {
            ApacheHttpWrapperResponse response = new ApacheHttpWrapper(base + "/echo", method).exec();
            // The method is read from the X-Method header of the underlying Apache response, since
            // a HEAD answer has no body to echo it.
            assertEquals(method.name(), response.getOriginalApacheHttpResponse().getFirstHeader("X-Method").getValue());
            // Only HEAD yields empty content, and every other method gets the non-empty JSON echo.
            assertEquals(method == ApacheHttpWrapperMethod.HEAD, response.getResponseContent().isEmpty());
        }
    }
}
