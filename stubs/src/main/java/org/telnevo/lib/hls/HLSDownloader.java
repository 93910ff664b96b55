// Stand-in for the outside library org.telnevo.lib (not served by any registry): downloads an HLS stream:
// fetches the .m3u8 playlist (the variant with the highest bandwidth of a master playlist), downloads
// its segments into a folder and, when asked, joins them in order into one file. Encrypted streams
// are not supported.
package org.telnevo.lib.hls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telnevo.lib.hooks.HttpHook;
import org.telnevo.lib.hooks.HttpHookRegistry;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.utils.UrlHostUtils;

public class HLSDownloader {

    private static final Logger LOGGER = Logger.getLogger(HLSDownloader.class.getName());
    private static final Pattern BANDWIDTH = Pattern.compile("BANDWIDTH=(\\d+)");
    private static final Pattern URI = Pattern.compile("URI=\"([^\"]+)\"");
    private static final int SEGMENT_RETRIES = 3;

    private final WebLink link;
    private final String saveFolder;
    private boolean combineAllSegments;
    private DownloadListener listener;
    private volatile boolean canceled;
    private volatile HttpURLConnection connection;

    public interface DownloadListener {
        void onStarted();

        /** Bytes per second over the last segment, and the segments downloaded so far. */
        void onSpeedChanged(int currentSpeed, int downloaded);

        void onStopped();

        /** Segments downloaded, percentage of all segments, average bytes per second. */
        void onDownloadProgress(int downloaded, int percentage, int averageSpeed);

        void onCombineStarted();

        /** Segments joined, percentage of all segments, average bytes per second. */
        void onCombineProgress(int downloaded, int percentage, int averageSpeed);

        void onCombineFinished();

        void onFinished(Result result);
    }

    public HLSDownloader(WebLink link, String saveFolder) {
        this.link = link;
        this.saveFolder = saveFolder;
    }

    public void setCombineAllSegments(boolean combineAllSegments) {
        this.combineAllSegments = combineAllSegments;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void cancel() {
        canceled = true;
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    /** Runs the whole download on the calling thread; the outcome goes to onFinished. */
    public void download() {
        DownloadListener l = listener;
        if (l != null) {
            l.onStarted();
        }
        Result result;
        try {
            result = run(l);
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "HLS download failed: " + link.getAddress(), e);
            result = new Result(false, canceled ? "Canceled" : e.toString(), null);
        }
        if (canceled && l != null) {
            l.onStopped();
        }
        if (l != null) {
            l.onFinished(result);
        }
    }

    private Result run(DownloadListener l) throws IOException {
        String playlistUrl = link.getAddress();
        List<String> lines = lines(new String(fetch(playlistUrl), StandardCharsets.UTF_8));
        if (lines.isEmpty() || !lines.get(0).startsWith("#EXTM3U")) {
            return new Result(false, "Not an m3u8 playlist", null);
        }

        // A master playlist lists variants: take the one with the highest bandwidth.
        String variant = null;
        long best = -1;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith("#EXT-X-STREAM-INF")) {
                Matcher m = BANDWIDTH.matcher(lines.get(i));
                long bw = m.find() ? Long.parseLong(m.group(1)) : 0;
                for (int j = i + 1; j < lines.size(); j++) {
                    if (!lines.get(j).startsWith("#")) {
                        if (bw > best) {
                            best = bw;
                            variant = new URL(new URL(playlistUrl), lines.get(j)).toString();
                        }
                        break;
                    }
                }
            }
        }
        if (variant != null) {
            playlistUrl = variant;
            lines = lines(new String(fetch(playlistUrl), StandardCharsets.UTF_8));
        }

        List<String> segments = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith("#EXT-X-KEY") && !line.contains("METHOD=NONE")) {
                return new Result(false, "Encrypted streams are not supported", null);
            }
            if (line.startsWith("#EXT-X-MAP")) {
                Matcher m = URI.matcher(line);
                if (m.find()) {
                    segments.add(new URL(new URL(playlistUrl), m.group(1)).toString());
                }
            } else if (!line.startsWith("#")) {
                segments.add(new URL(new URL(playlistUrl), line).toString());
            }
        }
        if (segments.isEmpty()) {
            return new Result(false, "The playlist has no segments", null);
        }

        String name = UrlHostUtils.getFileNameFromUrl(link.getAddress());
        int dot = name == null ? -1 : name.lastIndexOf('.');
        name = name == null || name.isEmpty() ? "stream" : (dot > 0 ? name.substring(0, dot) : name);
        name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        File folder = new File(saveFolder == null ? "" : saveFolder).getAbsoluteFile();
        File segFolder = new File(folder, name + "_segments");
        Files.createDirectories(segFolder.toPath());

        List<File> files = new ArrayList<>();
        long started = System.nanoTime();
        long total = 0;
        for (int i = 0; i < segments.size(); i++) {
            if (canceled) {
                return new Result(false, "Canceled", null);
            }
            long t0 = System.nanoTime();
            byte[] data = null;
            for (int attempt = 0; data == null; attempt++) {
                try {
                    data = fetch(segments.get(i));
                } catch (IOException e) {
                    if (canceled || attempt >= SEGMENT_RETRIES) {
                        throw e;
                    }
                }
            }
            File f = new File(segFolder, String.format("segment_%05d%s", i, extension(segments.get(i))));
            Files.write(f.toPath(), data);
            files.add(f);
            total += data.length;
            int done = i + 1;
            if (l != null) {
                l.onSpeedChanged(speed(data.length, t0), done);
                l.onDownloadProgress(done, done * 100 / segments.size(), speed(total, started));
            }
        }

        if (!combineAllSegments) {
            return new Result(true, null, segFolder.getPath());
        }
        if (l != null) {
            l.onCombineStarted();
        }
        File out = new File(folder, name + extension(segments.get(segments.size() - 1)));
        long joinStart = System.nanoTime();
        long joined = 0;
        try (OutputStream os = new FileOutputStream(out)) {
            for (int i = 0; i < files.size(); i++) {
                if (canceled) {
                    return new Result(false, "Canceled", null);
                }
                joined += Files.copy(files.get(i).toPath(), os);
                if (l != null) {
                    l.onCombineProgress(i + 1, (i + 1) * 100 / files.size(), speed(joined, joinStart));
                }
            }
        }
        for (File f : files) {
            f.delete();
        }
        segFolder.delete();
        if (l != null) {
            l.onCombineFinished();
        }
        return new Result(true, null, out.getPath());
    }

    private byte[] fetch(String url) throws IOException {
        WebLink request = link.copy();
        request.setAddress(url);
        request.setRequestMethod("GET");
        HttpURLConnection con = UrlHostUtils.openConnection(request);
        HttpHook hook = HttpHookRegistry.getHook();
        if (hook != null) {
            hook.onRequest(con);
        }
        connection = con;
        try {
            int code = con.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP error fetching URL. Status=" + code + " (" + url + ")");
            }
            try (InputStream in = con.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            con.disconnect();
            connection = null;
        }
    }

    private static List<String> lines(String text) {
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\\r?\\n")) {
            if (!line.trim().isEmpty()) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    private static String extension(String url) {
        String name = UrlHostUtils.getFileNameFromUrl(url);
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot > 0 && name.length() - dot <= 5 ? name.substring(dot) : ".ts";
    }

    private static int speed(long bytes, long sinceNanos) {
        long nanos = Math.max(1, System.nanoTime() - sinceNanos);
        return (int) Math.min(Integer.MAX_VALUE, bytes * 1_000_000_000L / nanos);
    }
}
