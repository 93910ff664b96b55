package org.telnevo.app.objects;

/**
 * What the cookie import dialog edits: the cookies text (Netscape cookies.txt format) and the user
 * agent of the browser they came from.
 */
public class CookieImportSettings {
    private String cookies;
    private String userAgent;

    public String getCookies() {
        return cookies;
    }

    public void setCookies(String cookies) {
        this.cookies = cookies;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
