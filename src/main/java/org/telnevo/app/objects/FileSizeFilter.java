package org.telnevo.app.objects;

import org.telnevo.app.config.SizeConstraint;
import org.telnevo.app.utils.CrawlSession;
import org.telnevo.lib.linkfetcher.LinkFilter;
import org.telnevo.lib.linkfetcher.LinkInfo;
import org.telnevo.lib.linkfetcher.WebLink;

/**
 * Crawl result filter that keeps only files whose size is within a size constraint. The size is
 * asked from the server; a link whose size is not reported is kept.
 */
public class FileSizeFilter implements LinkFilter {

    private final SizeConstraint constraint;

    /**
     * The session of the crawl the filter is added to; the size probe does not need it.
     */
    public FileSizeFilter(SizeConstraint constraint, CrawlSession session) {
        this.constraint = constraint;
    }

    @Override
    public boolean acceptsUrl(String url) {
        LinkInfo info = new WebLink(url).getLinkInfo();
        long size = info == null ? -1 : info.getContentLength();
        if (size <= 0) {
            return true;
        }
        if (constraint.getMinValue() > -1 && size < constraint.getMinValue()) {
            return false;
        }
        return !(constraint.getMaxValue() > -1 && size > constraint.getMaxValue());
    }
}
