/*
 * Finds video links on one web page. A search keeps the page URLs whose path ends in a known video
 * extension, without duplicates. Before a search, an address that DefaultLinkFetcher supports
 * prompts the user; a yes sets linkFetcherRequested and cancels the dialog. The caller then reads
 * that flag through isLinkFetcherRequested.
 */
package org.telnevo.app.ui;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.telnevo.app.ui.manualsearch.SearchTask;
import org.telnevo.app.utils.DefaultLinkFetcher;
import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.utils.PageScanner;

/**
 * Manual search for the video files of a web page: video and source tags and links to video files.
 * For a site the website link fetcher supports, it offers to switch to that fetcher instead.
 */
public class BatchAddForVideosBox extends BatchAddManualSearchBox {

    private static final Pattern VIDEO_URL = Pattern.compile(
            "(?i)^[^?#]+\\.(mp4|m4v|webm|mkv|mov|avi|wmv|flv|mpg|mpeg|3gp|ogv|ts|m3u8)([?#].*)?$");

    /**
     * Cleared on every show, so a yes from an earlier opening is not reported again.
     */
    private boolean linkFetcherRequested;

    public BatchAddForVideosBox() {
        infoLabel.setText("Enter the web page address to find its videos, then choose the save folder for the videos you keep.");
        spacerBox.getChildren().add(javaScriptCheckBox);
    }

    @Override
    protected void prepareForShow() {
        super.prepareForShow();
        linkFetcherRequested = false;
    }

    @Override
    protected boolean canStartSearch() {
        // The address is trimmed before the support check.
        String url = addressField.getText().trim();
        if (DefaultLinkFetcher.getInstance().isSupportedUrl(url)) {
            int answer = getMessageBox().showConfirm("Supported website",
                    "This website is supported by the website link fetcher, which usually finds its videos better. Do you want to use it instead?");
            // On yes, the flag is set and the dialog is cancelled. Returning false keeps the
            // manual search from starting. Any other answer continues with the manual search.
            if (answer == MessageDialogBox.RESULT_YES) {
                linkFetcherRequested = true;
                cancelEdit();
                return false;
            }
        }
        return true;
    }

    public boolean isLinkFetcherRequested() {
        return linkFetcherRequested;
    }

    @Override
    protected SearchTask createSearchTask(String address) {
        final boolean javascript = javaScriptCheckBox.isSelected();
        final CrawlState abortHandle = new CrawlState();
        return new SearchTask() {
            @Override
            public CrawlState getAbortHandle() {
                return abortHandle;
            }

            @Override
            protected List<WebLink> call() throws Exception {
                // distinct runs on the URL strings before they become WebLinks, so each address
                // appears once, in first-seen order.
                return PageScanner.scanUrls(address, javascript)
                        .stream()
                        .filter(url -> VIDEO_URL.matcher(url).matches())
                        .distinct()
                        .map(WebLink::new)
                        .collect(Collectors.toList());
            }
        };
    }
}
