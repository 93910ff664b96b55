// Stand-in for the outside library org.telnevo.lib (not served by any registry): the kinds of
// captcha/browser pages a solver is asked to show.
package org.telnevo.lib.linkfetcher.web.captcha.model;

public enum CaptchaType {
    /** the page's HTML is kept and returned with the result */
    CAPTURE_CONTENT,
    /** the solver waits for a redirect to an expected URL (e.g. an OAuth redirect) */
    REDIRECT_URL,
    /** the solver waits until the browser reaches a download page/link */
    DOWNLOAD_PAGE
}
