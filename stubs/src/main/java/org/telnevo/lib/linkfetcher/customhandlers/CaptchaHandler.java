// Stand-in for the outside library org.telnevo.lib (not served by any registry): the handler a
// link search calls (off the FX thread) when it meets a captcha or challenge page.
package org.telnevo.lib.linkfetcher.customhandlers;

import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.customhandlers.captcha.CaptchaResult;
import org.telnevo.lib.linkfetcher.web.captcha.model.CaptchaType;
import org.telnevo.lib.linkfetcher.web.captcha.model.MatchMode;

public interface CaptchaHandler {

    /**
     * Shows the page of linkInitiated until the browser reaches a URL (or page content, per
     * matchMode) matching targetNameToDetect; blocks until then or until the user gives up.
     */
    CaptchaResult handleCaptcha(CrawlState fetcher, WebLink linkInitiated, CaptchaType reason,
            String targetNameToDetect, MatchMode matchMode, String inputUrl);
}
