// Stand-in for the outside library org.telnevo.lib (not served by any registry): what the site fetchers
// (fetcher.LinkFetcher, fetchers.SiteLinkFetcher, crawler.Fetcher) share. For a URL it looks up
// the site definition: the code provider the program sets gives the site's link-fetch code for the
// URL, or else for the host URL the LFD config (CrawlStatusListener) maps it to (null: unsupported). The
// code runs in the PLF interpreter with the site's fetch config; found links pass the link
// filters and go to the listeners.
package org.telnevo.lib.linkfetcher.fetch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.LinkFilter;
import org.telnevo.lib.linkfetcher.LinkRequestDeclinedException;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.fetcher.CrawlStatusListener;
import org.telnevo.lib.linkfetcher.fetcher.LoginRequirement;
import org.telnevo.lib.linkfetcher.fetcher.SitePlugin;
import org.telnevo.lib.linkfetcher.plf.FetchConfig;
import org.telnevo.lib.linkfetcher.plf.PLFLinkFetcher;
import org.telnevo.lib.utils.UrlHostUtils;

public abstract class SiteFetcherBase {

    /** "@name: 'value'", "@name: \"value\"" or "@name: value" in a definition's header. */
    private static final Pattern HEADER_PROPERTY = Pattern.compile(
            "@(\\w+)\\s*:\\s*(?:'([^']*)'|\"([^\"]*)\"|([^\\s\\]\\[{}]+))");

    protected final ListenerHub listeners = new ListenerHub();
    protected final List<LinkFilter> filters = new ArrayList<>();
    private final Map<String, FetchConfig> fetchConfigs = new LinkedHashMap<>();
    private CrawlStatusListener statusListener;
    private Function<String, String> codeProvider;
    protected volatile int interCrawlDelay;

    /** The LFD config that maps page URLs to host URLs. */
    public void setStatusListener(CrawlStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public CrawlStatusListener getStatusListener() {
        return statusListener;
    }

    /** Gives the site's link-fetch code for a URL (null when no site definition handles it). */
    public void setCodeProvider(Function<String, String> codeProvider) {
        this.codeProvider = codeProvider;
    }

    /** The fetch config (options, next pages) used for the site it names. */
    public void applyFetchConfig(FetchConfig config) {
        if (config != null) {
            fetchConfigs.put(config.getSiteId(), config);
        }
    }

    protected Collection<FetchConfig> getFetchConfigs() {
        return fetchConfigs.values();
    }

    /** Milliseconds to wait before each page request. */
    public void setInterCrawlDelay(int interCrawlDelay) {
        this.interCrawlDelay = interCrawlDelay;
    }

    /** The site definition code for url, or null. */
    protected String findCode(String url) {
        if (url == null || codeProvider == null) {
            return null;
        }
        String code = codeProvider.apply(url);
        if (code == null && statusListener != null) {
            // a page of a redirected domain: the definition of the host it belongs to
            String hostUrl = statusListener.getHostUrl(url);
            code = hostUrl == null || hostUrl.equals(url) ? null : codeProvider.apply(hostUrl);
        }
        return code;
    }

    protected SitePlugin findPlugin(String url) {
        String code = findCode(url);
        if (code == null) {
            return null;
        }
        Map<String, String> header = readHeader(code);
        String siteId = header.get("id");
        if (siteId == null) {
            String host = UrlHostUtils.extractHost(url);
            siteId = host == null ? null : host.replaceFirst("^www\\.", "");
        }
        LoginRequirement login = LoginRequirement.NONE;
        String l = header.get("login");
        if (l != null) {
            for (LoginRequirement r : LoginRequirement.values()) {
                if (r.name().equalsIgnoreCase(l.trim())) {
                    login = r;
                }
            }
        }
        return new SitePlugin(siteId, login, header.get("version"));
    }

    /** Properties of the definition's "@directive[ ... ]" header. */
    private static Map<String, String> readHeader(String code) {
        Map<String, String> props = new LinkedHashMap<>();
        int start = code.indexOf("@directive");
        if (start < 0) {
            return props;
        }
        int end = code.indexOf(']', start);
        String header = code.substring(start, end < 0 ? code.length() : end);
        Matcher m = HEADER_PROPERTY.matcher(header);
        while (m.find()) {
            String v = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            props.put(m.group(1).toLowerCase(), v);
        }
        return props;
    }

    /**
     * Runs the site definition (code, or the one found for url when null) on url and returns the
     * links that passed the filters. Start and end go to the listeners; a failure ends the search
     * with success false and is not thrown.
     */
    protected Collection<WebLink> runSite(String url, String code, CrawlState state) {
        Set<WebLink> results = new LinkedHashSet<>();
        Exception error = null;
        ListenerHub.Relay relay = listeners.relay(link -> accept(link, results));
        listeners.started(url);
        try {
            if (code == null) {
                code = findCode(url);
            }
            if (code == null) {
                throw new LinkRequestDeclinedException("No site definition handles " + url);
            }
            delay(state);
            PLFLinkFetcher plf = new PLFLinkFetcher();
            configure(plf, url);
            plf.setLinkFindListener(relay);
            Collection<WebLink> found = plf.fetch(url, code, state);
            if (found != null) {
                for (WebLink link : found) {
                    if (!relay.isSeen(link)) {
                        accept(link, results);
                    }
                }
            }
            error = relay.getEndError();
        } catch (RuntimeException e) {
            error = e;
        }
        if (error != null) {
            relay.fail(error);
        }
        listeners.ended(url, error == null, error);
        return results;
    }

    /** Hands the site's fetch config to the interpreter. */
    private void configure(PLFLinkFetcher plf, String url) {
        SitePlugin plugin = findPlugin(url);
        FetchConfig config = plugin == null ? null : fetchConfigs.get(plugin.getSiteId());
        if (config != null) {
            plf.setFetchConfig(config);
        }
    }

    /** Adds the link to the results and reports it when all filters accept it, else reports it skipped. */
    protected void accept(WebLink link, Set<WebLink> results) {
        for (LinkFilter f : filters) {
            if (!f.acceptsLink(link)) {
                listeners.skipped(link);
                return;
            }
        }
        boolean added;
        synchronized (results) {
            added = results.add(link);
        }
        if (added) {
            listeners.found(link);
        }
    }

    protected void delay(CrawlState state) {
        if (interCrawlDelay > 0 && (state == null || !state.isStopped())) {
            try {
                Thread.sleep(interCrawlDelay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
