/*
 * Decides for each URL whether a crawled link is an image, video, audio file or document of a kind
 * switched on by the setters. All four flags start false, so until one is set every URL is
 * rejected. acceptsUrl can first look up the server's content type through WebLink and match it by
 * MIME prefixes and substrings. Without a type it falls back to the extension sets.
 */
package org.telnevo.app.objects;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.telnevo.lib.linkfetcher.LinkFilter;
import org.telnevo.lib.linkfetcher.LinkInfo;
import org.telnevo.lib.linkfetcher.WebLink;

/**
 * Crawl result filter that keeps images, videos, audio and/or documents, as chosen. With content
 * type checking on, each link is judged by the content type the server reports; otherwise, or
 * when none is reported, by the file extension of the URL.
 */
public class FileTypeFilter implements LinkFilter {

    /**
     * Extensions are lower case and have no dot, the same form extension() returns.
     */
    private static final Set<String> IMAGES = new HashSet<>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "bmp", "webp", "tif", "tiff", "svg", "ico", "heic", "avif"));
    private static final Set<String> VIDEOS = new HashSet<>(Arrays.asList(
            "mp4", "m4v", "mkv", "webm", "avi", "mov", "wmv", "flv", "mpg", "mpeg", "3gp", "ts", "m3u8"));
    private static final Set<String> AUDIO = new HashSet<>(Arrays.asList(
            "mp3", "m4a", "aac", "wav", "flac", "ogg", "oga", "opus", "wma", "aiff"));
    private static final Set<String> DOCUMENTS = new HashSet<>(Arrays.asList(
            "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp", "rtf", "txt",
            "csv", "epub", "mobi", "djvu"));

    private boolean images;
    private boolean videos;
    private boolean audio;
    private boolean documents;
    private boolean checkContentType;

    public void setImages(boolean images) {
        this.images = images;
    }

    public void setVideos(boolean videos) {
        this.videos = videos;
    }

    public void setAudio(boolean audio) {
        this.audio = audio;
    }

    public void setDocuments(boolean documents) {
        this.documents = documents;
    }

    public void setCheckContentType(boolean checkContentType) {
        this.checkContentType = checkContentType;
    }

    @Override
    public boolean acceptsUrl(String url) {
        if (checkContentType) {
            // Each call builds a new WebLink, so with this flag on every URL checked gets its own
            // lookup.
            LinkInfo info = new WebLink(url).getLinkInfo();
            String type = info == null ? null : info.getContentType();
            // A reported type decides on its own, and the extension is not checked even when the
            // type is rejected, so a .jpg served as text/html is refused.
            if (type != null) {
                return acceptsContentType(type.toLowerCase(Locale.ROOT));
            }
        }
        String ext = extension(url);
        return (images && IMAGES.contains(ext)) || (videos && VIDEOS.contains(ext))
                || (audio && AUDIO.contains(ext)) || (documents && DOCUMENTS.contains(ext));
    }

    private boolean acceptsContentType(String type) {
        // The "mpegurl" substring takes playlist types such as application/vnd.apple.mpegurl that
        // do not start with video/. The "document" substring takes the office open XML types.
        return (images && type.startsWith("image/"))
                || (videos && (type.startsWith("video/") || type.contains("mpegurl")))
                || (audio && type.startsWith("audio/"))
                || (documents && (type.startsWith("application/pdf") || type.contains("document")
                        || type.contains("msword") || type.contains("ms-excel") || type.contains("ms-powerpoint")
                        || type.startsWith("text/plain") || type.startsWith("text/csv")));
    }

    /**
     * Lower-case extension of the URL's last path segment, without query or fragment; "" if none.
     */
    private static String extension(String url) {
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
