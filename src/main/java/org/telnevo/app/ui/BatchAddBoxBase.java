/*
 * Builds the batch-add editor's window in code and leaves its behaviour to a subclass. An anchor
 * pane holds a top column and a button bar anchored below it; the column contains the info text
 * and a two-column form grid. The pane becomes the scene set on this dialog. Browse, Config,
 * Confirm and Cancel each forward their event to an abstract handler, so the layout carries no
 * logic of its own.
 */
package org.telnevo.app.ui;

import javafx.event.ActionEvent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

import org.telnevo.app.objects.BatchItem;

public abstract class BatchAddBoxBase extends EditorDialog<BatchItem> {

    protected final VBox mainBox = new VBox();
    protected final HBox headerBox = new HBox();
    protected final Label infoLabel = new Label();
    protected final GridPane formGrid = new GridPane();
    protected final Label linkLabel = new Label();
    protected final Tooltip linkTooltip = new Tooltip();
    protected final Label folderLabel = new Label();
    protected final Tooltip folderTooltip = new Tooltip();
    protected final TextField linkField = new TextField();
    protected final HBox folderRow = new HBox();
    protected final TextField folderField = new TextField();
    protected final Button browseButton = new Button();
    protected final ColumnConstraints linkColumn = new ColumnConstraints();
    protected final ColumnConstraints folderColumn = new ColumnConstraints();
    protected final RowConstraints firstRow = new RowConstraints();
    protected final RowConstraints secondRow = new RowConstraints();
    protected final RowConstraints thirdRow = new RowConstraints();
    protected final HBox buttonBar = new HBox();
    protected final Button configButton = new Button();
    protected final Label spacerLabel = new Label();
    protected final Button confirmButton = new Button();
    protected final Button cancelButton = new Button();

    public BatchAddBoxBase() {
        // dialogPane is inherited from EditorDialog and assigned here; every later step that
        // anchors into it or builds the scene from it relies on that.
        dialogPane=new AnchorPane();

        dialogPane.setId("AnchorPane");
        dialogPane.setPrefHeight(-1.0);
        dialogPane.setPrefWidth(-1.0);

        // There is no bottom anchor, so mainBox keeps its own height and stays at the top.
        AnchorPane.setLeftAnchor(mainBox, 25.0);
        AnchorPane.setRightAnchor(mainBox, 25.0);
        AnchorPane.setTopAnchor(mainBox, 25.0);
        mainBox.setAlignment(javafx.geometry.Pos.CENTER);
        mainBox.setId("VBox");
        mainBox.setSpacing(8.0);

        headerBox.setAlignment(javafx.geometry.Pos.CENTER);
        headerBox.setId("HBox");
        headerBox.setSpacing(5.0);

        infoLabel.setAlignment(javafx.geometry.Pos.TOP_LEFT);
        infoLabel.setId("lbInfoText");
        infoLabel.setMaxWidth(500.0);
        infoLabel.setPrefHeight(-1.0);
        infoLabel.setPrefWidth(-1.0);
        // Capped at 500 px and wrapped, so this long hint breaks into lines instead of widening
        // the window.
        infoLabel.setText("Enter web address to fetch links from and also provide the save folder on disk to download fetched links to. For example go to your favorite gallery page on a supported website e.g. https://www.pinterest.com and copy the url adress in to the box below.");
        infoLabel.setWrapText(true);

        // Row 0 holds the link label and field, and row 1 the folder label and folderRow.
        // BatchAddBox.hideSaveFolderRow removes controls by that row index, so moving them changes
        // what it hides.
        GridPane.setColumnIndex(linkLabel, 0);
        GridPane.setRowIndex(linkLabel, 0);
        linkLabel.setText("Link Address:");

        linkTooltip.setText("The url address e.g. The url address e.g. https://www.pinterest.com/awesome-user/cool-gallery/");
        linkLabel.setTooltip(linkTooltip);

        GridPane.setColumnIndex(folderLabel, 0);
        GridPane.setRowIndex(folderLabel, 1);
        folderLabel.setText("Save Folder:");

        folderTooltip.setText("Where you want to save the links found");
        folderLabel.setTooltip(folderTooltip);

        GridPane.setColumnIndex(linkField, 1);
        GridPane.setRowIndex(linkField, 0);
        linkField.setMaxHeight(-1.0);
        linkField.setMaxWidth(-1.0);
        linkField.setPrefWidth(400.0);

        GridPane.setColumnIndex(folderRow, 1);
        GridPane.setRowIndex(folderRow, 1);
        folderRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        folderRow.setId("HBox");
        folderRow.setSpacing(5.0);

        // The folder field takes all spare width in folderRow, so the Browse button keeps its own
        // size.
        HBox.setHgrow(folderField, javafx.scene.layout.Priority.ALWAYS);
        folderField.setMaxHeight(-1.0);
        folderField.setMaxWidth(-1.0);
        folderField.setPrefWidth(320.0);

        browseButton.setMnemonicParsing(false);
        browseButton.setOnAction((ActionEvent event) -> {
            btnBrowseDirectoryPressed(event);
        });
        browseButton.setText("Browse");

        // The first column holds the labels at a preferred 100 px. The second column takes its
        // computed width, and both may grow when space allows.
        linkColumn.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
        linkColumn.setMinWidth(10.0);
        linkColumn.setPrefWidth(100.0);

        folderColumn.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
        folderColumn.setMinWidth(10.0);
        folderColumn.setPrefWidth(-1.0);

        // Each row prefers, and is capped at, 30 px, so the grid does not grow taller as the
        // window does.
        firstRow.setMaxHeight(30.0);
        firstRow.setMinHeight(10.0);
        firstRow.setPrefHeight(30.0);
        firstRow.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        secondRow.setMaxHeight(30.0);
        secondRow.setMinHeight(10.0);
        secondRow.setPrefHeight(30.0);
        secondRow.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        thirdRow.setMaxHeight(30.0);
        thirdRow.setMinHeight(10.0);
        thirdRow.setPrefHeight(30.0);
        thirdRow.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        // Anchored 200 px from the top and 25 px from the other edges, the bar fills the space
        // below 200 px. Its CENTER_RIGHT alignment centres the buttons vertically within that
        // space, so mainBox's content has to fit in the first 200 px or the two overlap.
        AnchorPane.setBottomAnchor(buttonBar, 25.0);
        AnchorPane.setLeftAnchor(buttonBar, 25.0);
        AnchorPane.setRightAnchor(buttonBar, 25.0);
        AnchorPane.setTopAnchor(buttonBar, 200.0);
        buttonBar.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        buttonBar.setPrefWidth(417.0);
        buttonBar.setSpacing(15.0);

        configButton.setId("btnPreference");
        configButton.setMnemonicParsing(false);
        configButton.setOnAction((ActionEvent event) -> {
            onConfigPressed(event);
        });
        configButton.setText("Config");
        // Hidden until BatchAddBox finds a fetch config for the typed link.
        configButton.setVisible(false);

        // The empty label grows to take all spare width, pushing Confirm and Cancel to the right
        // while Config stays on the left.
        HBox.setHgrow(spacerLabel, Priority.ALWAYS);
        spacerLabel.setMaxWidth(Double.MAX_VALUE);
        spacerLabel.setText("");

        // Default button, so Enter fires Confirm; the cancel button below is fired by Escape.
        confirmButton.setDefaultButton(true);
        confirmButton.setMnemonicParsing(false);
        confirmButton.setOnAction((ActionEvent event) -> {
            btnConfirmPressed(event);
        });
        confirmButton.setText("Confirm");

        cancelButton.setCancelButton(true);
        cancelButton.setMnemonicParsing(false);
        cancelButton.setOnAction((ActionEvent event) -> {
            btnCancelPressed(event);
        });
        cancelButton.setText("Cancel");

        headerBox.getChildren().add(infoLabel);
        mainBox.getChildren().add(headerBox);

        formGrid.getChildren().add(linkLabel);
        formGrid.getChildren().add(folderLabel);
        formGrid.getChildren().add(linkField);
        folderRow.getChildren().add(folderField);
        folderRow.getChildren().add(browseButton);
        formGrid.getChildren().add(folderRow);
        formGrid.getColumnConstraints().add(linkColumn);
        formGrid.getColumnConstraints().add(folderColumn);
        formGrid.getRowConstraints().add(firstRow);
        formGrid.getRowConstraints().add(secondRow);
        formGrid.getRowConstraints().add(thirdRow);

        mainBox.getChildren().add(formGrid);

        dialogPane.getChildren().add(mainBox);

        buttonBar.getChildren().add(configButton);
        buttonBar.getChildren().add(spacerLabel);
        buttonBar.getChildren().add(confirmButton);
        buttonBar.getChildren().add(cancelButton);
        dialogPane.getChildren().add(buttonBar);

        // The scene is made once here; the subclass only changes the controls inside it.
        Scene scene = new Scene(dialogPane);
        this.setScene(scene);
    }

    /**
     * Called from the Config button; the subclass decides what is configured.
     */
    protected abstract void onConfigPressed(ActionEvent event);

    protected abstract void btnBrowseDirectoryPressed(ActionEvent event);

    protected abstract void btnConfirmPressed(ActionEvent event);

    protected abstract void btnCancelPressed(ActionEvent event);
}
