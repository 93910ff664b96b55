/*
 * Converts a DupLinkFinderInOtherBatches into a flat savable form and back. Saving records each
 * finder's batch id, batch name, match mode name and regex, and only SimpleLinkMatchStrategy
 * matchers can be saved. Loading looks up each saved batch id among the batches currently held by
 * the main UI, so those batches must already be loaded when to() runs. Entries whose batch can't
 * be found are logged and dropped. Both directions return null rather than an empty result.
 */
package org.telnevo.app.objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.utils.ConfigBean;

@ConfigBean
public class DupLinkFinderInOtherBatchesSaveObject {
    
    private static final Logger LOGGER = Logger.getLogger(DupLinkFinderInOtherBatchesSaveObject.class.getName());

    private List<SavedBatchMatch> list;

    /**
     * A null object or an empty or null list yields null, so an empty finder list is never written
     * out.
     */
    public static DupLinkFinderInOtherBatchesSaveObject from(DupLinkFinderInOtherBatches o) {
        if( o == null ) {
            return null;
        }
        
        List<SimilarLinkFinderInBatch> list = o.getList();
        if( list == null || list.isEmpty() ) {
            return null;
        }
        
        DupLinkFinderInOtherBatchesSaveObject so = new DupLinkFinderInOtherBatchesSaveObject();
        List<SavedBatchMatch> smlist = new ArrayList<>();
        
        for(SimilarLinkFinderInBatch s : list) {
            SavedBatchMatch sbm = from(s);
            smlist.add(sbm);
        }
        
        so.setList(smlist);
        return so;
    }
    
    /**
     * Returns null when no saved batch id is found: with three saved entries and none found the
     * result is null, and with one of three found it holds a single finder.
     */
    public static DupLinkFinderInOtherBatches to(DupLinkFinderInOtherBatchesSaveObject so) {
        
        List<SavedBatchMatch> slist = so.getList();
        
        List<SimilarLinkFinderInBatch> matches = new ArrayList<>();
        for(SavedBatchMatch sbm : slist) {
            SimilarLinkFinderInBatch fm = to(sbm);
            if( fm != null ) {
                matches.add(fm);
            }
        }
        
        if( matches.isEmpty() ) {
            return null;
        }
        
        DupLinkFinderInOtherBatches fo = new DupLinkFinderInOtherBatches();
        fo.setList(matches);

        return fo;
    }

    private static SavedBatchMatch from(SimilarLinkFinderInBatch item) {

        WFDownloadBatch batch = item.getBatch();
        SimilarLinkFinderInBatch.LinkMatcher strategy = item.getMatchStrategy();
        // Any other matcher type aborts the whole from() conversion, not just this entry.
        if( !(strategy instanceof SimpleLinkMatchStrategy) ) {
            throw new RuntimeException("Only SimpleLinkMatchStrategy types can be saved but was given " + strategy.getClass().getName());
        }
        
        SimpleLinkMatchStrategy slms = (SimpleLinkMatchStrategy) strategy;
        // MatchMode does not override toString, so this stores the constant name that
        // MatchMode.valueOf reads back when loading.
        String mode = slms.getMode().toString();
        String regex = slms.getRegex();

        SavedBatchMatch itemso = new SavedBatchMatch();
        itemso.setBatchId(batch.getId());
        // The batch name is read back only in the log message for a batch that can't be found.
        itemso.setBatchName(batch.getBatchName());
        itemso.setMode(mode);
        itemso.setRegex(regex);

        return itemso;
    }

    private static SimilarLinkFinderInBatch to(SavedBatchMatch itemso) {

        long batchId = itemso.getBatchId();
        
        // Linear search that takes the first batch with an equal id.
        Optional<WFDownloadBatch> batchFilter = TelneVoApp.getMainUi().getBatches()
                .stream().filter(b -> b.getId() == batchId).findFirst();
        
        if( !batchFilter.isPresent() ) {
            LOGGER.log(Level.INFO, "Could not find batch with id: {0} and name: {1}",
                    new Object[]{batchId, itemso.getBatchName()});
            return null;
        }
        
        WFDownloadBatch batch = batchFilter.get();

        // valueOf throws IllegalArgumentException for a stored name that matches no constant, and
        // NullPointerException for a null one.
        SimpleLinkMatchStrategy.MatchMode mode = SimpleLinkMatchStrategy.MatchMode.valueOf(itemso.getMode());
        String regex = itemso.getRegex();
        
        SimpleLinkMatchStrategy linkMatcher = new SimpleLinkMatchStrategy();
        linkMatcher.setMode(mode);
        linkMatcher.setRegex(regex);
        
        SimilarLinkFinderInBatch finder = new SimilarLinkFinderInBatch();
        finder.setBatch(batch);
        finder.setMatchStrategy(linkMatcher);

        return finder;
    }

    public List<SavedBatchMatch> getList() {
        return list;
    }

    public void setList(List<SavedBatchMatch> list) {
        this.list = list;
    }

    
    /**
     * Holds only a long and strings, with no reference to a live batch or matcher object.
     */
    public static class SavedBatchMatch {
        
        private long batchId;
        private String batchName;
        private String mode;
        private String regex;


        public long getBatchId() {
            return batchId;
        }

        public void setBatchId(long batchId) {
            this.batchId = batchId;
        }

        public String getMode() {
            return mode;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public String getRegex() {
            return regex;
        }

        public void setRegex(String regex) {
            this.regex = regex;
        }

        public String getBatchName() {
            return batchName;
        }

        public void setBatchName(String batchName) {
            this.batchName = batchName;
        }
        
        
    }
}
