// Stand-in for the outside library org.telnevo.lib (not served by any registry): runs PLF link-fetch code
// against a page. It fetches the pages the code names over HTTP(S) (fetch.PageLoader), parses them with jsoup,
// picks the strategy whose @label url regex matches (or tries each), applies 'goto' CSS selectors,
// link targets, 'matching' regexes, 'indirectly' / {via label N} page hops and 'nextpage' pagination,
// and reports links, visited pages and log lines. 'via customhandler' runs the handler registered under
// that name (CustomHandlerRegistry); a name nobody registered reads the page as it is served.
package org.telnevo.lib.linkfetcher.plf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.telnevo.lib.linkfetcher.customhandlers.CustomHandler;
import org.telnevo.lib.linkfetcher.customhandlers.CustomHandlerRegistry;
import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.LinkFetchException;
import org.telnevo.lib.linkfetcher.LinkFindListener;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.fetch.PageLoader;
import org.telnevo.lib.linkfetcher.plf.PlfWalker.Program;
import org.telnevo.lib.linkfetcher.plf.PlfWalker.Step;
import org.telnevo.lib.linkfetcher.plf.PlfWalker.Strategy;
import org.telnevo.lib.linkfetcher.plf.PlfWalker.Target;
import org.telnevo.lib.linkfetcher.plf.PlfWalker.TargetKind;

public class PLFLinkFetcher {

    private static final Logger LOGGER = Logger.getLogger(PLFLinkFetcher.class.getName());
    private static final Pattern ELEMENT_ATTRIBUTE = Pattern.compile("([a-zA-Z][a-zA-Z0-9]*)_([a-zA-Z][\\w-]*)");

    private LinkFindListener listener = new LinkFindListener() {
    };
    private FetchConfig fetchConfig;

    public void setLinkFindListener(LinkFindListener listener) {
        this.listener = listener != null ? listener : new LinkFindListener() {
        };
    }

    /** User choices (next-pages mode and page range) that override the code's @pagination header. */
    public void setFetchConfig(FetchConfig fetchConfig) {
        this.fetchConfig = fetchConfig;
    }

    public static boolean isValidCode(String code) {
        return getGrammarErrors(code).isEmpty();
    }

    /** The syntax errors of the code as "line L:C message"; empty when the code is fine. */
    public static List<String> getGrammarErrors(String code) {
        List<String> errors = new ArrayList<>();
        PlfWalker.parse(code, errors);
        for (String error : errors) {
            LOGGER.warning("Link fetch code error: " + error);
        }
        return errors;
    }

    /** Runs the code against the page at url and returns the links found (also reported one by one). */
    public Collection<WebLink> fetch(String url, String code, CrawlState state) {
        LinkFindListener l = listener;
        l.onStart(url);
        l.onSearchStarted(url);
        Run run = new Run(l, state == null ? new CrawlState() : state);
        Exception error = null;
        try {
            List<String> errors = getGrammarErrors(code);
            if (!errors.isEmpty()) {
                throw new LinkFetchException("Invalid link fetch code: " + errors.get(0));
            }
            run.program = PlfWalker.toProgram(code);
            for (String name : run.program.ignoredDirectives) {
                LOGGER.warning("Unknown directive @" + name + " ignored");
            }
            run.pagination = pagination(run.program);
            LOGGER.info("Fetching links from " + url);
            run.visit(url, null, null, false, true);
            LOGGER.info("Link fetch finished: " + run.found.size() + " link(s) found");
        } catch (Exception e) {
            error = e;
            LOGGER.log(Level.WARNING, "Link fetch failed: " + e.getMessage());
            l.onError(e);
            l.onException(e);
        }
        l.onFinish(url, error == null, error);
        l.onComplete(url, error == null, error);
        l.onSearchComplete(url, error == null, error);
        l.onSearchCompleted(url, error == null, error);
        return new ArrayList<>(run.found.values());
    }

    /** The user's config when one is set for this site (or the code names no site), else the code's header. */
    private FetchConfig pagination(Program program) {
        FetchConfig fromCode = PLFProvider.toFetchConfig(program);
        if (fetchConfig != null && (fromCode == null || fromCode.getSiteId().equals(fetchConfig.getSiteId()))) {
            return fetchConfig;
        }
        return fromCode;
    }

    /** State of one fetch call. */
    private static class Run {
        private final LinkFindListener listener;
        private final CrawlState state;
        private final Map<String, WebLink> found = new LinkedHashMap<>();
        private final Set<String> visited = new HashSet<>();
        private Program program;
        private FetchConfig pagination;

        private Run(LinkFindListener listener, CrawlState state) {
            this.listener = listener;
            this.state = state;
        }

        /**
         * Runs the strategies that apply to a page until one finds links.
         *
         * @param forced     strategies named by {via label ...} or the strategy whose next page this is
         * @param asNextPage true when the page was reached as a next page of a paginated page
         * @param first      the page the user gave: a failure to load it fails the fetch
         */
        private void visit(String pageUrl, List<Strategy> forced, String referrer, boolean asNextPage, boolean first)
                throws IOException {
            if (state.isStopped() || !visited.add(pageUrl)) {
                return;
            }
            List<Strategy> strategies = forced != null && !forced.isEmpty() ? forced : strategiesFor(pageUrl);
            if (strategies.isEmpty()) {
                LOGGER.info("No strategy applies to " + pageUrl);
                return;
            }
            status("Fetching " + pageUrl);
            Document doc;
            try {
                doc = load(pageUrl, referrer, state);
            } catch (IOException e) {
                if (first) {
                    throw e;
                }
                LOGGER.warning("Could not load " + pageUrl + ": " + e.getMessage());
                listener.onError(e);
                listener.onException(e);
                return;
            }
            WebLink page = new WebLink(pageUrl);
            page.setReferringPage(referrer);
            listener.onLinkVisited(page);
            listener.onLinkCrawled(page);
            listener.onPageCrawled(page);
            listener.onLinkChecked(page);

            for (Strategy strategy : strategies) {
                if (state.isStopped()) {
                    break;
                }
                if (strategies.size() > 1 || strategy.id != null) {
                    LOGGER.info("Trying " + strategy + " on " + pageUrl);
                }
                if (runStrategy(strategy, doc, pageUrl, asNextPage)) {
                    break;
                }
            }
            listener.onPageFinished(pageUrl);
        }

        /** Strategies whose url regex matches; otherwise all of them in order, unless @onlyMatchingUrlsAllowed. */
        private List<Strategy> strategiesFor(String pageUrl) {
            List<Strategy> matching = new ArrayList<>();
            for (Strategy strategy : program.strategies) {
                if (strategy.urlRegex != null && Pattern.compile(strategy.urlRegex).matcher(pageUrl).find()) {
                    matching.add(strategy);
                }
            }
            if (!matching.isEmpty() || program.onlyMatchingUrlsAllowed) {
                return matching;
            }
            return program.strategies;
        }

        private List<Strategy> strategiesNamed(List<String> names) {
            List<Strategy> named = new ArrayList<>();
            for (String name : names) {
                for (Strategy strategy : program.strategies) {
                    if ((name.equals(strategy.id) || name.equals(strategy.label)) && !named.contains(strategy)) {
                        named.add(strategy);
                    }
                }
            }
            if (named.isEmpty() && !names.isEmpty()) {
                LOGGER.warning("No strategy is labelled " + names);
            }
            return named;
        }

        /** Tries the 'else' steps in order until one finds links. */
        private boolean runStrategy(Strategy strategy, Document doc, String pageUrl, boolean asNextPage) throws IOException {
            for (Step step : strategy.steps) {
                if (state.isStopped()) {
                    return false;
                }
                if (runStep(strategy, step, doc, pageUrl, asNextPage)) {
                    return true;
                }
            }
            return false;
        }

        private boolean runStep(Strategy strategy, Step step, Document doc, String pageUrl, boolean asNextPage)
                throws IOException {
            List<Element> scope = new ArrayList<>();
            if (step.gotoSelector == null) {
                scope.add(doc);
            } else {
                scope.addAll(doc.select(step.gotoSelector));
                LOGGER.info("goto '" + step.gotoSelector + "': " + scope.size() + " element(s)");
            }

            Set<String> direct = new LinkedHashSet<>();
            Set<String> indirect = new LinkedHashSet<>();
            Set<String> nextPages = new LinkedHashSet<>();
            List<Target> onlyLinks = new ArrayList<>();
            List<String> refs = new ArrayList<>();
            boolean followNextOfNext = false;

            for (Target target : step.targets) {
                refs.addAll(target.refs);
                if (target.modifiers.contains("programmatically")) {
                    LOGGER.info("No script engine: '" + target.target + "' is read from the page as served");
                }
                if (target.kind == TargetKind.LINKS) {
                    Set<String> urls = filter(collect(target.target, scope, step.gotoSelector != null), target);
                    (target.modifiers.contains("indirectly") ? indirect : direct).addAll(urls);
                } else if (target.kind == TargetKind.NEXT_PAGE) {
                    for (Element area : doc.select(target.selector)) {
                        for (Element a : area.select("a[href]")) {
                            addUrl(nextPages, a, "href");
                        }
                    }
                    followNextOfNext |= target.modifiers.contains("followNextPagesOfNextPages");
                } else if (target.kind == TargetKind.ONLY_LINKS) {
                    onlyLinks.add(target);
                } else {
                    direct.addAll(runHandler(target, doc, pageUrl));
                }
            }
            for (Target only : onlyLinks) {
                direct = filter(direct, only);
                indirect = filter(indirect, only);
            }

            LOGGER.info(pageUrl + ": " + direct.size() + " link(s)"
                    + (indirect.isEmpty() ? "" : ", " + indirect.size() + " page(s) to fetch")
                    + (nextPages.isEmpty() ? "" : ", " + nextPages.size() + " next page link(s)"));
            for (String url : direct) {
                report(url, pageUrl);
            }
            if (!indirect.isEmpty()) {
                List<Strategy> via = strategiesNamed(refs);
                for (String url : indirect) {
                    if (state.isStopped()) {
                        break;
                    }
                    visit(url, via, pageUrl, false, false);
                }
            }
            for (String next : nextPagesToFollow(nextPages, pageUrl, asNextPage, followNextOfNext)) {
                if (state.isStopped()) {
                    break;
                }
                visit(next, Collections.singletonList(strategy), pageUrl, true, false);
            }
            return !direct.isEmpty() || !indirect.isEmpty();
        }

        /**
         * Next pages are followed from the first page only (DIRECT_LINKS, the default), from every
         * page (ALL_PAGES, or 'followNextPagesOfNextPages') or not at all (CURRENT_PAGE). A page
         * range limits them to the pages whose number (last group of the filter regex) is in range.
         */
        private List<String> nextPagesToFollow(Set<String> nextPages, String pageUrl, boolean asNextPage,
                boolean followNextOfNext) {
            List<String> result = new ArrayList<>();
            FetchConfigBase.NextPagesMode mode = pagination != null ? pagination.getNextPagesMode() : null;
            if (mode == null) {
                mode = followNextOfNext ? FetchConfigBase.NextPagesMode.ALL_PAGES : FetchConfigBase.NextPagesMode.DIRECT_LINKS;
            }
            String regex = pagination != null ? pagination.getNextPagesFilterRegex() : null;
            String range = pagination != null ? pagination.getNextPagesFilterRegexVal() : null;
            if (range != null && !range.trim().isEmpty()) {
                mode = FetchConfigBase.NextPagesMode.ALL_PAGES; // a custom range replaces the mode
            }
            if (mode == FetchConfigBase.NextPagesMode.CURRENT_PAGE
                    || (mode == FetchConfigBase.NextPagesMode.DIRECT_LINKS && asNextPage)) {
                return result;
            }
            for (String next : nextPages) {
                if (next.equals(pageUrl) || visited.contains(next)) {
                    continue;
                }
                if (regex != null && !regex.isEmpty()) {
                    Matcher m = Pattern.compile(regex).matcher(next);
                    if (!m.find()) {
                        continue;
                    }
                    if (range != null && !range.trim().isEmpty()
                            && !inRange(m.groupCount() > 0 ? m.group(m.groupCount()) : m.group(), range)) {
                        continue;
                    }
                }
                result.add(next);
            }
            if (!result.isEmpty()) {
                LOGGER.info("Following " + result.size() + " next page(s) of " + pageUrl);
            }
            return result;
        }

        /**
         * Runs the registered handler on the page; the links it finds are reported as it finds them,
         * so a scrolling handler's end-of-scroll event comes after the links of that scroll. Without
         * such a handler the page as served gives every link of it (as "element|url" with searchMode
         * '*mapping'), reported before one end-of-scroll event.
         */
        private Set<String> runHandler(Target target, Document doc, String pageUrl) {
            Set<String> urls = new LinkedHashSet<>();
            CustomHandler handler = CustomHandlerRegistry.getInstance().getHandler(target.handlerName);
            if (handler != null) {
                LOGGER.info("Running custom handler '" + target.handlerName + "' on " + pageUrl);
                handler.fetch(pageUrl, target.handlerArgs, state, new LinkFindListener() {
                    @Override
                    public void onLinkFound(WebLink link) {
                        urls.add(link.getAddress());
                        report(link.getAddress(), pageUrl);
                    }

                    @Override
                    public void onStatus(String message) {
                        status(message);
                    }

                    @Override
                    public void onScrollEvent(String update) {
                        listener.onScrollEvent(update);
                    }
                });
                return urls;
            }
            LOGGER.info("No custom handler '" + target.handlerName + "': reading the page as served");
            boolean mapping = "*mapping".equals(target.handlerArgs.get("searchMode"));
            for (Element el : doc.select("a[href], img[src], video[src], audio[src], source[src], iframe[src], embed[src]")) {
                String url = absUrl(el, el.hasAttr("href") ? "href" : "src");
                if (url != null) {
                    urls.add(mapping ? el.tagName() + "|" + url : url);
                }
            }
            for (String url : urls) {
                report(url, pageUrl);
            }
            listener.onScrollEvent("*ENDED_CURRENT_SCROLL*");
            return urls;
        }

        private void report(String url, String pageUrl) {
            if (found.containsKey(url)) {
                return;
            }
            WebLink link = new WebLink(url);
            link.setReferringPage(pageUrl);
            found.put(url, link);
            listener.onLinkFound(link);
        }

        private void status(String message) {
            listener.onStatus(message);
            listener.onMessage(message);
        }
    }

    /** URLs of a link target: images, hyperlinks, thumbnail images/links, element_attribute or .attribute_name. */
    private static Set<String> collect(String target, List<Element> scope, boolean scoped) {
        Set<String> urls = new LinkedHashSet<>();
        if (target.startsWith(".")) {
            // .attribute_src: the attribute of the elements 'goto' selected (or of any element without goto)
            String attr = target.substring(1).replaceFirst("^attribute_", "");
            for (Element el : scope) {
                for (Element e : scoped ? Collections.singletonList(el) : el.select("[" + attr + "]")) {
                    addUrl(urls, e, attr);
                }
            }
            return urls;
        }
        String css;
        String attr;
        switch (target) {
            case "images":
                css = "img[src]";
                attr = "src";
                break;
            case "hyperlinks":
            case "links":
                css = "a[href]";
                attr = "href";
                break;
            case "thumbnail images":
                css = "a img[src]";
                attr = "src";
                break;
            case "thumbnail links":
                css = "a[href]:has(img)";
                attr = "href";
                break;
            default:
                Matcher m = ELEMENT_ATTRIBUTE.matcher(target);
                if (!m.matches()) {
                    throw new LinkFetchException("Unknown link target '" + target + "'");
                }
                attr = m.group(2);
                css = m.group(1) + "[" + attr + "], " + m.group(1) + " > source[" + attr + "]";
        }
        for (Element el : scope) {
            for (Element e : el.select(css)) {
                addUrl(urls, e, attr);
            }
        }
        return urls;
    }

    /** Keeps the URLs that match (or, with 'not', do not match) the target's regex. */
    private static Set<String> filter(Set<String> urls, Target target) {
        if (target.regex == null) {
            return urls;
        }
        Pattern pattern = Pattern.compile(target.regex);
        Set<String> kept = new LinkedHashSet<>();
        for (String url : urls) {
            if (pattern.matcher(url).find() != target.notMatching) {
                kept.add(url);
            }
        }
        return kept;
    }

    private static void addUrl(Set<String> urls, Element el, String attr) {
        String url = absUrl(el, attr);
        if (url != null) {
            urls.add(url);
        }
    }

    /** The attribute as an absolute http(s)/ftp URL, or null. */
    private static String absUrl(Element el, String attr) {
        String url = el.absUrl(attr);
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://")) {
            return url;
        }
        return null;
    }

    /** Range text such as "1-5, 8, 11+". */
    private static boolean inRange(String number, String range) {
        int n;
        try {
            n = Integer.parseInt(number.trim());
        } catch (NumberFormatException e) {
            return false;
        }
        for (String part : range.split(",")) {
            String p = part.trim();
            if (p.endsWith("+")) {
                if (n >= Integer.parseInt(p.substring(0, p.length() - 1).trim())) {
                    return true;
                }
            } else if (p.contains("-")) {
                String[] ends = p.split("-");
                if (n >= Integer.parseInt(ends[0].trim()) && n <= Integer.parseInt(ends[1].trim())) {
                    return true;
                }
            } else if (!p.isEmpty() && n == Integer.parseInt(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * GET the page through the library's page loader (cookies, the program's request hook, and the
     * captcha handler when a challenge page shows) and parse it.
     */
    private static Document load(String pageUrl, String referrer, CrawlState state) throws IOException {
        return PageLoader.load(pageUrl, referrer, false, state).getDocument();
    }
}
