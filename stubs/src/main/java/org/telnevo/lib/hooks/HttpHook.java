// Stand-in for the outside library org.telnevo.lib (not served by any registry): the application's hook on
// the library's HTTP requests; it is called with each connection before it is sent.
package org.telnevo.lib.hooks;

import java.net.HttpURLConnection;

public interface HttpHook {

    /** Called before the request is sent; the hook may add or change request headers. */
    default void onRequest(HttpURLConnection connection) {
    }
}
