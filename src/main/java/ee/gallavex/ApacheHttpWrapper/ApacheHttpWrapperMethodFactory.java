/*
 * Maps a method and URL to a new Apache HttpClient request object, split by whether the method
 * carries a body. getEntityEnclosingBase covers POST, PUT and PATCH, and getBase covers GET,
 * DELETE, HEAD, OPTIONS and TRACE. Each returns null for the methods of the other group, so the
 * caller must send each method to the matching side.
 */
package ee.gallavex.ApacheHttpWrapper;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;

public class ApacheHttpWrapperMethodFactory {
    /**
     * Called by setMethod only for methods outside the URL-parameter group, so the null default is
     * not reached from there.
     */
    static HttpEntityEnclosingRequestBase getEntityEnclosingBase(String requestUrl, ApacheHttpWrapperMethod method) {
        switch (method) {
            case POST:
                return new HttpPost(requestUrl);
            case PUT:
                return new HttpPut(requestUrl);
            case PATCH:
                return new HttpPatch(requestUrl);
            default:
                return null;
        }
    }

    /**
     * Called by setMethod only for methods in the URL-parameter group, which are exactly the five
     * cases here.
     */
    static HttpRequestBase getBase(String requestUrl, ApacheHttpWrapperMethod method) {
        switch (method) {
            case GET:
                return new HttpGet(requestUrl);
            case DELETE:
                return new HttpDelete(requestUrl);
            case HEAD:
                return new HttpHead(requestUrl);
            case OPTIONS:
                return new HttpOptions(requestUrl);
            case TRACE:
                return new HttpTrace(requestUrl);
            default:
                return null;
        }
    }
}
