package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.telnevo.app.FxTestSupport.awaitFx;
import static org.telnevo.app.ui.MainWindowSupport.fx;
import static org.telnevo.app.ui.MainWindowSupport.later;
import static org.telnevo.app.ui.MainWindowSupport.mainUi;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.telnevo.app.config.CustomUrlFilter;
import org.telnevo.app.ui.BatchAddWizardBox.FetchMode;
import org.telnevo.app.ui.manualsearch.LinkItem;

/** Opens the crawler boxes through the main window and runs their searches from the test thread. */
final class CrawlerUiSupport {

    private CrawlerUiSupport() {
    }

    /** Opens the mode's box through WFMainUI.searchByMode, which blocks until the box closes. */
    static <B extends BatchAddForCrawlerBoxBase<?>> B open(FetchMode mode, String url, Callable<B> box) throws Exception {
        B b = fx(box);
        later(() -> mainUi().searchByMode(mode, url, new File("save-" + mode).getAbsolutePath()));
        awaitFx("box", 20, b::isShowing);
        return b;
    }

    /** Presses Search after the setup; the paths of the links the box then lists. */
    static Set<String> search(BatchAddForCrawlerBoxBase<?> box, MainWindowSupport.ThrowingRunnable setup) throws Exception {
        fx(() -> {
            setup.run();
            box.searchButton.fire();
        });
        awaitFx("search end", 20, () -> box.currentSearchTask == null);
        String status = fx(box.statusLabel::getText);
        assertTrue(status.endsWith("links found"), status);
        return fx(() -> paths(box.linkTable.getItems().stream().map(LinkItem::getAddress)));
    }

    static CustomUrlFilter filter(boolean exclusion, boolean regex, String pattern) {
        CustomUrlFilter filter = new CustomUrlFilter();
        filter.setExclusionMode(exclusion);
        filter.setRegexMode(regex);
        filter.setPatternsList(java.util.List.of(pattern));
        return filter;
    }

    static Set<String> paths(Stream<String> urls) {
        return urls.map(a -> a.substring(a.indexOf('/', 8))).collect(Collectors.toCollection(TreeSet::new));
    }
}
