/*
 * Shows a modal dialog that asks where and in which format to write one batch, then hands the
 * batch to a BatchExporter. export resets the fields, stores the batch and blocks in showAndWait
 * until the dialog closes. The Export button checks the path, picks html, json or text from the
 * radio buttons, appends the matching extension when absent, writes the file and closes. A failure
 * keeps the dialog open with an error message. The checkbox opens the written file once the dialog
 * has closed.
 */
package org.telnevo.app.ui;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.telnevo.app.BatchExporter;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.utils.FxUtils;

/**
 * This class handles export of a batch to a file on disk in one of the
 * supported types(txt, html, json)
 */
public class ExportBatchBox
{

    /* --------------------------------------------------------------
                CONSTANTS
     * ---------------------------------------------------------------*/
    final private static Logger LOGGER = Logger.getLogger(ExportBatchBox.class.getName());



    /* --------------------------------------------------------------
                DATA
     * ---------------------------------------------------------------*/
    /**
     * Modal dialog stage
     */
    final private Stage dialogStage;


    /* ----------------------------------------------
            UI ITEMS
     * ----------------------------------------------*/

    /**
     * Export to text radio button
     */
    final private RadioButton textRadio;

    /**
     * Export to HTML radio button
     */
    final private RadioButton htmlRadio;

    /**
     * Export to JSON radio button
     */
    final private RadioButton jsonRadio;

    /**
     * If checked, after saving the file, we will ask {@link FxUtils} to try and
     * open it.
     */
    final private CheckBox openAfterSave;

    /**
     * Reference to the path destination where this batch should be saved
     */
    final private TextField pathField;

    final private Label saveAsLabel;


    /**
     * Rewritten with the batch name on each export and cleared by reset.
     */
    final private Label titleLabel;

    final private Button browseButton, exportButton, cancelButton;
    final private MessageDialogBox messageBox;




    /* ----------------------------------------------
            ALGORITHMS
     * ----------------------------------------------*/

    /** Batch being saved */
    private WFDownloadBatch batch;

    /** Actual processor which prepares the file to save */
    final private BatchExporter exporter;


    /* --------------------------------------------------------------
                CONSTRUCTOR
     * ---------------------------------------------------------------*/
    public ExportBatchBox(Stage owner)
    {
        dialogStage = new Stage();
        dialogStage.setTitle("Export batch to a file");
        dialogStage.setResizable(false);
        dialogStage.initStyle(StageStyle.UTILITY);
        // Application modality blocks the other windows until the dialog closes, in line with the
        // blocking showAndWait in export.
        dialogStage.initModality(Modality.APPLICATION_MODAL);

        // A null owner leaves the dialog unowned.
        if (owner != null)
            dialogStage.initOwner(owner);

        dialogStage.setOnShown((e) -> {
            dialogStage.requestFocus();
        });

        // Messages are created against this dialog stage rather than against the caller's owner.
        messageBox = new MessageDialogBox(dialogStage);

        final int padding = 10;

        openAfterSave = new CheckBox("Open file after saving");

        textRadio = new RadioButton("text");
        htmlRadio = new RadioButton("html");
        jsonRadio = new RadioButton("json");

        Label formatLabel = new Label("Format");
        // The shared group keeps at most one format selected; reset selects text on each export.
        ToggleGroup group = new ToggleGroup();
        textRadio.setToggleGroup(group);
        htmlRadio.setToggleGroup(group);
        jsonRadio.setToggleGroup(group);

        saveAsLabel = new Label("Save As");
        pathField = new TextField();
        pathField.setMinWidth(400);

        browseButton = new Button("Browse");

        exportButton = new Button("Export");
        cancelButton = new Button("Cancel");

        titleLabel = new Label("Export batch ...");



        HBox pathBox = new HBox();
        // The path row uses spacing 5, half the 10 used by the other rows.
        pathBox.setSpacing(padding - 5);
        pathBox.setAlignment(Pos.CENTER_LEFT);
        pathBox.getChildren().addAll(saveAsLabel, pathField, browseButton);


        HBox formatBox = new HBox();
        formatBox.setSpacing(padding);
        formatBox.setAlignment(Pos.CENTER_LEFT);
        Label spacer = new Label(" ");
        formatBox.getChildren().addAll(formatLabel, textRadio, htmlRadio, jsonRadio, spacer, openAfterSave);



        HBox gridButtons = new HBox();
        gridButtons.setSpacing(padding);
        gridButtons.getChildren().addAll(exportButton, cancelButton);
        gridButtons.setAlignment(Pos.CENTER_RIGHT);


        VBox gridPane = new VBox();
        gridPane.getChildren().addAll(titleLabel, pathBox, formatBox, gridButtons);
        gridPane.setPadding(new Insets(15));
        gridPane.setSpacing(padding);

        Scene scene = new Scene(gridPane);
        dialogStage.setScene(scene);



        // One exporter is reused for every export from this dialog.
        exporter = new BatchExporter();




        bindActions();
    }

    private void bindActions()
    {
        browseButton.setOnAction((e) -> {
            // FxUtils.chooseFile gets the dialog stage as parent and pathField as its target.
            FxUtils.chooseFile(dialogStage, "Save File as", null, false, pathField);
        });

        cancelButton.setOnAction((e) ->  close());

        exportButton.setOnAction(e -> {
            String filePath = pathField.getText();

            // A null or whitespace-only path shows a message and returns with the dialog still
            // open and focus on the path field.
            if (filePath == null || filePath.trim().equals(""))
            {
                messageBox.showMessage("Save To is empty", "You have not provided where to save file to. Click \"Browse\" to enter file name.");
                pathField.requestFocus();
                return;
            }

            try
            {

                String file;
                // Text is the fallback: it is used whenever neither html nor json is selected,
                // including when no radio is selected.
                if (htmlRadio.isSelected())
                {
                    file = ensureExtension(filePath, ".html");
                    exporter.exportHtml(batch, file);
                }
                else if (jsonRadio.isSelected())
                {
                    file = ensureExtension(filePath, ".json");
                    exporter.exportJson(batch, file);
                }
                else
                {
                    file = ensureExtension(filePath, ".txt");
                    exporter.exportText(batch, file);
                }

                // The message names the final path, with the added extension.
                messageBox.showMessage("Export successful", "Successfully exported to " + file);
                close();

                // Opening happens after close, so the dialog is gone before the file is opened.
                if (openAfterSave.isSelected())
                    FxUtils.openFile(new File(file));

            }
            catch (Exception ex)
            {
                // Any exception from the exporter leaves the dialog open so the user can change
                // the path or format and try again.
                LOGGER.log(Level.SEVERE, "Error exporting batch", ex);

                messageBox.showMessage("Error exporting batch " + batch.getBatchName(),
                        "An error occurred during batch export. Please be sure you have entered a valid file name and that TelneVo App has permission to write to the given destination. Error detail:\n" + ex.getMessage());
            }
        });
    }

    /**
     * Appends the extension unless the path already ends with it, ignoring case: "Report.HTML"
     * with ".html" comes back unchanged, "report" becomes "report.html", and "report.txt" with
     * ".json" becomes "report.txt.json".
     */
    private String ensureExtension(String filePath, String extension)
    {
        String lower = filePath.toLowerCase();

        if (lower.endsWith(extension.toLowerCase()))
            return filePath;

        return  filePath + extension;
    }


    private void close()
    {
        dialogStage.close();
    }


    /**
     * Clears per-export state and selects text as the default format; the open-after-save checkbox
     * keeps its last value.
     */
    private void reset()
    {
        batch = null;
        pathField.setText(null);
        titleLabel.setText(null);

        textRadio.setSelected(true);
    }



    /**
     * Needs a non-null batch, because its name is read at once; the call returns only after the
     * dialog has closed.
     */
    public void export(WFDownloadBatch batch)
    {
        reset();

        this.batch = batch;
        titleLabel.setText("Export batch " + this.batch.getBatchName());

        dialogStage.showAndWait();
    }
}
