// Stand-in for the outside library org.telnevo.lib (not served by any registry): holds the application's
// HttpHook (null when none is set).
package org.telnevo.lib.hooks;

public class HttpHookRegistry {

    private static volatile HttpHook hook;

    private HttpHookRegistry() {
    }

    public static void setHook(HttpHook httpHook) {
        hook = httpHook;
    }

    public static HttpHook getHook() {
        return hook;
    }
}
