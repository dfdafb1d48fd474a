package ee.gallavex.ApacheHttpWrapper;

import org.apache.http.Header;

/**
 * Sends a GET with one query parameter and one header, then a POST with two form parameters, to
 * the URL given as the first argument (default http://localhost:8000/), and prints the answers.
 */
public class Example {
    public static void main(String[] args) {
        String url = (args.length > 0) ? args[0] : "http://localhost:8000/";

        ApacheHttpWrapper get = new ApacheHttpWrapper(url);
        get.addParameters("q", "example");
        get.addHeaders("Accept", "text/html");
        ApacheHttpWrapperResponse getResponse = get.exec();
        System.out.println("GET " + get.getFullRequestURL() + " -> " + getResponse.getHttpStatusCode());
        for (Header header : getResponse.getHeaders()) {
            System.out.println(header.getName() + ": " + header.getValue());
        }
        System.out.println(getResponse.getResponseContent());

        ApacheHttpWrapper post = new ApacheHttpWrapper(url, ApacheHttpWrapperMethod.POST);
        post.addParameters("name", "example");
        post.addParameters("lang", "en");
        ApacheHttpWrapperResponse postResponse = post.exec();
        System.out.println("POST " + url + " -> " + postResponse.getHttpStatusCode());
        System.out.println(postResponse.getResponseContent());
    }
}
