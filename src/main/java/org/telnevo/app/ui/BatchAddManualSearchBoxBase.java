/*
 * Builds, in code, the fixed layout of a dialog that edits a BatchSettings from links found on a
 * web page. The layout has an address and save-folder form with Search and Stop buttons, a
 * progress bar with a status line, a filter bar, a two-column link table, and Confirm and Cancel
 * buttons. The constructor first sets the look and placement of each node, then attaches children
 * from the inside out and puts the root pane into a new Scene. Every control is a protected final
 * field, so a subclass can read and change it. Each button forwards its click to an abstract
 * handler that the subclass supplies.
 */
package org.telnevo.app.ui;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.telnevo.app.objects.BatchSettings;
import org.telnevo.app.ui.manualsearch.LinkItem;

/**
 * Holds only layout; behaviour comes from the nine abstract handlers. All nodes are created in
 * field initializers, so they already exist when the constructor body configures and connects
 * them.
 */
public abstract class BatchAddManualSearchBoxBase extends EditorDialog<BatchSettings> {
    protected final VBox mainBox = new VBox();
    protected final HBox descriptionBox = new HBox();
    protected final Label infoLabel = new Label();
    protected final VBox inputBox = new VBox();
    protected final GridPane inputGrid = new GridPane();
    protected final Label addressLabel = new Label();
    protected final Tooltip addressTooltip = new Tooltip();
    protected final Label folderLabel = new Label();
    protected final Tooltip folderTooltip = new Tooltip();
    protected final TextField addressField = new TextField();
    protected final HBox folderBox = new HBox();
    protected final TextField folderField = new TextField();
    protected final Button browseButton = new Button();
    protected final HBox searchButtonBox = new HBox();
    /**
     * Holds the Stop and Search buttons in one cell. The child added last, searchButton, is drawn
     * on top, so Stop can only be seen and clicked while searchButton is hidden or out of the way.
     */
    protected final StackPane searchStack = new StackPane();
    protected final Button stopButton = new Button();
    protected final Button searchButton = new Button();
    /**
     * Three column constraints (labels, inputs, search buttons) and two row constraints; the grid
     * applies them by position, in the order they are added near the end of the constructor.
     */
    protected final ColumnConstraints firstColumnConstraints = new ColumnConstraints();
    protected final ColumnConstraints secondColumnConstraints = new ColumnConstraints();
    protected final ColumnConstraints thirdColumnConstraints = new ColumnConstraints();
    protected final RowConstraints firstRowConstraints = new RowConstraints();
    protected final RowConstraints secondRowConstraints = new RowConstraints();
    protected final HBox spacerBox = new HBox();
    protected final VBox progressBox = new VBox();
    protected final ProgressBar progressBar = new ProgressBar();
    protected final HBox statusLineBox = new HBox();
    protected final Label statusLabel = new Label();
    protected final HBox filterBar = new HBox();
    protected final HBox filterLeftBox = new HBox();
    protected final Label filterLabel = new Label();
    protected final TextField filterField = new TextField();
    protected final ToggleButton regexToggle = new ToggleButton();
    protected final Label itemCountLabel = new Label();
    protected final HBox filterActionsBox = new HBox();
    protected final Button customNamesButton = new Button();
    protected final Button removeLinksButton = new Button();
    protected final Button clearCacheButton = new Button();
    protected final VBox tableBox = new VBox();
    /**
     * Rows are LinkItem objects; the two columns are raw TableColumn types and nothing here sets
     * what their cells show.
     */
    protected final TableView<LinkItem> linkTable = new TableView<LinkItem>();
    protected final TableColumn firstColumn = new TableColumn();
    protected final TableColumn secondColumn = new TableColumn();
    protected final HBox bottomBar = new HBox();
    protected final Label bottomSpacerLabel = new Label();
    protected final Button confirmButton = new Button();
    protected final Button cancelButton = new Button();

    /**
     * The add order inside each container is the on-screen order: top to bottom in a VBox and left
     * to right in an HBox. The tree is wrapped in a Scene only as the last step.
     */
    public BatchAddManualSearchBoxBase() {
        // dialogPane is inherited from EditorDialog; here it becomes a 940 by 620 anchor pane that
        // is used as the scene root at the end.
        dialogPane = new AnchorPane();
        dialogPane.setId("AnchorPane");
        dialogPane.setPrefHeight(620.0);
        dialogPane.setPrefWidth(940.0);
        // Anchoring all four sides at 25 keeps a 25-pixel margin on each side, so mainBox
        // stretches with the window and its own pref size of 200 by 100 is overruled by the
        // anchors.
        AnchorPane.setBottomAnchor(mainBox, 25.0);
        AnchorPane.setLeftAnchor(mainBox, 25.0);
        AnchorPane.setRightAnchor(mainBox, 25.0);
        AnchorPane.setTopAnchor(mainBox, 25.0);
        mainBox.setPrefHeight(200.0);
        mainBox.setPrefWidth(100.0);
        mainBox.setSpacing(15.0);
        // -1.0 is Region.USE_COMPUTED_SIZE, so the box takes its size from its content.
        descriptionBox.setPrefHeight(-1.0);
        descriptionBox.setPrefWidth(-1.0);
        infoLabel.setText("Enter the link address of the target web page, enter save folder and then click 'Search' to find all anchor/hyperlinks in the given url");
        infoLabel.setWrapText(true);
        inputBox.setAlignment(javafx.geometry.Pos.TOP_LEFT);
        inputBox.setId("VBox");
        inputBox.setSpacing(5.0);
        inputGrid.setHgap(10.0);
        inputGrid.setId("gbDataEntryArea");
        // Labels go in column 0, the address field and the folder row in column 1, and the search
        // buttons in column 2 across both rows.
        GridPane.setColumnIndex(addressLabel, 0);
        GridPane.setRowIndex(addressLabel, 0);
        addressLabel.setText("Link Address");
        addressTooltip.setText("The url address e.g. http://www.abc.com/page27.html");
        addressLabel.setTooltip(addressTooltip);
        GridPane.setColumnIndex(folderLabel, 0);
        GridPane.setRowIndex(folderLabel, 1);
        folderLabel.setId("lbParentSaveDirectory");
        folderLabel.setText("Save Folder");
        folderTooltip.setText("Where you want to save the links found");
        folderLabel.setTooltip(folderTooltip);
        GridPane.setColumnIndex(addressField, 1);
        GridPane.setRowIndex(addressField, 0);
        addressField.setMaxHeight(-1.0);
        addressField.setMaxWidth(-1.0);
        addressField.setPrefWidth(400.0);
        GridPane.setColumnIndex(folderBox, 1);
        GridPane.setRowIndex(folderBox, 1);
        folderBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        folderBox.setId("HBox");
        folderBox.setSpacing(5.0);
        // Letting the folder field grow inside its HBox gives it all the width that the Browse
        // button does not use.
        HBox.setHgrow(folderField, javafx.scene.layout.Priority.ALWAYS);
        folderField.setId("tfParentSaveDirectory");
        folderField.setMaxHeight(-1.0);
        folderField.setMaxWidth(-1.0);
        folderField.setPrefWidth(320.0);
        browseButton.setMnemonicParsing(false);
        // Method references bind to this object, so a click calls the subclass override; clicks
        // can only happen after construction, when subclass fields are set.
        browseButton.setOnAction(this::btnBrowseDirectoryPressed);
        browseButton.setText("Browse");
        GridPane.setColumnIndex(searchButtonBox, 2);
        GridPane.setRowIndex(searchButtonBox, 0);
        // A row span of 2 makes the button box as tall as both input rows together.
        GridPane.setRowSpan(searchButtonBox, 2);
        searchButtonBox.setPrefHeight(20.0);
        searchButtonBox.setPrefWidth(60.0);
        searchButtonBox.setSpacing(10.0);
        searchStack.setId("StackPane");
        stopButton.setId("btnSearch");
        // Unlimited max sizes let the button fill the stack cell; searchButton has the same size
        // settings, so the two buttons overlap exactly.
        stopButton.setMaxHeight(Double.MAX_VALUE);
        stopButton.setMaxWidth(Double.MAX_VALUE);
        stopButton.setMinHeight(60.0);
        stopButton.setMinWidth(60.0);
        stopButton.setMnemonicParsing(false);
        stopButton.setOnAction(this::btnStopPressed);
        stopButton.setText("Stop");
        searchButton.setMaxHeight(Double.MAX_VALUE);
        searchButton.setMaxWidth(Double.MAX_VALUE);
        searchButton.setMinHeight(60.0);
        searchButton.setMinWidth(60.0);
        searchButton.setMnemonicParsing(false);
        searchButton.setOnAction(this::btnSearchPressed);
        searchButton.setText("Search");
        // Columns 0 and 2 never grow, so when the dialog widens only column 1, which holds the
        // text fields, takes the extra width.
        firstColumnConstraints.setHgrow(javafx.scene.layout.Priority.NEVER);
        firstColumnConstraints.setMinWidth(10.0);
        firstColumnConstraints.setPrefWidth(-1.0);
        secondColumnConstraints.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
        secondColumnConstraints.setMinWidth(10.0);
        secondColumnConstraints.setPrefWidth(-1.0);
        thirdColumnConstraints.setHgrow(javafx.scene.layout.Priority.NEVER);
        thirdColumnConstraints.setMinWidth(10.0);
        // Each row is at most 30 pixels tall, so the two spanned rows give 30 + 30 = 60, matching
        // the 60-pixel minimum height of the Search and Stop buttons.
        firstRowConstraints.setMaxHeight(30.0);
        firstRowConstraints.setMinHeight(10.0);
        firstRowConstraints.setPrefHeight(30.0);
        firstRowConstraints.setVgrow(javafx.scene.layout.Priority.SOMETIMES);
        secondRowConstraints.setMaxHeight(30.0);
        secondRowConstraints.setMinHeight(10.0);
        secondRowConstraints.setPrefHeight(30.0);
        secondRowConstraints.setVgrow(javafx.scene.layout.Priority.SOMETIMES);
        spacerBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        spacerBox.setId("HBox");
        spacerBox.setMaxWidth(Double.MAX_VALUE);
        // spacerBox has no children; its 15-pixel minimum height adds space under the grid.
        spacerBox.setMinHeight(15.0);
        spacerBox.setSpacing(5.0);
        progressBox.setAlignment(javafx.geometry.Pos.CENTER);
        progressBox.setId("VBox");
        progressBox.setSpacing(8.0);
        progressBar.setMaxWidth(Double.MAX_VALUE);
        progressBar.setMinHeight(-1.0);
        progressBar.setPrefHeight(20.0);
        progressBar.setPrefWidth(-1.0);
        // The bar starts empty at 0 and stretches across the full width because its max width is
        // unlimited.
        progressBar.setProgress(0.0);
        progressBar.setVisible(true);
        statusLineBox.setPrefHeight(-1.0);
        statusLineBox.setPrefWidth(-1.0);
        statusLabel.setId("lbSearchProgress");
        statusLabel.setText("Search status is displayed here");
        statusLabel.setWrapText(true);
        filterBar.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        filterBar.setId("hbCenter");
        filterBar.setPrefHeight(-1.0);
        filterBar.setPrefWidth(-1.0);
        filterBar.setSpacing(8.0);
        filterLeftBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        filterLeftBox.setId("HBox");
        filterLeftBox.setMaxHeight(Double.MAX_VALUE);
        filterLeftBox.setSpacing(5.0);
        filterLabel.setMaxHeight(Double.MAX_VALUE);
        filterLabel.setText("Filter");
        filterLabel.setWrapText(true);
        filterField.setMaxHeight(Double.MAX_VALUE);
        filterField.setPrefWidth(230.0);
        filterField.setPromptText("type here to filter result");
        regexToggle.setId("btnRegex");
        // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so min and max both equal the 24 by 24
        // pref size and the toggle stays a fixed square with no text.
        regexToggle.setMaxHeight(Double.NEGATIVE_INFINITY);
        regexToggle.setMaxWidth(Double.NEGATIVE_INFINITY);
        regexToggle.setMinHeight(Double.NEGATIVE_INFINITY);
        regexToggle.setMinWidth(Double.NEGATIVE_INFINITY);
        regexToggle.setMnemonicParsing(false);
        regexToggle.setOnAction(this::btnRegexPressed);
        regexToggle.setPrefHeight(24.0);
        regexToggle.setPrefWidth(24.0);
        regexToggle.setText("");
        itemCountLabel.setId("lbFilter");
        itemCountLabel.setMaxHeight(Double.MAX_VALUE);
        itemCountLabel.setText("0 items left");
        itemCountLabel.setWrapText(true);
        // A left inset of 15 separates the item count from the regex toggle.
        HBox.setMargin(itemCountLabel, new javafx.geometry.Insets(0.0, 0.0, 0.0, 15.0));
        // filterActionsBox has no children but grows with ALWAYS, so it takes the spare width of
        // the filter bar and pushes the three buttons added after it to the right end.
        HBox.setHgrow(filterActionsBox, javafx.scene.layout.Priority.ALWAYS);
        filterActionsBox.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        filterActionsBox.setId("HBox");
        filterActionsBox.setMaxHeight(Double.MAX_VALUE);
        filterActionsBox.setSpacing(5.0);
        customNamesButton.setId("btnRemoveLinks");
        customNamesButton.setMaxHeight(Double.MAX_VALUE);
        customNamesButton.setMnemonicParsing(false);
        customNamesButton.setOnAction(this::btnCustomNamesPressed);
        customNamesButton.setText("Custom names");
        removeLinksButton.setMaxHeight(Double.MAX_VALUE);
        removeLinksButton.setMnemonicParsing(false);
        removeLinksButton.setOnAction(this::btnRemoveLinksPressed);
        removeLinksButton.setText("Remove links");
        clearCacheButton.setMaxHeight(Double.MAX_VALUE);
        clearCacheButton.setMnemonicParsing(false);
        clearCacheButton.setOnAction(this::btnClearCachePressed);
        clearCacheButton.setText("Clear cache");
        // Vgrow ALWAYS on both the table box and the table gives the table all extra height when
        // the dialog is enlarged; the other children of mainBox keep their preferred heights.
        javafx.scene.layout.VBox.setVgrow(tableBox, javafx.scene.layout.Priority.ALWAYS);
        tableBox.setId("vbTableArea");
        tableBox.setPrefHeight(50.0);
        tableBox.setPrefWidth(100.0);
        javafx.scene.layout.VBox.setVgrow(linkTable, javafx.scene.layout.Priority.ALWAYS);
        linkTable.setPrefHeight(200.0);
        linkTable.setPrefWidth(200.0);
        firstColumn.setPrefWidth(75.0);
        firstColumn.setText("Column X");
        secondColumn.setPrefWidth(75.0);
        secondColumn.setText("Column X");
        bottomBar.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        bottomBar.setPrefWidth(417.0);
        bottomBar.setSpacing(15.0);
        // The empty label grows to fill the bottom bar, pushing Confirm and Cancel to the right.
        HBox.setHgrow(bottomSpacerLabel, javafx.scene.layout.Priority.ALWAYS);
        bottomSpacerLabel.setMaxWidth(Double.MAX_VALUE);
        bottomSpacerLabel.setText("");
        // Because Confirm is not the default button, Enter in a field does not confirm. Cancel is
        // the cancel button, so Escape fires btnCancelPressed.
        confirmButton.setDefaultButton(false);
        confirmButton.setMnemonicParsing(false);
        confirmButton.setOnAction(this::btnConfirmPressed);
        confirmButton.setText("Confirm");
        cancelButton.setCancelButton(true);
        cancelButton.setMnemonicParsing(false);
        cancelButton.setOnAction(this::btnCancelPressed);
        cancelButton.setText("Cancel");
        descriptionBox.getChildren().add(infoLabel);
        mainBox.getChildren().add(descriptionBox);
        inputGrid.getChildren().add(addressLabel);
        inputGrid.getChildren().add(folderLabel);
        inputGrid.getChildren().add(addressField);
        folderBox.getChildren().add(folderField);
        folderBox.getChildren().add(browseButton);
        inputGrid.getChildren().add(folderBox);
        searchStack.getChildren().add(stopButton);
        searchStack.getChildren().add(searchButton);
        searchButtonBox.getChildren().add(searchStack);
        inputGrid.getChildren().add(searchButtonBox);
        // Constraints apply by index, so the first one added governs column 0 and the first row
        // constraint governs row 0.
        inputGrid.getColumnConstraints().add(firstColumnConstraints);
        inputGrid.getColumnConstraints().add(secondColumnConstraints);
        inputGrid.getColumnConstraints().add(thirdColumnConstraints);
        inputGrid.getRowConstraints().add(firstRowConstraints);
        inputGrid.getRowConstraints().add(secondRowConstraints);
        inputBox.getChildren().add(inputGrid);
        inputBox.getChildren().add(spacerBox);
        mainBox.getChildren().add(inputBox);
        progressBox.getChildren().add(progressBar);
        statusLineBox.getChildren().add(statusLabel);
        progressBox.getChildren().add(statusLineBox);
        mainBox.getChildren().add(progressBox);
        filterLeftBox.getChildren().add(filterLabel);
        filterLeftBox.getChildren().add(filterField);
        filterLeftBox.getChildren().add(regexToggle);
        filterLeftBox.getChildren().add(itemCountLabel);
        filterBar.getChildren().add(filterLeftBox);
        filterBar.getChildren().add(filterActionsBox);
        filterBar.getChildren().add(customNamesButton);
        filterBar.getChildren().add(removeLinksButton);
        filterBar.getChildren().add(clearCacheButton);
        mainBox.getChildren().add(filterBar);
        linkTable.getColumns().add(firstColumn);
        linkTable.getColumns().add(secondColumn);
        tableBox.getChildren().add(linkTable);
        mainBox.getChildren().add(tableBox);
        bottomBar.getChildren().add(bottomSpacerLabel);
        bottomBar.getChildren().add(confirmButton);
        bottomBar.getChildren().add(cancelButton);
        mainBox.getChildren().add(bottomBar);
        dialogPane.getChildren().add(mainBox);
        // setScene comes from the inherited dialog class; the scene is built only after the whole
        // node tree is complete.
        setScene(new javafx.scene.Scene(dialogPane));
    }

    /**
     * Handlers bound to the buttons in the constructor; each concrete dialog decides what its
     * buttons do.
     */
    protected abstract void btnBrowseDirectoryPressed(javafx.event.ActionEvent event);
    protected abstract void btnStopPressed(javafx.event.ActionEvent event);
    protected abstract void btnSearchPressed(javafx.event.ActionEvent event);
    protected abstract void btnRegexPressed(javafx.event.ActionEvent event);
    protected abstract void btnCustomNamesPressed(javafx.event.ActionEvent event);
    protected abstract void btnRemoveLinksPressed(javafx.event.ActionEvent event);
    protected abstract void btnClearCachePressed(javafx.event.ActionEvent event);
    protected abstract void btnConfirmPressed(javafx.event.ActionEvent event);
    protected abstract void btnCancelPressed(javafx.event.ActionEvent event);
}
