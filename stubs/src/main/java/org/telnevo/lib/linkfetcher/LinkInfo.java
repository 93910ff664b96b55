// Stand-in for the outside library org.telnevo.lib (not served by any registry): the result of a probe of a
// WebLink (HEAD, GET or POST, as the link's request method says): status, message, content type,
// length, file name and a classification of the content.
package org.telnevo.lib.linkfetcher;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telnevo.lib.linkfetcher.fetch.PageLoader;
import org.telnevo.lib.utils.UrlHostUtils;

public class LinkInfo {

    private static final Pattern DISPOSITION_NAME = Pattern.compile(
            "(?i)filename\\*?=\\s*(?:UTF-8'[^']*')?\"?([^\";]+)\"?");

    private final transient WebLink link;
    private int responseCode = -1;
    private String responseMessage;
    private String contentType;
    private long contentLength = -1;
    private String fileName;

    public LinkInfo(WebLink link) {
        this.link = link;
    }

    /** Sends the link's request again with its current method. */
    public void refresh() throws IOException {
        HttpURLConnection connection = PageLoader.connect(link);
        try {
            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();
            contentType = connection.getContentType();
            contentLength = connection.getContentLengthLong();
            fileName = readFileName(connection);
        } finally {
            connection.disconnect();
        }
    }

    /** As refresh; a failed request leaves status -1 and the error as message. */
    public void reload() {
        try {
            refresh();
        } catch (IOException e) {
            responseCode = -1;
            responseMessage = e.toString();
        }
    }

    private static String readFileName(HttpURLConnection connection) {
        String disposition = connection.getHeaderField("Content-Disposition");
        if (disposition != null) {
            Matcher m = DISPOSITION_NAME.matcher(disposition);
            if (m.find()) {
                try {
                    return java.net.URLDecoder.decode(m.group(1).trim(), "UTF-8");
                } catch (Exception e) {
                    return m.group(1).trim();
                }
            }
        }
        return UrlHostUtils.getFileNameFromUrl(connection.getURL().toExternalForm());
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public String getContentType() {
        return contentType;
    }

    /** -1 when the server sent no length. */
    public long getContentLength() {
        return contentLength;
    }

    public String getFileName() {
        return fileName;
    }

    /** image, video, audio, webpage, document, archive, file, or unknown without a content type. */
    public String getClassification() {
        if (contentType == null) {
            return "unknown";
        }
        String t = contentType.toLowerCase();
        if (t.startsWith("image/")) {
            return "image";
        }
        if (t.startsWith("video/") || t.contains("mpegurl")) {
            return "video";
        }
        if (t.startsWith("audio/")) {
            return "audio";
        }
        if (t.contains("html")) {
            return "webpage";
        }
        if (t.startsWith("text/") || t.contains("pdf") || t.contains("msword") || t.contains("officedocument")
                || t.contains("opendocument") || t.contains("rtf") || t.contains("epub")) {
            return "document";
        }
        if (t.contains("zip") || t.contains("rar") || t.contains("7z") || t.contains("tar") || t.contains("gzip")) {
            return "archive";
        }
        return "file";
    }
}
