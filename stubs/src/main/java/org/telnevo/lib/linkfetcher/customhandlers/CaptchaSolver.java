// Stand-in for the outside library org.telnevo.lib (not served by any registry): a browser window
// that lets the user solve a captcha; as a CaptchaHandler it hands each request to solveCaptcha.
package org.telnevo.lib.linkfetcher.customhandlers;

import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.customhandlers.captcha.CaptchaResult;
import org.telnevo.lib.linkfetcher.web.captcha.model.CaptchaType;
import org.telnevo.lib.linkfetcher.web.captcha.model.MatchMode;

public interface CaptchaSolver extends CaptchaHandler {

    /**
     * Blocks (never call it on the FX thread) until the page of link reaches expectedPattern or
     * the window is closed.
     */
    CaptchaResult solveCaptcha(CrawlState crawlState, WebLink link, CaptchaType captchaType,
            String expectedPattern, MatchMode matchMode, String instruction);

    /**
     * Shows inputUrl (the challenge page met; the initiating link when null) with the default
     * instruction.
     */
    @Override
    default CaptchaResult handleCaptcha(CrawlState fetcher, WebLink linkInitiated, CaptchaType reason,
            String targetNameToDetect, MatchMode matchMode, String inputUrl) {
        WebLink page = inputUrl == null ? linkInitiated : new WebLink(inputUrl);
        return solveCaptcha(fetcher, page, reason, targetNameToDetect, matchMode, null);
    }
}
