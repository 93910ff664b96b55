package org.telnevo.app.utils;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The program's cookie store, a java.net.CookieHandler that the library's requests ask for their
 * Cookie header. It holds the cookies imported from a browser (Netscape cookies.txt lines) apart
 * from the cookies received in replies: clearCookies drops only the received ones,
 * clearImportedCookies only the imported ones. All instances share the same cookies, so the one
 * registered with the library and getInstance() are the same store.
 */
public class CookieManager2 extends CookieManager {

    private static final CookieStore IMPORTED = new CookieManager().getCookieStore();
    private static final CookieStore RECEIVED = new CookieManager().getCookieStore();
    private static final Set<String> BLOCKED_DOMAINS = ConcurrentHashMap.newKeySet();
    private static final Map<HttpCookie, Long> EXPIRIES = new ConcurrentHashMap<>();

    private static CookieManager2 instance;

    public CookieManager2() {
        super(new JoinedStore(), (uri, cookie) -> !isBlocked(uri.getHost())
                && CookiePolicy.ACCEPT_ORIGINAL_SERVER.shouldAccept(uri, cookie));
    }

    public static synchronized CookieManager2 getInstance() {
        if (instance == null) {
            instance = new CookieManager2();
        }
        return instance;
    }

    /**
     * Domains whose cookies are refused.
     */
    public Set<String> getBlockedDomains() {
        return BLOCKED_DOMAINS;
    }

    private static boolean isBlocked(String host) {
        if (host == null) {
            return false;
        }
        host = host.toLowerCase();
        for (String domain : BLOCKED_DOMAINS) {
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the cookies received in replies; imported cookies stay.
     */
    public void clearCookies() {
        RECEIVED.removeAll();
    }

    public void clearImportedCookies() {
        IMPORTED.removeAll();
    }

    /**
     * Drops every cookie and blocked domain.
     */
    public void reset() {
        RECEIVED.removeAll();
        IMPORTED.removeAll();
        BLOCKED_DOMAINS.clear();
    }

    /**
     * True for text whose lines are all Netscape cookie lines, comments or blank, with at least
     * one cookie line.
     */
    public boolean isSupportedFormat(String text) {
        if (text == null) {
            return false;
        }
        boolean found = false;
        for (String line : text.split("\\r?\\n")) {
            if (isIgnoredLine(line)) {
                continue;
            }
            if (parseLine(line) == null) {
                return false;
            }
            found = true;
        }
        return found;
    }

    /**
     * True when there is saved cookie data to load.
     */
    public boolean canLoad(String data) {
        return data != null && !data.isEmpty();
    }

    /**
     * Starts the imported cookies afresh before the saved cookies text is imported again.
     */
    public void load(String data) {
        clearImportedCookies();
    }

    /**
     * Adds the cookies of the Netscape cookies.txt text to the imported ones (a cookie with the
     * same name, domain and path is replaced). Null imports nothing.
     *
     * @return all imported cookies as Netscape text (what to save to import them again), or null
     *         when there are none
     * @throws IllegalArgumentException if a line is not a Netscape cookie line
     */
    public String importCookies(String text) {
        if (text != null) {
            List<HttpCookie> cookies = new ArrayList<>();
            for (String line : text.split("\\r?\\n")) {
                if (isIgnoredLine(line)) {
                    continue;
                }
                HttpCookie cookie = parseLine(line);
                if (cookie == null) {
                    throw new IllegalArgumentException("Not a Netscape cookie line: " + line);
                }
                cookies.add(cookie);
            }
            for (HttpCookie cookie : cookies) {
                if (cookie.getMaxAge() >= 0) {
                    EXPIRIES.put(cookie, System.currentTimeMillis() / 1000 + cookie.getMaxAge());
                }
                IMPORTED.add(originOf(cookie), cookie);
            }
        }
        return toNetscapeText(IMPORTED.getCookies());
    }

    private static boolean isIgnoredLine(String line) {
        String trimmed = line.trim();
        return trimmed.isEmpty() || (trimmed.startsWith("#") && !trimmed.startsWith("#HttpOnly_"));
    }

    /**
     * domain, include-subdomains flag, path, secure flag, expiry (epoch seconds, 0 = session),
     * name, value - separated by tabs (or spaces); "#HttpOnly_" before the domain marks an HttpOnly
     * cookie. Null when the line does not have that form.
     */
    private static HttpCookie parseLine(String line) {
        String trimmed = line.trim();
        boolean httpOnly = trimmed.startsWith("#HttpOnly_");
        if (httpOnly) {
            trimmed = trimmed.substring("#HttpOnly_".length());
        }
        String[] fields = trimmed.split("\t", -1);
        if (fields.length < 6) {
            fields = trimmed.split("\\s+", 7);
        }
        if (fields.length < 6 || fields[0].isEmpty() || fields[5].isEmpty()) {
            return null;
        }
        boolean subdomains = "TRUE".equalsIgnoreCase(fields[1]);
        if (!subdomains && !"FALSE".equalsIgnoreCase(fields[1])) {
            return null;
        }
        long expiry;
        try {
            expiry = Long.parseLong(fields[4].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        HttpCookie cookie = new HttpCookie(fields[5], fields.length > 6 ? fields[6] : "");
        String domain = fields[0].toLowerCase();
        // A dot in front makes the cookie go to subdomains too.
        if (subdomains && !domain.startsWith(".")) {
            domain = "." + domain;
        }
        cookie.setDomain(domain);
        cookie.setPath(fields[2].isEmpty() ? "/" : fields[2]);
        cookie.setSecure("TRUE".equalsIgnoreCase(fields[3]));
        cookie.setHttpOnly(httpOnly);
        cookie.setVersion(0);
        if (expiry > 0) {
            cookie.setMaxAge(Math.max(0, expiry - System.currentTimeMillis() / 1000));
        }
        return cookie;
    }

    /**
     * The site the cookie belongs to; the store also finds cookies by it, which covers hosts such
     * as localhost that domain matching refuses.
     */
    private static URI originOf(HttpCookie cookie) {
        String domain = cookie.getDomain();
        String host = domain.startsWith(".") ? domain.substring(1) : domain;
        return URI.create((cookie.getSecure() ? "https://" : "http://") + host + "/");
    }

    private static String toNetscapeText(List<HttpCookie> cookies) {
        if (cookies.isEmpty()) {
            return null;
        }
        long now = System.currentTimeMillis() / 1000;
        StringBuilder text = new StringBuilder();
        for (HttpCookie cookie : cookies) {
            String domain = cookie.getDomain();
            long expiry = cookie.getMaxAge() < 0 ? 0
                    : EXPIRIES.getOrDefault(cookie, now + cookie.getMaxAge());
            text.append(cookie.isHttpOnly() ? "#HttpOnly_" : "").append(domain).append('\t')
                    .append(domain.startsWith(".") ? "TRUE" : "FALSE").append('\t')
                    .append(cookie.getPath()).append('\t')
                    .append(cookie.getSecure() ? "TRUE" : "FALSE").append('\t')
                    .append(expiry).append('\t')
                    .append(cookie.getName()).append('\t')
                    .append(cookie.getValue()).append('\n');
        }
        return text.toString();
    }

    /**
     * Imported and received cookies seen as one store; new cookies go to the received ones, and a
     * received cookie hides an imported one of the same name.
     */
    private static class JoinedStore implements CookieStore {

        @Override
        public void add(URI uri, HttpCookie cookie) {
            RECEIVED.add(uri, cookie);
        }

        @Override
        public List<HttpCookie> get(URI uri) {
            List<HttpCookie> cookies = new ArrayList<>(RECEIVED.get(uri));
            for (HttpCookie imported : IMPORTED.get(uri)) {
                if (cookies.stream().noneMatch(c -> c.getName().equals(imported.getName()))) {
                    cookies.add(imported);
                }
            }
            return cookies;
        }

        @Override
        public List<HttpCookie> getCookies() {
            List<HttpCookie> cookies = new ArrayList<>(RECEIVED.getCookies());
            cookies.addAll(IMPORTED.getCookies());
            return Collections.unmodifiableList(cookies);
        }

        @Override
        public List<URI> getURIs() {
            Set<URI> uris = new LinkedHashSet<>(RECEIVED.getURIs());
            uris.addAll(IMPORTED.getURIs());
            return new ArrayList<>(uris);
        }

        @Override
        public boolean remove(URI uri, HttpCookie cookie) {
            return RECEIVED.remove(uri, cookie) | IMPORTED.remove(uri, cookie);
        }

        @Override
        public boolean removeAll() {
            return RECEIVED.removeAll() | IMPORTED.removeAll();
        }
    }
}
