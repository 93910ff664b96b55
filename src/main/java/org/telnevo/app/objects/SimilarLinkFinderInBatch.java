/*
 * Pairs a batch with a LinkMatcher and searches that batch's download tasks for a link the matcher
 * relates to a given link. The batch and matcher must both be set before findSimilar runs.
 */
package org.telnevo.app.objects;

import java.util.List;
import java.util.logging.Logger;

import org.telnevo.app.utils.ConfigBean;
import org.telnevo.lib.ResumableBatchDownloader;
import org.telnevo.lib.linkfetcher.WebLink;

@ConfigBean
public class SimilarLinkFinderInBatch {
    
    private static final Logger LOGGER = Logger.getLogger(SimilarLinkFinderInBatch.class.getName());
    
    private WFDownloadBatch batch;
    private LinkMatcher matchStrategy;
    
    
    
    /**
     * Walks the tasks in the order the downloader returns them and gives back the first matching
     * task's link, or null when none matches or there are no tasks. The given link is always
     * passed first, which matters for matchers that check the given link before the candidate.
     */
    public WebLink findSimilar(WebLink givenLink) {
        
        List<ResumableBatchDownloader.DownloadItem> links = getBatch()
                .getDownloader().getDownloadTasks();
        
        for(ResumableBatchDownloader.DownloadItem l : links) {
            WebLink linkToTest = l.getDownloadLink();
            if( getMatchStrategy().matches(givenLink, linkToTest) ) {
                return linkToTest;
            }
        }
        
        return null;
    }

    public WFDownloadBatch getBatch() {
        return batch;
    }

    public void setBatch(WFDownloadBatch batch) {
        this.batch = batch;
    }

    public LinkMatcher getMatchStrategy() {
        return matchStrategy;
    }

    public void setMatchStrategy(LinkMatcher matchStrategy) {
        this.matchStrategy = matchStrategy;
    }
    
    
    
    public static interface LinkMatcher {
        public boolean matches(WebLink givenLink, WebLink linkToTest);
    }
    
}
