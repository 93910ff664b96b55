/*
 * Builds, in its constructor, a fixed JavaFX form for batch link-search options: a two-column grid
 * of labelled inputs, a checkbox below it, and an Accept/Cancel bar. Everything is laid out once
 * and wrapped in a scene before any subclass code runs. The base class gives the controls no
 * values and reads none back. The controls are protected so a subclass can fill and read them. The
 * two buttons forward their events to abstract handlers, so each subclass decides what accepting
 * or cancelling does.
 */
package org.telnevo.app.ui;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

import org.telnevo.app.objects.BatchLinkSearchOptions;

public abstract  class BatchLinkSearchOptionsBoxBase extends EditorDialog<BatchLinkSearchOptions>{
    /**
     * Vertical stack holding, in order, the options grid, the generic-search checkbox and the
     * button bar, 20 px apart.
     */
    protected final VBox rootBox = new VBox();
    protected final GridPane optionsGrid = new GridPane();
    protected final Label simultaneousDownloadsLabel = new Label();
    protected final TextField simultaneousDownloadsField = new TextField();
    protected final Label childFolderLabel = new Label();
    protected final Label linkSearchDelayLabel = new Label();
    protected final TextField linkSearchDelayField = new TextField();
    protected final ComboBox childFolderCombo = new ComboBox();
    protected final Label conflictActionLabel = new Label();
    protected final ComboBox conflictActionCombo = new ComboBox();
    protected final TextField downloadDelayField = new TextField();
    protected final Label downloadDelayLabel = new Label();
    /**
     * Applies to grid column 0, which holds the labels. It is the first column constraint added
     * below.
     */
    protected final ColumnConstraints firstColumnConstraints = new ColumnConstraints();
    protected final ColumnConstraints secondColumnConstraints = new ColumnConstraints();
    /**
     * Five row constraints, one for each grid row 0 to 4. Each prefers 30 px height and may shrink
     * to 10 px.
     */
    protected final RowConstraints rowConstraints1 = new RowConstraints();
    protected final RowConstraints rowConstraints2 = new RowConstraints();
    protected final RowConstraints rowConstraints3 = new RowConstraints();
    protected final RowConstraints rowConstraints4 = new RowConstraints();
    protected final RowConstraints rowConstraints5 = new RowConstraints();
    protected final CheckBox genericImageSearchCheckBox = new CheckBox();
    protected final HBox buttonBar = new HBox();
    protected final Button acceptButton = new Button();
    protected final Button cancelButton = new Button();

    /**
     * Only builds and wires the node tree. No control gets a value here, so the fields and combos
     * start empty until a subclass fills them.
     */
    public BatchLinkSearchOptionsBoxBase() {
        super();

        final AnchorPane anchorPane = new AnchorPane();

        anchorPane.setId("AnchorPane");
        // -1.0 is JavaFX's USE_COMPUTED_SIZE, so the height comes from the content while the width
        // prefers 600 px.
        anchorPane.setPrefHeight(-1.0);
        anchorPane.setPrefWidth(600.0);

        // Equal 25 px anchors on all four sides make rootBox stretch with the anchor pane, keeping
        // a 25 px margin around it.
        AnchorPane.setBottomAnchor(rootBox, 25.0);
        AnchorPane.setLeftAnchor(rootBox, 25.0);
        AnchorPane.setRightAnchor(rootBox, 25.0);
        AnchorPane.setTopAnchor(rootBox, 25.0);
        rootBox.setPrefHeight(-1.0);
        rootBox.setPrefWidth(550.0);
        rootBox.setSpacing(20.0);
        optionsGrid.setHgap(8.0);
        optionsGrid.setId("gpOptions");
        optionsGrid.setVgap(8.0);
        // Cells are set by explicit row and column indexes, not by the order children are added.
        // The grid reads, top to bottom: link search delay (row 0), download delay (1),
        // simultaneous downloads (2), child folder (3), conflict action (4).
        GridPane.setColumnIndex(simultaneousDownloadsLabel, 0);
        GridPane.setRowIndex(simultaneousDownloadsLabel, 2);
        simultaneousDownloadsLabel.setText("Allowed number of simultaneous downloads");
        GridPane.setColumnIndex(simultaneousDownloadsField, 1);
        GridPane.setRowIndex(simultaneousDownloadsField, 2);
        simultaneousDownloadsField.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        simultaneousDownloadsField.setPrefWidth(200.0);
        GridPane.setColumnIndex(childFolderLabel, 0);
        GridPane.setRowIndex(childFolderLabel, 3);
        childFolderLabel.setText("Child folder save options");
        GridPane.setColumnIndex(linkSearchDelayLabel, 0);
        GridPane.setRowIndex(linkSearchDelayLabel, 0);
        linkSearchDelayLabel.setId("lbNumRetries");
        linkSearchDelayLabel.setText("Delay each link search (in seconds)");
        GridPane.setColumnIndex(linkSearchDelayField, 1);
        GridPane.setRowIndex(linkSearchDelayField, 0);
        linkSearchDelayField.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        linkSearchDelayField.setId("tfNumRetries");
        linkSearchDelayField.setPrefWidth(200.0);
        GridPane.setColumnIndex(childFolderCombo, 1);
        GridPane.setRowIndex(childFolderCombo, 3);
        // An unbounded max width lets the combo stretch across column 1 instead of staying at its
        // 150 px preferred width.
        childFolderCombo.setMaxWidth(Double.MAX_VALUE);
        childFolderCombo.setPrefWidth(150.0);
        GridPane.setColumnIndex(conflictActionLabel, 0);
        GridPane.setRowIndex(conflictActionLabel, 4);
        conflictActionLabel.setId("lbDownloadConflictActions");
        conflictActionLabel.setText("Download conflict action");
        GridPane.setColumnIndex(conflictActionCombo, 1);
        GridPane.setRowIndex(conflictActionCombo, 4);
        conflictActionCombo.setId("cbDownloadConflictActions");
        conflictActionCombo.setMaxWidth(Double.MAX_VALUE);
        conflictActionCombo.setPrefWidth(150.0);
        GridPane.setColumnIndex(downloadDelayField, 1);
        GridPane.setRowIndex(downloadDelayField, 1);
        downloadDelayField.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        downloadDelayField.setId("tfNumRetries");
        downloadDelayField.setPrefWidth(200.0);
        GridPane.setColumnIndex(downloadDelayLabel, 0);
        GridPane.setRowIndex(downloadDelayLabel, 1);
        downloadDelayLabel.setId("lbDownloadConflictActions");
        downloadDelayLabel.setText("Delay each download (in seconds)");
        // Column 0 sizes to its labels' natural width. Column 1 has ALWAYS growth, so it takes any
        // extra width when the dialog widens.
        firstColumnConstraints.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
        firstColumnConstraints.setMinWidth(10.0);
        firstColumnConstraints.setPrefWidth(-1.0);
        secondColumnConstraints.setHgrow(javafx.scene.layout.Priority.ALWAYS);
        secondColumnConstraints.setMinWidth(10.0);
        secondColumnConstraints.setPrefWidth(100.0);
        rowConstraints1.setMinHeight(10.0);
        rowConstraints1.setPrefHeight(30.0);
        rowConstraints1.setVgrow(javafx.scene.layout.Priority.SOMETIMES);
        rowConstraints2.setMinHeight(10.0);
        rowConstraints2.setPrefHeight(30.0);
        rowConstraints2.setVgrow(javafx.scene.layout.Priority.SOMETIMES);
        rowConstraints3.setMinHeight(10.0);
        rowConstraints3.setPrefHeight(30.0);
        rowConstraints3.setVgrow(javafx.scene.layout.Priority.SOMETIMES);
        rowConstraints4.setMinHeight(10.0);
        rowConstraints4.setPrefHeight(30.0);
        rowConstraints4.setVgrow(javafx.scene.layout.Priority.SOMETIMES);
        rowConstraints5.setMinHeight(10.0);
        rowConstraints5.setPrefHeight(30.0);
        rowConstraints5.setVgrow(javafx.scene.layout.Priority.SOMETIMES);
        // Mnemonic parsing is off, so any underscore in the label shows literally instead of
        // marking a keyboard shortcut.
        genericImageSearchCheckBox.setMnemonicParsing(false);
        genericImageSearchCheckBox.setText("Use generic image search for unsupported links");
        // The 30 px bottom margin adds to rootBox's 20 px spacing, leaving a 50 px gap between the
        // checkbox and the buttons.
        VBox.setMargin(genericImageSearchCheckBox, new Insets(0.0, 0.0, 30.0, 0.0));
        buttonBar.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        buttonBar.setId("HBox");
        buttonBar.setPrefWidth(459.0);
        buttonBar.setSpacing(8.0);
        acceptButton.setMnemonicParsing(false);
        // Accept only delegates to the abstract handler. Any validation or saving belongs to the
        // subclass.
        acceptButton.setOnAction((event) -> {
            btnAcceptPressed(event);
        });
        acceptButton.setText("Accept");
        cancelButton.setMnemonicParsing(false);
        cancelButton.setOnAction((event) -> {
            btnCancelPressed(event);
        });
        cancelButton.setText("Cancel");
        optionsGrid.getChildren().add(simultaneousDownloadsLabel);
        optionsGrid.getChildren().add(simultaneousDownloadsField);
        optionsGrid.getChildren().add(childFolderLabel);
        optionsGrid.getChildren().add(linkSearchDelayLabel);
        optionsGrid.getChildren().add(linkSearchDelayField);
        optionsGrid.getChildren().add(childFolderCombo);
        optionsGrid.getChildren().add(conflictActionLabel);
        optionsGrid.getChildren().add(conflictActionCombo);
        optionsGrid.getChildren().add(downloadDelayField);
        optionsGrid.getChildren().add(downloadDelayLabel);
        // Column constraints apply in the order they are added, so firstColumnConstraints governs
        // column 0 and secondColumnConstraints column 1. The five row constraints map to rows 0
        // through 4 the same way.
        optionsGrid.getColumnConstraints().add(firstColumnConstraints);
        optionsGrid.getColumnConstraints().add(secondColumnConstraints);
        optionsGrid.getRowConstraints().add(rowConstraints1);
        optionsGrid.getRowConstraints().add(rowConstraints2);
        optionsGrid.getRowConstraints().add(rowConstraints3);
        optionsGrid.getRowConstraints().add(rowConstraints4);
        optionsGrid.getRowConstraints().add(rowConstraints5);
        rootBox.getChildren().add(optionsGrid);
        rootBox.getChildren().add(genericImageSearchCheckBox);
        buttonBar.getChildren().add(acceptButton);
        buttonBar.getChildren().add(cancelButton);
        rootBox.getChildren().add(buttonBar);
        anchorPane.getChildren().add(rootBox);



        // The scene is created once, rooted at anchorPane. Later changes to the protected controls
        // show up in this same scene.
        setScene(new javafx.scene.Scene(anchorPane));
    }


    /**
     * Called from the Accept button's action handler with the button's ActionEvent.
     */
    abstract protected void btnAcceptPressed(ActionEvent event);

    abstract protected void btnCancelPressed(ActionEvent event);
}
