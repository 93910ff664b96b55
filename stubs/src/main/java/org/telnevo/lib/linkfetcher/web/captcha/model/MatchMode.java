// Stand-in for the outside library org.telnevo.lib (not served by any registry): how a solved
// captcha is recognised - by the browser's location (URL) or by the loaded page's HTML (CONTENT).
package org.telnevo.lib.linkfetcher.web.captcha.model;

public enum MatchMode {
    URL,
    CONTENT;

    /** interactive sign-in windows close when the redirect URL matches */
    public static final MatchMode INTERACTIVE = URL;
    /** download-page windows close by themselves when the URL matches */
    public static final MatchMode AUTO_CLOSE = URL;
}
