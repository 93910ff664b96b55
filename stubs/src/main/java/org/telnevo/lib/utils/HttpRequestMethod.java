// Stand-in for the outside library org.telnevo.lib (not served by any registry): names of the HTTP request methods.
package org.telnevo.lib.utils;

public class HttpRequestMethod {

    public static final String GET = "GET";
    public static final String HEAD = "HEAD";

    private HttpRequestMethod() {
    }
}
