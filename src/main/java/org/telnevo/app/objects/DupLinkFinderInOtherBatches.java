/*
 * Holds a list of per-batch finders, each pairing one batch with the link matcher used to search
 * it.
 */
package org.telnevo.app.objects;

import java.util.List;

import org.telnevo.app.utils.ConfigBean;

@ConfigBean
public class DupLinkFinderInOtherBatches {
    
    private List<SimilarLinkFinderInBatch> list;

    public List<SimilarLinkFinderInBatch> getList() {
        return list;
    }

    public void setList(List<SimilarLinkFinderInBatch> list) {
        this.list = list;
    }
    
    
}
