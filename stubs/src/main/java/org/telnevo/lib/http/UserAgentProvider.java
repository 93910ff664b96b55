// Stand-in for the outside library org.telnevo.lib (not served by any registry): the User-Agent string
// the library sends with its requests (the captcha browser uses the same one).
package org.telnevo.lib.http;

public class UserAgentProvider {

    private static final String USER_AGENT = "Mozilla/5.0 (" + System.getProperty("os.name") + "; "
            + System.getProperty("os.arch") + ")";

    private UserAgentProvider() {
    }

    public static String getUserAgent() {
        return USER_AGENT;
    }
}
