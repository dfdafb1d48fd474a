/*
 * Builds and sends one HTTP request through Apache HttpClient, keeping URL, method, user agent,
 * headers, parameters, cookies and an optional body in mutable fields. setMethod decides which of
 * two request objects exists. GET, HEAD, DELETE, TRACE and OPTIONS get a plain request whose
 * parameters go into the query string. POST, PUT and PATCH get an entity-enclosing request whose
 * parameters become a UTF-8 form body, or which carries the raw request body instead when one is
 * set. exec copies the fields onto that object, then executes it with a context tied to this
 * wrapper's cookie store and returns a response wrapper.
 */
package ee.gallavex.ApacheHttpWrapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.annotation.NotThreadSafe;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;

@NotThreadSafe
public class ApacheHttpWrapper {
    private String requestUrl;
    /**
     * Defaults to GET, so calling setRequestUrl on a no-arg instance builds a GET request.
     */
    private ApacheHttpWrapperMethod requestMethod = ApacheHttpWrapperMethod.GET;
    /**
     * After setMethod exactly one of these two is non-null, since the factory covers every enum
     * value on one side or the other; makeRequest and prepareRequestHeaders pick the request by
     * that null check.
     */
    private HttpEntityEnclosingRequestBase httpEntityEnclosingRequestBase;
    private HttpRequestBase httpRequestBase;
    private String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.0.1) Gecko/2008070208 Firefox/3.0.1";
    /**
     * One client per wrapper, reused by every exec on this instance.
     */
    CloseableHttpClient httpClient = HttpClients.createDefault();
    /**
     * Keyed by name, so adding the same header name again replaces the earlier value.
     */
    private Map<String, String> headers = new HashMap<>();
    private Map<String, String> parameters = new HashMap<>();
    private BasicCookieStore cookies = new BasicCookieStore();
    /**
     * Stays null unless set; while null, a body-carrying method sends the parameters as a form
     * instead.
     */
    private String requestBody;

    public ApacheHttpWrapper() {
    }

    public ApacheHttpWrapper(String requestUrl) {
        setRequestUrl(requestUrl);
        setMethod(ApacheHttpWrapperMethod.GET);
    }

    public ApacheHttpWrapper(String requestUrl, ApacheHttpWrapperMethod method) {
        setRequestUrl(requestUrl);
        setMethod(method);
    }

    /**
     * Rebuilds the request object for the current method, so the next exec goes to this URL.
     */
    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
        // Rebuilds with the current method so the URL is fixed into the request object now; the
        // method alone is not enough to send.
        setMethod(getRequestMethod());
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public ApacheHttpWrapperMethod getRequestMethod() {
        return requestMethod;
    }

    /**
     * Only records the method and does not rebuild the request objects, which keep reflecting the
     * previous method until setMethod or setRequestUrl runs.
     */
    public void setRequestMethod(ApacheHttpWrapperMethod requestMethod) {
        this.requestMethod = requestMethod;
    }

    public void setMethod(ApacheHttpWrapperMethod method) {
        setRequestMethod(method);

        // Tested after the new method is stored, so the branch follows the method just passed in.
        if (isParametersInUrl()) {
            this.httpRequestBase = ApacheHttpWrapperMethodFactory.getBase(this.requestUrl,method);
            this.httpEntityEnclosingRequestBase = null;
        } else {
            this.httpEntityEnclosingRequestBase = ApacheHttpWrapperMethodFactory.getEntityEnclosingBase(this.requestUrl,method);
            this.httpRequestBase = null;
        }
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return this.userAgent;
    }

    public void addHeaders(String name, String value) {
        this.headers.put(name, value);
    }

    public void addHeaders(Map<String, String> headers) {
        // Adds only names not already present, so existing values win: with {Accept: a} stored,
        // adding {Accept: b, X: c} leaves Accept=a and adds X=c.
        headers.entrySet().stream().filter(e -> !this.headers.containsKey(e.getKey())).forEach(e -> addHeaders(e.getKey(), e.getValue()));
    }

    public Map<String, String> getHeaders() {
        // Returns the live map, so changes made through it are sent on the next exec.
        return this.headers;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public String getRequestBody() {
        return this.requestBody;
    }

    public void addParameters(String name, String value) {
        this.parameters.put(name, value);
    }

    public void addParameters(Map<String, String> parameters) {
        // Same rule as for headers: parameters already present keep their values.
        parameters.entrySet().stream().filter(e -> !this.parameters.containsKey(e.getKey())).forEach(e -> addParameters(e.getKey(), e.getValue()));
    }

    public Map<String, String> getParameters() {
        return this.parameters;
    }

    /**
     * The cookie is sent to the host of the request URL, so the URL must be set before this call.
     */
    public void addCookie(String key, String value) {
        BasicClientCookie cookie = new BasicClientCookie(key, value);
        // Only the host is used as the domain, so a port in the URL is not part of it, and no path
        // is set.
        cookie.setDomain(URI.create(this.requestUrl).getHost());
        this.cookies.addCookie(cookie);
    }

    public void addCookie(String key, String value, String domain, String path) {
        BasicClientCookie cookie = new BasicClientCookie(key, value);
        cookie.setDomain(domain);
        cookie.setPath(path);
        this.cookies.addCookie(cookie);
    }

    public void addCookie(String key, String value, String domain, String path, Date expirationDate) {
        BasicClientCookie cookie = new BasicClientCookie(key, value);
        cookie.setDomain(domain);
        cookie.setPath(path);
        cookie.setExpiryDate(expirationDate);
        this.cookies.addCookie(cookie);
    }

    /**
     * Replaces the store that makeRequest puts into the context, so it takes effect from the next
     * exec.
     */
    public void setCookies(BasicCookieStore cookies) {
        this.cookies = cookies;
    }

    public BasicCookieStore getCookies() {
        return this.cookies;
    }

    /**
     * Headers and parameters are rebuilt from the fields on every call, so calling exec again on
     * the same wrapper does not pile up headers or query strings.
     */
    public ApacheHttpWrapperResponse exec() {
        prepareRequestHeaders();
        prepareRequestParameters();
        return makeRequest();
    }

    /**
     * The context carries this wrapper's cookie store, so cookies set by the server land in the
     * same store that getCookies returns. The body is read into memory and the response closed,
     * so the pooled connection is released even when only the status is read. An IOException is
     * rethrown as UncheckedIOException.
     */
    private ApacheHttpWrapperResponse makeRequest() {
        HttpClientContext context = HttpClientContext.create();
        context.setCookieStore(getCookies());

        CloseableHttpResponse httpResponse = null;

        try {
            // Whichever request setMethod built is the one sent.
            httpResponse = httpClient.execute((httpRequestBase != null) ? httpRequestBase : httpEntityEnclosingRequestBase, context);
            if (httpResponse.getEntity() != null) {
                httpResponse.setEntity(new BufferedHttpEntity(httpResponse.getEntity()));
            }
            httpResponse.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        // The context holds this wrapper's cookie store, so the response sees the same store.
        return new ApacheHttpWrapperResponse(httpResponse, context);

    }

    /**
     * Headers left from an earlier exec are cleared first, so none is sent twice.
     */
    private void prepareRequestHeaders() {
        if (this.httpRequestBase != null) {
            this.httpRequestBase.setHeaders(new Header[0]);
            // User-Agent is added before the custom headers, so a User-Agent entry in the headers
            // map is sent as a second header, not a replacement.
            this.httpRequestBase.addHeader("User-Agent", getUserAgent());
            this.headers.entrySet().stream().forEach(e -> httpRequestBase.addHeader(e.getKey(), e.getValue()));
        } else {
            this.httpEntityEnclosingRequestBase.setHeaders(new Header[0]);
            this.httpEntityEnclosingRequestBase.addHeader("User-Agent", getUserAgent());
            this.headers.entrySet().stream().forEach(e -> httpEntityEnclosingRequestBase.addHeader(e.getKey(), e.getValue()));
        }

    }

    private void prepareRequestParameters() {
        if (isParametersInUrl()) {
            // The URI is rebuilt from the bare requestUrl on each exec, so the query is never
            // appended twice.
            this.httpRequestBase.setURI(URI.create(getFullRequestURL()));
        } else {
            List<BasicNameValuePair> formParams = new ArrayList<>();
            this.getParameters().entrySet().stream().forEach(e -> formParams.add(new BasicNameValuePair(e.getKey(), e.getValue())));
            // The form entity is set even when there are no parameters, and is replaced just below
            // when a raw body exists.
            this.httpEntityEnclosingRequestBase.setEntity(new UrlEncodedFormEntity(formParams, Consts.UTF_8));
            if (this.getRequestBody() != null) {
                // Sent as text/plain in UTF-8; a Content-Type header set by the caller wins.
                this.httpEntityEnclosingRequestBase.setEntity(new StringEntity(this.getRequestBody(), Consts.UTF_8));
            }
        }
    }

    public String getFullRequestURL() {

        return (this.parameters.size() == 0) ? this.requestUrl : this.requestUrl + (this.requestUrl.contains("?") ? "&" : "?") + getRequestString();
    }

    /**
     * Pairs follow HashMap order, not insertion order, and are URL-encoded in UTF-8 as in a form
     * body, so a space becomes "+".
     */
    public String getRequestString() {
        return URLEncodedUtils.format(this.parameters.entrySet().stream().map(e -> new BasicNameValuePair(e.getKey(), e.getValue())).collect(Collectors.toList()), Consts.UTF_8);
    }

    private boolean isParametersInUrl() {
        // These five methods take parameters in the URL; the other three, POST, PUT and PATCH,
        // carry a body.
        return (getRequestMethod() == ApacheHttpWrapperMethod.GET ||
                getRequestMethod() == ApacheHttpWrapperMethod.HEAD ||
                getRequestMethod() == ApacheHttpWrapperMethod.DELETE ||
                getRequestMethod() == ApacheHttpWrapperMethod.TRACE ||
                getRequestMethod() == ApacheHttpWrapperMethod.OPTIONS);
    }

}
