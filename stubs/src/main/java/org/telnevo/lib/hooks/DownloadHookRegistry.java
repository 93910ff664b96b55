// Stand-in for the outside library org.telnevo.lib (not served by any registry): holds the application's
// DownloadHook (null when none is set).
package org.telnevo.lib.hooks;

public class DownloadHookRegistry {

    private static volatile DownloadHook hook;

    private DownloadHookRegistry() {
    }

    public static void setHook(DownloadHook downloadHook) {
        hook = downloadHook;
    }

    public static DownloadHook getHook() {
        return hook;
    }
}
