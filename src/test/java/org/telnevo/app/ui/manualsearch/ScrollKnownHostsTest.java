/*
 * Runs a scrolling image search on a local gallery page that links to a post whose address matches
 * a saved PLF code entry, and checks that the post's image, fetched with that code, is both
 * returned and published next to the gallery's own image. The entry is added to the user-defined
 * config before the task runs and removed after findLinks.
 */
package org.telnevo.app.ui.manualsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.telnevo.app.FxTestSupport;
import org.telnevo.app.LocalServer;
import org.telnevo.app.TelneVoApp;
import org.telnevo.app.config.ImageSearchConfig;
import org.telnevo.app.config.PLFCodeConfig;
import org.telnevo.app.config.UserDefinedConfig;
import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.customhandlers.CustomHandlerRegistry;

class ScrollKnownHostsTest {

    /**
     * PLF 'via customhandler': the scroll query runs the browser scroll handler, whose links come
     * before each end-of-scroll event, so links to a site with saved code are fetched with that code.
     */
    @Test
    void scrolledPageLinksToKnownSiteAreFetched() throws Exception {
        FxTestSupport.start();
        CustomHandlerRegistry.getInstance().getBrowserHandler().setPageGrabDelay(200);
        try (LocalServer server = new LocalServer()) {
            server.page("/gallery", "<img src='/i/a.jpg'><a href='/post/7'>post</a>")
                    .page("/post/7", "<img src='/i/full-7.jpg'>");
            UserDefinedConfig udc = TelneVoApp.getAppConfig().getUserDefinedConfig();
            // A fresh config may have no PLF list yet, so one is created before the entry is
            // added.
            if (udc.getPlfCodeConfigs() == null) {
                udc.setPlfCodeConfigs(new ArrayList<>());
            }
            PLFCodeConfig known = new PLFCodeConfig();
            known.setName("posts");
            // The \\d+ lets the pattern match whatever port the local server listens on.
            known.setUrlPattern("127\\.0\\.0\\.1:\\d+/post/");
            known.setCode("fetch all images;");
            udc.getPlfCodeConfigs().add(known);

            ImageSearchConfig config = new ImageSearchConfig();
            config.setScrollRequired(true);
            config.setPullFromKnownExternalHosts(true);
            // At most two scrolls and at least one, ending after one empty scroll.
            config.setMaxScrolls(2);
            config.setMinScrolls(1);
            config.setConsecutiveEmptyScrollThreshold(1);
            List<String> published = new ArrayList<>();
            ScrollImageSearchTask task = new ScrollImageSearchTask(server.url("/gallery"), config, new CrawlState(), 0,
                    new ImageSearchTask.Listener() {
                        public void updateMessage(String message) { }
                        public void publishLinks(Collection<WebLink> links) { }
                        // Only publishLink records addresses, so the last assertion checks the
                        // links published one by one.
                        public void publishLink(WebLink link) { published.add(link.getAddress()); }
                        public void updateProgress(long workDone, long max) { }
                        public void updateCounts(int c, int t, int e, int s) { }
                        public void notifyDone() { }
                    }, null);
            Set<String> found = task.findLinks().stream().map(WebLink::getAddress).collect(Collectors.toSet());
            udc.getPlfCodeConfigs().remove(known);
            // The post page itself is not in the expected set, only the images on the gallery and
            // on the post.
            assertEquals(Set.of(server.url("/i/a.jpg"), server.url("/i/full-7.jpg")), found);
            assertEquals(Set.of(server.url("/i/a.jpg"), server.url("/i/full-7.jpg")), Set.copyOf(published));
        }
    }
}
