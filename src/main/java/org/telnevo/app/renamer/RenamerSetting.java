package org.telnevo.app.renamer;

import java.util.List;

import org.telnevo.app.objects.WFDownloadBatch;

/**
 * How the batches made by a batch link search (one per link) are named.
 */
public abstract class RenamerSetting {

    public abstract void applyNames(List<WFDownloadBatch> batches);
}
