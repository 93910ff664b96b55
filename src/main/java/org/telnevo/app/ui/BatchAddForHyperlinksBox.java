/*
 * Lists the hyperlinks of one web page. It scans the page's elements, optionally rendering
 * JavaScript, keeps those of type "a" and turns each one's URL into a WebLink.
 */
package org.telnevo.app.ui;

import java.util.List;
import java.util.stream.Collectors;

import org.telnevo.app.ui.manualsearch.SearchTask;
import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.utils.PageScanner;

/**
 * Manual search for the hyperlinks (anchor links) of a web page.
 */
public class BatchAddForHyperlinksBox extends BatchAddManualSearchBox {

    public BatchAddForHyperlinksBox() {
        infoLabel.setText("Enter the web page address to list all its hyperlinks, then choose the save folder for the links you keep.");
        // The base form gets a JavaScript option, read when each search task is created.
        spacerBox.getChildren().add(javaScriptCheckBox);
    }

    @Override
    protected SearchTask createSearchTask(String address) {
        // Read when the task is created, so toggling the box during a running search has no effect
        // on it.
        final boolean javascript = javaScriptCheckBox.isSelected();
        // A new abort handle for each task, so cancelling one search does not affect the next.
        final CrawlState abortHandle = new CrawlState();
        return new SearchTask() {
            @Override
            public CrawlState getAbortHandle() {
                return abortHandle;
            }

            @Override
            protected List<WebLink> call() throws Exception {
                // The type test ignores case. Duplicate URLs are kept, unlike in the video search.
                return PageScanner.scanElements(address, javascript, true, false)
                        .stream()
                        .filter(element -> "a".equalsIgnoreCase(element.getType()))
                        .map(element -> new WebLink(element.getUrl()))
                        .collect(Collectors.toList());
            }
        };
    }
}
