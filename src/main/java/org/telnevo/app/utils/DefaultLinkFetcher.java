package org.telnevo.app.utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.config.PLFCodeConfig;
import org.telnevo.app.config.PLFSiteConfig;
import org.telnevo.app.config.UserDefinedConfig;
import org.telnevo.app.fetch.ExtendedLfdConfig;
import org.telnevo.lib.linkfetcher.crawler.Fetcher;
import org.telnevo.lib.linkfetcher.fetch.SiteFetcherBase;
import org.telnevo.lib.linkfetcher.fetcher.CrawlStatusListener;
import org.telnevo.lib.linkfetcher.fetcher.LinkFetcher;
import org.telnevo.lib.linkfetcher.fetchers.SiteLinkFetcher;
import org.telnevo.lib.linkfetcher.plf.FetchConfig;
import org.telnevo.lib.linkfetcher.plf.PLFLinkFetcher;
import org.telnevo.lib.linkfetcher.plf.PLFProvider;
import org.telnevo.lib.utils.UrlHostUtils;

/**
 * The app's link fetcher setup. The site definitions are the link-fetch programs (PLF code) the
 * user saved in programmers mode, each for the URLs its pattern matches. The fetchers made here
 * find a page's definition through the LFD config and these programs, with the site's saved
 * option defaults applied.
 */
public class DefaultLinkFetcher {

    private static final Logger LOGGER = Logger.getLogger(DefaultLinkFetcher.class.getName());

    /**
     * App config property ("true") that skips the captcha step of link searches.
     */
    private static final String SKIP_CAPTCHA_PROPERTY = "wf.skip_captcha";

    private static final DefaultLinkFetcher INSTANCE = new DefaultLinkFetcher();
    private static final PLFProvider PROVIDER = new PLFProvider();

    private static volatile boolean captchaSkipped;

    public static DefaultLinkFetcher getInstance() {
        return INSTANCE;
    }

    /**
     * The code of the first saved program whose URL pattern (a regex) is found in the URL; null
     * when no program covers it.
     */
    public String getCode(String url) {
        if (url == null) {
            return null;
        }
        for (PLFCodeConfig config : savedPrograms()) {
            String pattern = config.getUrlPattern();
            if (pattern == null || pattern.isEmpty() || config.getCode() == null) {
                continue;
            }
            try {
                if (Pattern.compile(pattern).matcher(url).find()) {
                    return config.getCode();
                }
            } catch (PatternSyntaxException ex) {
                LOGGER.log(Level.WARNING, "Invalid URL pattern of saved program " + config.getName(), ex);
            }
        }
        return null;
    }

    private static List<PLFCodeConfig> savedPrograms() {
        UserDefinedConfig udc = TelneVoApp.getAppConfig().getUserDefinedConfig();
        List<PLFCodeConfig> programs = udc == null ? null : udc.getPlfCodeConfigs();
        return programs == null ? Collections.emptyList() : programs;
    }

    public boolean isSupportedUrl(String url) {
        return getCode(url) != null;
    }

    /**
     * A fresh fetch config of the site whose program covers the URL; null when none does or its
     * program names no site.
     */
    public FetchConfig findConfig(String url) {
        String code = getCode(url);
        if (code == null) {
            return null;
        }
        String siteId = PROVIDER.addCode(code);
        return siteId == null ? null : PROVIDER.getSiteConfig(siteId);
    }

    /**
     * Applies the option values saved for the config's site (settings "site config" defaults).
     * Throws ConfigException when saved values do not fit the config.
     */
    public static FetchConfig applyDefaults(FetchConfig config) {
        if (config == null) {
            return null;
        }
        Map<String, PLFSiteConfig> saved = TelneVoApp.getAppConfig().getSiteConfigMap();
        PLFSiteConfig siteDefaults = saved == null ? null : saved.get(config.getSiteId());
        if (siteDefaults != null) {
            siteDefaults.applyValuesToPLFConfig(config);
        }
        return config;
    }

    /**
     * The provider knowing the sites of all saved programs.
     */
    public static PLFProvider getProvider() {
        for (PLFCodeConfig config : savedPrograms()) {
            if (config.getCode() != null) {
                PROVIDER.addCode(config.getCode());
            }
        }
        return PROVIDER;
    }

    // ----- fetchers -----

    private static <T extends SiteFetcherBase> T setUp(T fetcher) {
        fetcher.setStatusListener(TelneVoApp.getLfdConfig());
        fetcher.setCodeProvider(url -> INSTANCE.getCode(url));
        // the setting is in seconds, the fetchers wait in milliseconds
        fetcher.setInterCrawlDelay(Math.max(0, TelneVoApp.getAppConfig().getInterCrawlDelay()) * 1000);
        return fetcher;
    }

    public static SiteLinkFetcher create() {
        return setUp(new SiteLinkFetcher());
    }

    public static Fetcher createFetcher() {
        return setUp(new Fetcher());
    }

    public static LinkFetcher createLinkFetcher() {
        return setUp(new LinkFetcher());
    }

    public static PLFLinkFetcher newLinkFetcher() {
        return new PLFLinkFetcher();
    }

    public static void applyConfig(SiteFetcherBase fetcher, FetchConfig config) {
        fetcher.applyFetchConfig(config);
    }

    // ----- site knowledge and settings -----

    /**
     * The LFD part of the saved programs: a URL one of them covers belongs to its own host.
     */
    public static CrawlStatusListener getLfdConfig() {
        return url -> INSTANCE.getCode(url) == null ? null : UrlHostUtils.getBaseUrl(url);
    }

    private static ExtendedLfdConfig lfd() {
        CrawlStatusListener lfd = TelneVoApp.getLfdConfig();
        return lfd instanceof ExtendedLfdConfig ? (ExtendedLfdConfig) lfd : null;
    }

    /**
     * Regex of the URLs whose sites limit requests heavily (from the LFD); null when none.
     */
    public static String getUrlsWithHeavyRateLimitsRegex() {
        ExtendedLfdConfig lfd = lfd();
        return lfd == null ? null : lfd.getUrlsWithHeavyRateLimitsRegex();
    }

    /**
     * The sites known not to work, space separated (from the LFD); null when none.
     */
    public static String getFullSitesList() {
        ExtendedLfdConfig lfd = lfd();
        return lfd == null ? null : lfd.getBadSites();
    }

    public static boolean isCaptchaSkipped() {
        return captchaSkipped;
    }

    /**
     * Reads again from the app config whether the captcha step is skipped.
     */
    public static void refreshSettings() {
        captchaSkipped = "true".equals(TelneVoApp.getAppConfig().getProperty(SKIP_CAPTCHA_PROPERTY));
    }
}
