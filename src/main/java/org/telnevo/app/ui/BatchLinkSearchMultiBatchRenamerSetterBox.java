/*
 * Lets the user pick how the per-link batches will be named and previews up to ten resulting
 * names. loadItem stores a BatchSettings in the inherited item field, and each preview refresh
 * rebuilds one batch per link from its base name; choosing the manual mode opens a modal
 * rename-by-URL box and falls back to serial naming when that box is not accepted. After the
 * dialog closes, the caller checks isCancelled and asks createRenamerSetting for a setting
 * matching the selected mode, which in manual mode reads the rules still held by the same rename
 * box.
 */
package org.telnevo.app.ui;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.telnevo.app.renamer.ManualRenamerSetting;
import org.telnevo.app.renamer.SerialRenamerSetting;
import org.telnevo.app.renamer.RenamerSetting;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.objects.BatchSettings;
import org.telnevo.lib.ResumableBatchDownloader;
import org.telnevo.lib.linkfetcher.WebLink;

/*
 * The user chooses whether the batches created for each search link 
 * are named serially or renamed one by one via their source URLs.
 */
public class BatchLinkSearchMultiBatchRenamerSetterBox extends DataDialog {
    private RadioButton serialRadio;
    private RadioButton manualRadio;
    private Label infoLabel;
    private Label previewLabel;
    private Button acceptButton, cancelButton;
    /**
     * Created once and reused, so the rules accepted in it remain available when
     * createRenamerSetting runs after the dialog closes.
     */
    private MultipleBatchRenameByUrlBox renameBatchesBox;
    /**
     * Stays true unless Accept is pressed, because resetState sets it to true.
     */
    private boolean cancelled;

    public BatchLinkSearchMultiBatchRenamerSetterBox() {
        buildUi();
    }

    private void buildUi() {
        renameBatchesBox = new MultipleBatchRenameByUrlBox();
        renameBatchesBox.setExcludeNamedDisabled(true);

        infoLabel = new Label("You chose to create a batch for each search link. Please choose naming scheme.");
        serialRadio = new RadioButton("Rename the created batches serially");
        manualRadio = new RadioButton("Rename the created batches yourself");
        ToggleGroup renameModeGroup = new ToggleGroup();
        serialRadio.setToggleGroup(renameModeGroup);
        manualRadio.setToggleGroup(renameModeGroup);
        VBox topArea = new VBox(10.0);
        topArea.getChildren().addAll(infoLabel, serialRadio, manualRadio);

        previewLabel = new Label();
        previewLabel.setWrapText(true);
        HBox centerArea = new HBox();
        centerArea.getChildren().add(previewLabel);
        HBox.setHgrow(previewLabel, Priority.ALWAYS);
        VBox.setVgrow(centerArea, Priority.ALWAYS);

        //component 3: buttons
        acceptButton = new Button("Accept");
        cancelButton = new Button("Cancel");

        HBox bottomArea = new HBox(10.0);
        bottomArea.setAlignment(Pos.CENTER_RIGHT);
        bottomArea.getChildren().addAll(acceptButton, cancelButton);

        VBox root = new VBox(25.0);
        root.setPadding(new Insets(25.0));
        root.setMinSize(700.00, 450.0);
        root.getChildren().addAll(topArea, centerArea, bottomArea);

        Scene scene = new Scene(root);
        setScene(scene);

        serialRadio.setOnAction((ev) -> updatePreview());
        // Both selection listeners act only when their button becomes selected, so the other radio
        // being deselected does not trigger a second refresh.
        serialRadio.selectedProperty().addListener((ob, ov, nv) -> {
            if (nv) {
                updatePreview();
            }
        });

        manualRadio.selectedProperty().addListener((ob, ov, nv) -> {
            if (nv) {
                updatePreview();
            }
        });

        // Accept and Cancel only record the outcome and close; the caller reads it afterwards
        // through isCancelled.
        acceptButton.setOnAction((ev) -> {
            cancelled = false;
            close();
        });

        cancelButton.setOnAction((ev) -> {
            cancelled = true;
            close();
        });

    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    protected void resetState() {
        // item is cleared before serial is selected, so a preview refresh triggered by that
        // selection returns early; cancelled starts as true so closing the window without Accept
        // counts as cancelled.
        item = null;
        previewLabel.setText(null);
        serialRadio.setSelected(true);
        cancelled = true;
    }

    protected void setBatch(BatchSettings obj) {
        item = obj;
        updatePreview();
    }

    private void updatePreview() {
        if (item == null) {
            return;
        }
        List<WFDownloadBatch> batches = buildBatches();
        if (serialRadio.isSelected()) {
            //view is serial
            previewLabel.setText(buildPreviewText(batches));
        } else if (manualRadio.isSelected()) {
            //user input is manual
            boolean result = renameByUrls(batches);
            if (result) {
                previewLabel.setText(buildPreviewText(batches));
            } else {
                // The switch back to serial is deferred until the current selection change has
                // finished; when it happens, serialRadio's listener refreshes the preview with the
                // serial names.
                Platform.runLater(() -> {
                    serialRadio.setSelected(true);
                });
            }
        } else {
            throw new UnsupportedOperationException("The mode selected is not yet supported");
        }
    }

    /**
     * Names are the base name, a space and a 1-based counter: base "Trip" with three links gives
     * "Trip 1", "Trip 2", "Trip 3". No links gives an empty list, and a null or empty base name
     * throws a RuntimeException.
     */
    private List<WFDownloadBatch> buildBatches() {
        String baseName = ((BatchSettings) item).getName();
        if (baseName == null || baseName.isEmpty()) {
            throw new RuntimeException("The base batch name cannot be null or empty");
        }
        List<WFDownloadBatch> r = new ArrayList<>();
        int index = 0;
        for (WebLink webLink : ((BatchSettings) item).getLinks()) {
            WFDownloadBatch newBatch = new WFDownloadBatch(new ResumableBatchDownloader(null));
            newBatch.setSourcePageUrl(webLink.getAddress());
            String name = baseName + " " + (++index);
            newBatch.setBatchName(name);
            r.add(newBatch);
        }
        return r;
    }

    private String buildPreviewText(List<WFDownloadBatch> batches) {
        StringBuilder sb = new StringBuilder("Preview names of the batches");
        int index = 0;
        // The loop stops after the tenth line, so with 25 batches only names 1 to 10 appear; with
        // no batches only the heading is returned.
        int previewLimit = 10;
        for (WFDownloadBatch batch : batches) {
            sb.append("\n").append(++index).append(". ").append(batch.getBatchName());
            if (index >= previewLimit) {
                break;
            }
        }
        return sb.toString();
    }

    private boolean renameByUrls(final List<WFDownloadBatch> batches) {
        // This dialog is passed as owner, and acceptance is read once the modal call returns.
        renameBatchesBox.showModalForOwnerItem(this, "Rename created batches via their source URLs", batches);
        return renameBatchesBox.isAccepted();

    }

    /**
     * Serial mode needs only the base name; manual mode copies the rules and exclude-named flag
     * from renameBatchesBox, so it reflects the last rename the user accepted there. Neither mode
     * selected throws UnsupportedOperationException.
     */
    public RenamerSetting createRenamerSetting() {
        if (serialRadio.isSelected()) {
            SerialRenamerSetting renamerSetting = new SerialRenamerSetting();
            renamerSetting.setBaseName(((BatchSettings) item).getName());
            return renamerSetting;
        } else if (manualRadio.isSelected()) {
            ManualRenamerSetting renamerSetting = new ManualRenamerSetting();
            renamerSetting.setRules(renameBatchesBox.getRules());
            renamerSetting.setExcludeNamed(renameBatchesBox.isExcludeNamed());
            return renamerSetting;
        } else {
            throw new UnsupportedOperationException("The selected mode is not yet supported");
        }
    }

    @Override
    protected void loadItem(Object obj) {
        setBatch((BatchSettings) obj);
    }
}
