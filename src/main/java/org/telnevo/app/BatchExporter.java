/*
 * Turns the download tasks of a batch into an export file. Each export method takes the links
 * through linksOf, in the order the downloader lists its tasks. It builds the whole content in
 * memory and passes it to write, which stores it as UTF-8 and replaces any earlier content of the
 * file.
 */
package org.telnevo.app;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.jsoup.nodes.Entities;

import org.telnevo.app.objects.JsonExport;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.lib.ResumableBatchDownloader;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.utils.TextUtils;

/**
 * Writes the links of a batch to a file: one per line, as an HTML page of links, or as the JSON
 * of a JsonExport (title and links).
 */
public class BatchExporter {

    /**
     * Writes one address per line with the platform's line separator, so the file ends with a
     * separator. A batch with no tasks gives an empty file.
     */
    public void exportText(WFDownloadBatch batch, String file) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (WebLink link : linksOf(batch)) {
            sb.append(link.getAddress()).append(System.lineSeparator());
        }
        write(file, sb.toString());
    }

    public void exportHtml(WFDownloadBatch batch, String file) throws IOException {
        // String.valueOf turns a missing batch name into the text "null". Escaping keeps
        // characters such as < or & in the name from breaking the markup.
        String title = Entities.escape(String.valueOf(batch.getBatchName()));
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>")
                .append(title).append("</title>\n</head>\n<body>\n<h1>").append(title).append("</h1>\n<ol>\n");
        for (WebLink link : linksOf(batch)) {
            // The same escaped text serves as href and label: "a?x=1&y=2" becomes "a?x=1&amp;y=2",
            // which the browser reads back as the original address.
            String address = Entities.escape(link.getAddress());
            sb.append("<li><a href=\"").append(address).append("\">").append(address).append("</a></li>\n");
        }
        sb.append("</ol>\n</body>\n</html>\n");
        write(file, sb.toString());
    }

    /**
     * Links marked "_excludeFromJsonExport" are left out.
     */
    public void exportJson(WFDownloadBatch batch, String file) throws IOException {
        JsonExport export = new JsonExport();
        export.setTitle(batch.getBatchName());
        export.copyLinksWithExcludeCheck(linksOf(batch));
        write(file, TextUtils.toJson(export));
    }

    private static List<WebLink> linksOf(WFDownloadBatch batch) {
        List<WebLink> links = new ArrayList<>();
        for (ResumableBatchDownloader.DownloadItem item : batch.getDownloader().getDownloadTasks()) {
            links.add(item.getDownloadLink());
        }
        return links;
    }

    private static void write(String file, String content) throws IOException {
        FileUtils.writeStringToFile(new File(file), content, StandardCharsets.UTF_8);
    }
}
