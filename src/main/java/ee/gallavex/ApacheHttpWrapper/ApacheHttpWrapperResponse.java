/*
 * Wraps an executed response and its context, reading the body, status and cookies on first use
 * and caching each. The wrapper buffers the body before it closes the response, so the content can
 * still be read here.
 */
package ee.gallavex.ApacheHttpWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONObject;

public class ApacheHttpWrapperResponse {
    private CloseableHttpResponse originalApacheHttpResponse;
    private HttpClientContext originalHttpClientContext;
    private String responseContent;
    private int httpStatusCode;
    private BasicCookieStore cookies;

    public ApacheHttpWrapperResponse(CloseableHttpResponse httpResponse, HttpClientContext httpClientContext) {
        this.originalApacheHttpResponse = httpResponse;
        this.originalHttpClientContext = httpClientContext;
    }

    /**
     * The body is read as UTF-8 with its line breaks kept, and the text is cached after the first
     * read; a response without a body, such as one to HEAD or a 204, gives "". After an
     * IOException the cache stays null and the next call retries.
     */
    public String getResponseContent() {
        if (this.responseContent == null && this.originalApacheHttpResponse.getEntity() == null) {
            this.responseContent = "";
        }
        if (this.responseContent == null) {
            try {
                BufferedReader rd = new BufferedReader(new InputStreamReader(this.originalApacheHttpResponse.getEntity().getContent(), Consts.UTF_8));

                StringBuilder result = new StringBuilder();
                char[] buffer = new char[4096];
                int read;
                while ((read = rd.read(buffer)) != -1) {
                    result.append(buffer, 0, read);
                }

                this.responseContent = result.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return this.responseContent;
    }

    public JSONObject getResponseJson(){
        // org.json throws a JSONException when the content is not a JSON object, including the ""
        // given for a response with no body.
        return new JSONObject(getResponseContent());
    }

    public int getHttpStatusCode() {
        // Zero serves as the not-yet-read marker, since a received status line never has code 0.
        if (this.httpStatusCode == 0) {
            this.httpStatusCode = this.originalApacheHttpResponse.getStatusLine().getStatusCode();
        }
        return this.httpStatusCode;
    }

    public CloseableHttpResponse getOriginalApacheHttpResponse() {
        return this.originalApacheHttpResponse;
    }

    public BasicCookieStore getCookies() {
        if (this.cookies == null)
            this.cookies = (BasicCookieStore) this.originalHttpClientContext.getCookieStore();
        return this.cookies;
    }

    public Header[] getHeaders() {
        // All headers in received order, with repeated names kept as separate entries.
        return this.originalApacheHttpResponse.getAllHeaders();
    }
}
