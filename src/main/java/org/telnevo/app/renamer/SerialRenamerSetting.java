package org.telnevo.app.renamer;

import java.util.List;

import org.telnevo.app.objects.WFDownloadBatch;

/**
 * Names the batches with a base name and a 1-based number: "Cats 1", "Cats 2", ...
 */
public class SerialRenamerSetting extends RenamerSetting {

    private String baseName;

    public void setBaseName(String baseName) {
        this.baseName = baseName;
    }

    @Override
    public void applyNames(List<WFDownloadBatch> batches) {
        int index = 0;
        for (WFDownloadBatch batch : batches) {
            batch.setBatchName(baseName + " " + (++index));
        }
    }
}
