// Stand-in for the outside library org.telnevo.lib (not served by any registry): tells a challenge
// or captcha page (shown instead of the page asked for) from the real one, by its markup (jsoup).
package org.telnevo.lib.linkfetcher.web;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class ChallengeDetector {

    private static final String CLOUDFLARE_MARKUP = "#challenge-form, #challenge-running, #cf-challenge-running, "
            + ".cf-browser-verification, script[src*=/cdn-cgi/challenge-platform/]";

    private static final String CAPTCHA_MARKUP = ".g-recaptcha, .h-captcha, .cf-turnstile, "
            + "iframe[src*=recaptcha], iframe[src*=hcaptcha], script[src*=recaptcha/api], script[src*=hcaptcha.com]";

    /**
     * Matches (with find) the HTML of a page that shows none of the challenge or captcha markup:
     * the expected pattern of a CONTENT-mode captcha window that must close once the real page shows.
     */
    public static final String PASSED_PAGE_PATTERN = "^(?![\\s\\S]*(?:id=\"challenge-form\"|cf-browser-verification"
            + "|/cdn-cgi/challenge-platform/|<title>Just a moment|g-recaptcha|h-captcha|cf-turnstile))";

    private ChallengeDetector() {
    }

    /** true for a Cloudflare interstitial ("Just a moment...", "Attention Required!") or challenge form */
    public static boolean isCloudflareChallenge(String html) {
        if (html == null || html.isEmpty()) {
            return false;
        }
        Document doc = Jsoup.parse(html);
        String title = doc.title();
        if (title.startsWith("Just a moment") || title.contains("Attention Required! | Cloudflare")) {
            return true;
        }
        return !doc.select(CLOUDFLARE_MARKUP).isEmpty();
    }

    /** true for a Cloudflare challenge or a page holding a captcha widget (reCAPTCHA, hCaptcha, Turnstile) */
    public static boolean isChallenge(String html) {
        if (isCloudflareChallenge(html)) {
            return true;
        }
        return html != null && !Jsoup.parse(html).select(CAPTCHA_MARKUP).isEmpty();
    }
}
