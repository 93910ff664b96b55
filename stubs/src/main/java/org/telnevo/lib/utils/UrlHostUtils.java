// Stand-in for the outside library org.telnevo.lib (not served by any registry): URL parts (host, domain,
// base URL, file name, query parameters) and plain HTTP requests over java.net.
package org.telnevo.lib.utils;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.telnevo.lib.http.UserAgentProvider;
import org.telnevo.lib.linkfetcher.WebLink;

public class UrlHostUtils {

    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private UrlHostUtils() {
    }

    /** True for an absolute http, https or ftp URL with a host and no whitespace. */
    public static boolean isValidUrl(String text) {
        if (text == null || text.isEmpty() || text.chars().anyMatch(Character::isWhitespace)) {
            return false;
        }
        try {
            URL url = new URL(text);
            String protocol = url.getProtocol().toLowerCase(Locale.ROOT);
            return (protocol.equals("http") || protocol.equals("https") || protocol.equals("ftp"))
                    && url.getHost() != null && !url.getHost().isEmpty();
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * The host name, lower-cased, as written (so "www." stays). A text without a scheme is read
     * as if it started with "http://".
     */
    public static String extractHost(String url) {
        if (url == null) {
            return null;
        }
        String text = url.trim();
        if (!text.contains("://")) {
            text = "http://" + text;
        }
        try {
            String host = new URL(text).getHost();
            if (host != null && !host.isEmpty()) {
                return host.toLowerCase(Locale.ROOT);
            }
        } catch (MalformedURLException e) {
            // fall through to the plain split below
        }
        String rest = text.substring(text.indexOf("://") + 3);
        int end = rest.indexOf('/');
        return (end < 0 ? rest : rest.substring(0, end)).toLowerCase(Locale.ROOT);
    }

    /** The host without a leading "www.", e.g. "x.com" for "https://www.x.com/home". */
    public static String getDomain(String url) {
        String host = extractHost(url);
        return host != null && host.startsWith("www.") ? host.substring(4) : host;
    }

    /** scheme://host[:port]/ of the URL, or null when it is not a URL. */
    public static String getBaseUrl(String url) {
        try {
            URL u = new URL(url.trim());
            return u.getProtocol() + "://" + u.getAuthority() + "/";
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /** The last non-empty path segment, URL-decoded; the host when the path is empty. */
    public static String getFileNameFromUrl(String url) {
        String path;
        try {
            path = new URL(url.trim()).getPath();
        } catch (MalformedURLException e) {
            path = url;
        }
        String[] segments = path.split("/");
        for (int i = segments.length - 1; i >= 0; i--) {
            if (!segments[i].isEmpty()) {
                return decode(segments[i], false);
            }
        }
        return extractHost(url);
    }

    /**
     * A comparable form: trimmed, scheme and host lower-cased, default port and fragment dropped,
     * an empty path written as "/". A text without a scheme (e.g. a bare host) is only trimmed
     * and has its host part lower-cased.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String text = url.trim();
        int schemeEnd = text.indexOf("://");
        if (schemeEnd < 0) {
            int slash = text.indexOf('/');
            return slash < 0 ? text.toLowerCase(Locale.ROOT)
                    : text.substring(0, slash).toLowerCase(Locale.ROOT) + text.substring(slash);
        }
        try {
            URL u = new URL(text);
            String protocol = u.getProtocol().toLowerCase(Locale.ROOT);
            int port = u.getPort() == u.getDefaultPort() ? -1 : u.getPort();
            String path = u.getPath().isEmpty() ? "/" : u.getPath();
            String query = u.getQuery() == null ? "" : "?" + u.getQuery();
            return protocol + "://" + u.getHost().toLowerCase(Locale.ROOT) + (port < 0 ? "" : ":" + port) + path + query;
        } catch (MalformedURLException e) {
            return text;
        }
    }

    /** The decoded query parameters of the URL, in order; a repeated name keeps its last value. */
    public static Map<String, String> parseQueryParameters(String url) {
        Map<String, String> params = new LinkedHashMap<>();
        int start = url.indexOf('?');
        if (start < 0) {
            return params;
        }
        int end = url.indexOf('#', start);
        String query = end < 0 ? url.substring(start + 1) : url.substring(start + 1, end);
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(name, true), decode(value, true));
        }
        return params;
    }

    /**
     * An unconnected HttpURLConnection for the link: its request method (GET when unset), its
     * headers, its referring page as Referer and the library's User-Agent unless the headers set
     * them. Redirects are followed.
     */
    public static HttpURLConnection openConnection(WebLink link) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(link.getAddress()).openConnection();
        String method = link.getRequestMethod();
        connection.setRequestMethod(method == null || method.isEmpty() ? HttpRequestMethod.GET : method);
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout((int) TIMEOUT.toMillis());
        connection.setReadTimeout((int) TIMEOUT.toMillis());
        Map<String, String> headers = link.getHeaderPropertiesMap();
        if (headers != null) {
            headers.forEach(connection::setRequestProperty);
        }
        if (connection.getRequestProperty("User-Agent") == null) {
            connection.setRequestProperty("User-Agent", UserAgentProvider.getUserAgent());
        }
        if (connection.getRequestProperty("Referer") == null && link.getReferringPage() != null) {
            connection.setRequestProperty("Referer", link.getReferringPage());
        }
        return connection;
    }

    /**
     * Sends a GET and reads the reply (as text when responseType is "text", else as bytes) so the
     * server sees the request, e.g. to pass credentials registered with the default
     * Authenticator. A status of 400 or more is an IOException.
     */
    public static void sendRequest(String url, String responseType, Map<String, String> headers)
            throws IOException, InterruptedException {
        HttpResponse.BodyHandler<?> handler = "text".equalsIgnoreCase(responseType)
                ? HttpResponse.BodyHandlers.ofString() : HttpResponse.BodyHandlers.ofByteArray();
        send(url, headers, handler);
    }

    /** The body of a GET of the URL as text. A status of 400 or more is an IOException. */
    public static String fetchContent(String url, Map<String, String> headers)
            throws IOException, InterruptedException {
        return send(url, headers, HttpResponse.BodyHandlers.ofString()).body();
    }

    private static <T> HttpResponse<T> send(String url, Map<String, String> headers, HttpResponse.BodyHandler<T> handler)
            throws IOException, InterruptedException {
        HttpClient.Builder clientBuilder = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(TIMEOUT);
        if (ProxySelector.getDefault() != null) {
            clientBuilder.proxy(ProxySelector.getDefault());
        }
        Authenticator authenticator = Authenticator.getDefault();
        if (authenticator != null) {
            clientBuilder.authenticator(authenticator);
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).GET();
        if (headers != null) {
            headers.forEach(request::header);
        }
        if (headers == null || headers.keySet().stream().noneMatch("User-Agent"::equalsIgnoreCase)) {
            request.header("User-Agent", UserAgentProvider.getUserAgent());
        }
        HttpResponse<T> response = clientBuilder.build().send(request.build(), handler);
        if (response.statusCode() >= 400) {
            throw new IOException("HTTP error fetching URL. Status=" + response.statusCode() + ", URL=" + url);
        }
        return response;
    }

    /** Decodes %XX escapes; with inQuery a '+' also stands for a space, as in form data. */
    private static String decode(String text, boolean inQuery) {
        try {
            return URLDecoder.decode(inQuery ? text : text.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
