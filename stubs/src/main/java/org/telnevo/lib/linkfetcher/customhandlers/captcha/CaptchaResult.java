// Stand-in for the outside library org.telnevo.lib (not served by any registry): outcome of a
// captcha/browser window - whether it was solved, the URL that matched and the page's HTML.
package org.telnevo.lib.linkfetcher.customhandlers.captcha;

public class CaptchaResult {
    private final boolean solved;
    private final String resultUrl;
    private final String pageContent;

    /** not solved */
    public CaptchaResult() {
        this(false, null, null);
    }

    public CaptchaResult(boolean solved, String resultUrl, String pageContent) {
        this.solved = solved;
        this.resultUrl = resultUrl;
        this.pageContent = pageContent;
    }

    public boolean isSolved() {
        return solved;
    }

    public String getResultUrl() {
        return resultUrl;
    }

    public String getPageContent() {
        return pageContent;
    }
}
