// Stand-in for the outside library org.telnevo.lib (not served by any registry): loads a web page for the
// fetchers over HTTP(S) with java.net (so the program's proxy selector, authenticator and cookie
// handler apply, plus the program's request hook or else the cookie manager registered with
// CustomHandlerRegistry), or rendered by the browser handler when JavaScript is needed, and parses it
// with jsoup. A challenge or captcha page met instead of the page goes to the registered captcha
// handler, and the page is loaded again once it is passed (at most MAX_CHALLENGE_PASSES times).
// ConnectionSettings: documents are asked for gzip-compressed, and a dropped connection is tried
// again with longer timeouts.
package org.telnevo.lib.linkfetcher.fetch;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.telnevo.lib.hooks.HttpHook;
import org.telnevo.lib.hooks.HttpHookRegistry;
import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.customhandlers.CaptchaHandler;
import org.telnevo.lib.linkfetcher.customhandlers.CustomHandlerRegistry;
import org.telnevo.lib.linkfetcher.customhandlers.captcha.CaptchaResult;
import org.telnevo.lib.linkfetcher.web.ChallengeDetector;
import org.telnevo.lib.linkfetcher.web.captcha.model.CaptchaType;
import org.telnevo.lib.linkfetcher.web.captcha.model.MatchMode;
import org.telnevo.lib.utils.ConnectionSettings;
import org.telnevo.lib.utils.UrlHostUtils;

public final class PageLoader {

    private static final int MAX_REDIRECTS = 10;
    private static final int MAX_CHALLENGE_PASSES = 3;

    private PageLoader() {
    }

    /** A loaded page: its final address, content type and body. */
    public static final class Page {

        private final String url;
        private final String contentType;
        private final byte[] body;
        private int status = 200;
        private Document document;

        Page(String url, String contentType, byte[] body) {
            this.url = url;
            this.contentType = contentType;
            this.body = body;
        }

        public String getUrl() {
            return url;
        }

        public String getContentType() {
            return contentType;
        }

        /** True for HTML/XHTML, and for a page of unknown type. */
        public boolean isHtml() {
            return contentType == null || contentType.toLowerCase().contains("html");
        }

        public String getText() {
            return new String(body, charset());
        }

        public synchronized Document getDocument() {
            if (document == null) {
                try {
                    String cs = charsetName();
                    document = Jsoup.parse(new ByteArrayInputStream(body), cs, url);
                } catch (IOException e) {
                    document = Jsoup.parse(getText(), url);
                }
            }
            return document;
        }

        private String charsetName() {
            if (contentType != null) {
                for (String part : contentType.split(";")) {
                    String p = part.trim();
                    if (p.toLowerCase().startsWith("charset=")) {
                        return p.substring(8).replace("\"", "").trim();
                    }
                }
            }
            return null;
        }

        private Charset charset() {
            try {
                String cs = charsetName();
                return cs == null ? StandardCharsets.UTF_8 : Charset.forName(cs);
            } catch (RuntimeException e) {
                return StandardCharsets.UTF_8;
            }
        }
    }

    /** GET of the page (rendered in the browser when javascript is set). */
    public static Page load(String url, String referer, boolean javascript) throws IOException {
        return load(url, referer, javascript, null);
    }

    /**
     * GET of the page for the crawl state. While a challenge or captcha page shows instead, the
     * registered captcha handler shows it until the page holds none (ChallengeDetector), and the
     * page is loaded again; a challenge not passed, or still shown after MAX_CHALLENGE_PASSES
     * passes, is an IOException.
     */
    public static Page load(String url, String referer, boolean javascript, CrawlState state) throws IOException {
        Page page = fetch(url, referer, javascript);
        CaptchaHandler handler = CustomHandlerRegistry.getInstance().getCaptchaHandler();
        for (int passes = 0; handler != null && page.isHtml() && ChallengeDetector.isChallenge(page.getText()); passes++) {
            WebLink link = new WebLink(url);
            link.setReferringPage(referer);
            CaptchaResult result = passes == MAX_CHALLENGE_PASSES ? null : handler.handleCaptcha(state, link,
                    CaptchaType.CAPTURE_CONTENT, ChallengeDetector.PASSED_PAGE_PATTERN, MatchMode.CONTENT, page.getUrl());
            if (result == null || !result.isSolved()) {
                throw new IOException("The challenge page shown for " + url + " was not passed");
            }
            page = fetch(url, referer, javascript);
        }
        if (page.status >= 400) {
            throw new HttpStatusException("HTTP error fetching URL", page.status, url);
        }
        return page;
    }

    private static Page fetch(String url, String referer, boolean javascript) throws IOException {
        if (javascript) {
            String html = CustomHandlerRegistry.getInstance().getBrowserHandler().loadPage(url);
            return new Page(url, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        }
        WebLink link = new WebLink(url);
        link.setReferringPage(referer);
        if (ConnectionSettings.enableGzipForDocs) {
            link.putHeader("Accept-Encoding", "gzip");
        }
        for (int attempt = 1; ; attempt++) {
            try {
                return read(link);
            } catch (IOException e) {
                // a connection that fails or breaks off is tried again when erratic connections are expected
                if (!ConnectionSettings.optimizeForErraticConnections || attempt >= ConnectionSettings.ERRATIC_ATTEMPTS) {
                    throw e;
                }
            }
        }
    }

    private static Page read(WebLink link) throws IOException {
        HttpURLConnection connection = connect(link);
        try {
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            byte[] body = new byte[0];
            if (type == null || type.toLowerCase().contains("html") || type.toLowerCase().contains("xml")
                    || type.toLowerCase().startsWith("text/")) {
                // an error page is read too: challenge pages come with 403 or 503
                try (InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                    body = in == null ? body : IOUtils.toByteArray(
                            "gzip".equalsIgnoreCase(connection.getContentEncoding()) ? new GZIPInputStream(in) : in);
                }
            }
            Page page = new Page(connection.getURL().toExternalForm(), type, body);
            page.status = code;
            return page;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sends the link's request and returns the connection with its response read. Redirects are
     * followed here, also between http and https (HttpURLConnection stops at those).
     */
    public static HttpURLConnection connect(WebLink link) throws IOException {
        WebLink current = link;
        for (int i = 0; ; i++) {
            HttpURLConnection connection = UrlHostUtils.openConnection(current);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(ConnectionSettings.timeout(connection.getConnectTimeout()));
            connection.setReadTimeout(ConnectionSettings.timeout(connection.getReadTimeout()));
            HttpHook hook = HttpHookRegistry.getHook();
            if (hook != null) {
                // the program's hook sends its cookies (and user agent) as for downloads
                hook.onRequest(connection);
            } else {
                addCookies(connection);
            }
            byte[] post = postBody(current);
            if (post != null) {
                connection.setDoOutput(true);
                try (java.io.OutputStream out = connection.getOutputStream()) {
                    out.write(post);
                }
            }
            int code = connection.getResponseCode();
            storeCookies(connection);
            String location = connection.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null && i < MAX_REDIRECTS) {
                String next = new URL(connection.getURL(), location).toExternalForm();
                connection.disconnect();
                WebLink copy = current.copy();
                copy.setAddress(next);
                if (code != 307 && code != 308) {
                    copy.setRequestMethod("HEAD".equalsIgnoreCase(copy.getRequestMethod()) ? "HEAD" : "GET");
                    copy.setPostData(null);
                }
                current = copy;
                continue;
            }
            return connection;
        }
    }

    private static byte[] postBody(WebLink link) {
        if ("POST".equalsIgnoreCase(link.getRequestMethod()) && link.getPostData() != null
                && link.getPostData().getContent() != null) {
            return link.getPostData().getContent().getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    /** Adds the cookies of the registered cookie manager when it is not the default handler. */
    private static void addCookies(HttpURLConnection connection) {
        CookieHandler handler = registeredCookies();
        if (handler == null) {
            return;
        }
        try {
            Map<String, List<String>> cookies = handler.get(connection.getURL().toURI(),
                    connection.getRequestProperties());
            for (Map.Entry<String, List<String>> e : cookies.entrySet()) {
                if (!e.getValue().isEmpty()) {
                    connection.addRequestProperty(e.getKey(), String.join("; ", e.getValue()));
                }
            }
        } catch (Exception e) {
            // a broken cookie store does not stop the request
        }
    }

    private static void storeCookies(HttpURLConnection connection) {
        CookieHandler handler = registeredCookies();
        if (handler == null) {
            return;
        }
        try {
            URI uri = connection.getURL().toURI();
            handler.put(uri, connection.getHeaderFields());
        } catch (Exception e) {
            // a broken cookie store does not stop the request
        }
    }

    private static CookieHandler registeredCookies() {
        CookieHandler handler = CustomHandlerRegistry.getInstance().getCookieManager();
        return handler == null || handler == CookieHandler.getDefault() ? null : handler;
    }
}
