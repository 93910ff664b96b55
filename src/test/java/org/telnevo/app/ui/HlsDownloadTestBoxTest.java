/*
 * This test drives the debug HLS test box end to end against the shared LocalServer. The server
 * holds a master playlist whose two variants lead to three real segments and to one missing
 * segment. Each run fills the box's two fields, presses Start, reads the Report window's labels
 * and closes it. The high variant's segments are also written into a buffer in playlist order, so
 * the joined file can be compared byte for byte.
 */
package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.*;
import static org.telnevo.app.ui.MainWindowSupport.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.telnevo.app.LocalServer;
import org.telnevo.app.TelneVoApp;

/** The debug menu's HLS download test box. */
class HlsDownloadTestBoxTest {

    /**
     * Start fetches the playlist (the highest-bandwidth variant of a master playlist), downloads its
     * segments and joins them into one file in the folder; a missing segment is reported as a failure.
     */
    @Test
    void downloadsAndJoinsSegmentsOfLocalPlaylist() throws Exception {
        LocalServer server = server();
        {
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            // Segment names are relative and resolve against /hls/hi/.
            StringBuilder hi = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n");
            for (int i = 0; i < 3; i++) {
                byte[] seg = bytes(1000 + i);
                server.put("/hls/hi/s" + i + ".ts", "video/mp2t", seg);
                joined.write(seg);
                hi.append("#EXTINF:2.0,\ns").append(i).append(".ts\n");
            }
            server.put("/hls/hi/index.m3u8", "application/vnd.apple.mpegurl", (hi + "#EXT-X-ENDLIST\n").getBytes());
            // missing.ts is never put, so this variant's download fails.
            server.put("/hls/lo/index.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXTINF:2.0,\nmissing.ts\n#EXT-X-ENDLIST\n".getBytes());
            // The hi variant has the higher bandwidth (900000 against 200000), so it is picked and
            // the run succeeds even though lo would fail.
            server.put("/hls/video.m3u8", "application/vnd.apple.mpegurl", ("#EXTM3U\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=200000\nlo/index.m3u8\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=900000\nhi/index.m3u8\n").getBytes());
            File folder = new File("hls").getAbsoluteFile();
            folder.mkdirs();
            mainUi();
            HLSDownloadTestBox box = fx(() -> new HLSDownloadTestBox((Stage) TelneVoApp.getPrimaryWindow()));
            later(() -> box.showWithTitle("HLS download test"));

            assertTrue(run(server.url("/hls/video.m3u8"), folder).contains("Download status: true"));
            // The joined file takes the playlist's name with .ts, so video.m3u8 gives video.ts.
            assertArrayEquals(joined.toByteArray(), Files.readAllBytes(new File(folder, "video.ts").toPath()));

            assertTrue(run(server.url("/hls/lo/index.m3u8"), folder).contains("Download status: false. Reason:"));
            press("HLS download test", "Close");
        }
    }

    /** Enters link and folder, presses Start and returns the report, closing it. */
    private static String run(String link, File folder) throws Exception {
        Stage stage = window("HLS download test");
        fx(() -> {
            // The text fields are taken by position: the first gets the link and the second the
            // folder.
            var fields = stage.getScene().getRoot().lookupAll(".text-field").stream().map(TextField.class::cast).toList();
            fields.get(0).setText(link);
            fields.get(1).setText(folder.getPath());
        });
        press("HLS download test", "Start");
        Stage report = window("Report");
        // The label texts are joined with no separator, so the checks look only for substrings.
        String text = fx(() -> report.getScene().getRoot().lookupAll(".label").stream()
                .map(n -> ((Label) n).getText()).reduce("", String::concat));
        press("Report", "Ok");
        return text;
    }
}
