/*
 * Builds the link-search dialog, an EditorDialog over LinkFindResult, as one anchor pane holding
 * four bands pinned by anchors. An info label sits at the top, and a status row with progress,
 * cache, log and search controls sits 75 pixels down. The links table spans from 125 pixels below
 * the top to 75 above the bottom, and a bottom bar holds the config, filter, remove and
 * Confirm/Cancel controls. Each of the ten action controls only forwards its event to one abstract
 * handler, so a subclass supplies all behaviour, using the controls exposed as protected fields.
 */
package org.telnevo.app.ui;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

import org.telnevo.app.objects.LinkFindResult;

public abstract class LinksFindBoxBase extends EditorDialog<LinkFindResult> {

    /**
     * Field initializers run before this body, so every control declared below already exists
     * here.
     */
    public LinksFindBoxBase() {

        AnchorPane anchorPane = new AnchorPane();
        anchorPane.setId("AnchorPane");
        anchorPane.setPrefHeight(-1.0);
        anchorPane.setPrefWidth(-1.0);

        // The label is anchored left, right and top but not bottom, so it spans the width at a
        // preferred height of 40 pixels and wraps longer text.
        AnchorPane.setLeftAnchor(infoLabel, 25.0);
        AnchorPane.setRightAnchor(infoLabel, 25.0);
        AnchorPane.setTopAnchor(infoLabel, 25.0);
        infoLabel.setAlignment(Pos.TOP_LEFT);
        infoLabel.setId("lbInfoText");
        infoLabel.setPrefHeight(40.0);
        infoLabel.setPrefWidth(500.0);
        infoLabel.setText("Link search is done automatically. If nothing is found or some download links are missing, click on 'Search Again'. ");
        infoLabel.setWrapText(true);

        // Only the bottom edge is anchored vertically, which keeps the bar 25 pixels above the
        // lower edge; the table's 75-pixel bottom anchor leaves room for it.
        AnchorPane.setBottomAnchor(bottomBar, 25.0);
        AnchorPane.setLeftAnchor(bottomBar, 25.0);
        AnchorPane.setRightAnchor(bottomBar, 25.0);
        bottomBar.setAlignment(Pos.CENTER_RIGHT);
        bottomBar.setPrefWidth(500.0);
        bottomBar.setSpacing(15.0);

        configButton.setId("btnRemoveLinks");
        // A maximum height of Double.MAX_VALUE lets the button stretch to the full height of the
        // bottom bar, like the other buttons in it.
        configButton.setMaxHeight(Double.MAX_VALUE);
        configButton.setMnemonicParsing(false);
        configButton.setOnAction((event) -> {
            btnConfigPressed(event);
        });
        configButton.setText("Config");
        configTooltip.setText("Configure link search options");
        configButton.setTooltip(configTooltip);

        // filterBar is the only growing child of bottomBar, so it absorbs spare width and pushes
        // the removal and confirmation controls to the right.
        HBox.setHgrow(filterBar, Priority.ALWAYS);
        filterBar.setAlignment(Pos.CENTER);
        filterBar.setId("HBox");
        filterBar.setSpacing(5.0);

        filterInputBox.setAlignment(Pos.CENTER);
        filterInputBox.setId("HBox");
        filterInputBox.setSpacing(0.0);

        // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the button keeps its 24-pixel
        // preferred width and will not shrink below 24 in height; only the height can stretch.
        filterLeftButton.setMaxHeight(Double.MAX_VALUE);
        filterLeftButton.setMaxWidth(Double.NEGATIVE_INFINITY);
        filterLeftButton.setMinHeight(Double.NEGATIVE_INFINITY);
        filterLeftButton.setMinWidth(Double.NEGATIVE_INFINITY);
        filterLeftButton.setMnemonicParsing(false);
        filterLeftButton.setOnAction((event) -> {
            btnOptionPressed(event);
        });
        filterLeftButton.setPrefHeight(24.0);
        filterLeftButton.setPrefWidth(24.0);
        // The radii are in CSS order: top-left, top-right, bottom-right, bottom-left, so only the
        // left corners are rounded. With the -2 right margin the button overlaps the
        // square-cornered field, and the regex toggle mirrors this on the right, so the three read
        // as one control.
        filterLeftButton.setStyle("-fx-background-radius: 4 0 0 4;");
        // The text is empty and no graphic is set in this class.
        filterLeftButton.setText("");
        HBox.setMargin(filterLeftButton, new Insets(0.0, -2.0, 0.0, 0.0));

        filterField.setMaxHeight(Double.MAX_VALUE);
        filterField.setPrefWidth(180.0);
        filterField.setPromptText("type here to filter result");
        filterField.setStyle("-fx-background-radius: 0;");
        HBox.setMargin(filterField, new Insets(0.0));

        regexToggle.setId("btnRegex");
        regexToggle.setMaxHeight(Double.MAX_VALUE);
        regexToggle.setMaxWidth(Double.NEGATIVE_INFINITY);
        regexToggle.setMinHeight(Double.NEGATIVE_INFINITY);
        regexToggle.setMinWidth(Double.NEGATIVE_INFINITY);
        regexToggle.setMnemonicParsing(false);
        regexToggle.setOnAction((event) -> {
            btnRegexPressed(event);
        });
        regexToggle.setPrefHeight(24.0);
        regexToggle.setPrefWidth(24.0);
        regexToggle.setStyle("-fx-background-radius: 0 4 4 0;");
        regexToggle.setText("");
        HBox.setMargin(regexToggle, new Insets(0.0, 0.0, 0.0, -2.0));

        // Starts at "Left: 0"; its width stays between 60 and 100 pixels, and wrapping lets longer
        // text break onto a second line.
        filterCountLabel.setId("lbFilter");
        filterCountLabel.setMaxHeight(Double.MAX_VALUE);
        filterCountLabel.setMaxWidth(100.0);
        filterCountLabel.setMinWidth(60.0);
        filterCountLabel.setText("Left: 0");
        filterCountLabel.setWrapText(true);
        HBox.setMargin(filterCountLabel, new Insets(0.0, 0.0, 0.0, 8.0));

        removeLinksButton.setMaxHeight(Double.MAX_VALUE);
        removeLinksButton.setMnemonicParsing(false);
        removeLinksButton.setOnAction((event) -> {
            btnRemoveLinksPressed(event);
        });
        removeLinksButton.setText("Remove Links");
        removeLinksTooltip.setText("Remove selected links from the table");
        removeLinksButton.setTooltip(removeLinksTooltip);

        confirmBar.setAlignment(Pos.CENTER);
        confirmBar.setId("HBox");
        confirmBar.setSpacing(5.0);

        confirmButton.setMaxHeight(Double.MAX_VALUE);
        confirmButton.setMnemonicParsing(false);
        confirmButton.setOnAction((event) -> {
            btnConfirmPressed(event);
        });
        confirmButton.setText("Confirm");

        cancelButton.setMaxHeight(Double.MAX_VALUE);
        cancelButton.setMnemonicParsing(false);
        cancelButton.setOnAction((event) -> {
            btnCancelPressed(event);
        });
        cancelButton.setText("Cancel");

        AnchorPane.setLeftAnchor(searchStatusBox, 25.0);
        AnchorPane.setRightAnchor(searchStatusBox, 25.0);
        AnchorPane.setTopAnchor(searchStatusBox, 75.0);
        searchStatusBox.setAlignment(Pos.TOP_LEFT);
        // A maximum width of USE_PREF_SIZE ties the row's maximum width to its 650-pixel preferred
        // width.
        searchStatusBox.setMaxWidth(Double.NEGATIVE_INFINITY);
        searchStatusBox.setPrefWidth(650.0);
        searchStatusBox.setSpacing(15.0);

        // Max height and min width at USE_PREF_SIZE keep the indicator at its preferred size, so
        // it neither stretches to the row height nor shrinks. Progress 0.0 makes it determinate
        // and empty; a negative value would make it spin indeterminately.
        progressIndicator.setMaxHeight(Double.NEGATIVE_INFINITY);
        progressIndicator.setMinWidth(Double.NEGATIVE_INFINITY);
        progressIndicator.setProgress(0.0);

        // statusBox grows within searchStatusBox, and findingLabel grows within statusBox with an
        // unlimited maximum width. The label therefore takes the leftover space and rightStatusBox
        // stays at the right end.
        HBox.setHgrow(statusBox, Priority.ALWAYS);
        statusBox.setAlignment(Pos.TOP_CENTER);
        statusBox.setId("HBox");
        statusBox.setMaxWidth(Double.MAX_VALUE);
        statusBox.setSpacing(5.0);

        HBox.setHgrow(findingLabel, Priority.ALWAYS);
        findingLabel.setMaxWidth(Double.MAX_VALUE);
        findingLabel.setMinWidth(-1.0);
        findingLabel.setText("Finding download links...");
        // The tooltip wraps at 600 pixels wide and at most 500 high, so long status text stays
        // readable when hovering over the label.
        findingTooltip.setMaxHeight(500.0);
        findingTooltip.setMaxWidth(600.0);
        findingTooltip.setPrefWidth(600.0);
        findingTooltip.setText("Empty Tooltip");
        findingTooltip.setWrapText(true);
        findingLabel.setTooltip(findingTooltip);

        rightStatusBox.setAlignment(Pos.TOP_RIGHT);
        rightStatusBox.setId("HBox");
        rightStatusBox.setSpacing(5.0);

        cacheButtonsBox.setAlignment(Pos.TOP_RIGHT);
        cacheButtonsBox.setId("HBox");
        cacheButtonsBox.setSpacing(5.0);

        clearCacheButton.setMnemonicParsing(false);
        clearCacheButton.setOnAction((event) -> {
            btnClearCachePressed(event);
        });
        // The cache and log buttons carry one-letter captions; their tooltips hold the full
        // description.
        clearCacheButton.setText("C");
        clearCacheTooltip.setText("Clears the cache so that next link search won't use cached responses that have become stale");
        clearCacheButton.setTooltip(clearCacheTooltip);

        viewLogButton.setId("btnClearCache");
        viewLogButton.setMnemonicParsing(false);
        viewLogButton.setOnAction((event) -> {
            btnViewLogPressed(event);
        });
        viewLogButton.setText("L");
        viewLogTooltip.setText("View log report for link search");
        viewLogButton.setTooltip(viewLogTooltip);

        searchButtonStack.setAlignment(Pos.TOP_LEFT);
        searchButtonStack.setId("StackPane");

        // Stop and Search share searchButtonStack. Nothing here hides either, so Search, added
        // last, is drawn over Stop; both have a minimum width of 75 and no maximum, so they take
        // the same width.
        stopButton.setId("btnSearchAgain");
        stopButton.setMaxWidth(Double.MAX_VALUE);
        stopButton.setMinWidth(75.0);
        stopButton.setMnemonicParsing(false);
        stopButton.setOnAction((event) -> {
            btnStopPressed(event);
        });
        stopButton.setText("Stop");

        searchButton.setId("btnSearchAgain");
        searchButton.setMaxWidth(Double.MAX_VALUE);
        searchButton.setMinWidth(75.0);
        searchButton.setMnemonicParsing(false);
        searchButton.setOnAction((event) -> {
            btnSearchPressed(event);
        });
        searchButton.setText("Search");

        // Anchors at 125 from the top and 75 from the bottom make the table area stretch with the
        // window between the status row and the bottom bar. Its preferred 200 by 300 only feeds
        // the anchor pane's computed preferred size.
        AnchorPane.setBottomAnchor(contentPane, 75.0);
        AnchorPane.setLeftAnchor(contentPane, 25.0);
        AnchorPane.setRightAnchor(contentPane, 25.0);
        AnchorPane.setTopAnchor(contentPane, 125.0);
        contentPane.setPrefHeight(300.0);
        contentPane.setPrefWidth(200.0);

        // fitToHeight and fitToWidth resize the table to the viewport, so the ScrollPane scrolls
        // only when the table's minimum size exceeds that viewport.
        tableScroll.setFitToHeight(true);
        tableScroll.setFitToWidth(true);
        tableScroll.setPrefHeight(200.0);
        tableScroll.setPrefWidth(200.0);

        linksTable.setPrefHeight(200.0);
        linksTable.setPrefWidth(200.0);

        firstColumn.setPrefWidth(75.0);
        firstColumn.setText("Column X");

        secondColumn.setPrefWidth(75.0);
        secondColumn.setText("Column X");

        tableScroll.setContent(linksTable);
        contentPane.setCenter(tableScroll);

        // Nodes join anchorPane in this order, which is also the painting order: info label,
        // bottom bar, status row, and last the table area, drawn on top if the bands overlap.
        anchorPane.getChildren().add(infoLabel);

        bottomBar.getChildren().add(configButton);
        filterInputBox.getChildren().add(filterLeftButton);
        filterInputBox.getChildren().add(filterField);
        filterInputBox.getChildren().add(regexToggle);
        filterBar.getChildren().add(filterInputBox);
        filterBar.getChildren().add(filterCountLabel);
        bottomBar.getChildren().add(filterBar);
        bottomBar.getChildren().add(removeLinksButton);
        confirmBar.getChildren().add(confirmButton);
        confirmBar.getChildren().add(cancelButton);
        bottomBar.getChildren().add(confirmBar);
        anchorPane.getChildren().add(bottomBar);

        // The status row nests as the progress indicator followed by statusBox, which holds the
        // finding label and rightStatusBox. rightStatusBox in turn holds the C/L pair followed by
        // the stacked Stop/Search buttons.
        searchStatusBox.getChildren().add(progressIndicator);
        statusBox.getChildren().add(findingLabel);
        cacheButtonsBox.getChildren().add(clearCacheButton);
        cacheButtonsBox.getChildren().add(viewLogButton);
        rightStatusBox.getChildren().add(cacheButtonsBox);
        searchButtonStack.getChildren().add(stopButton);
        searchButtonStack.getChildren().add(searchButton);
        rightStatusBox.getChildren().add(searchButtonStack);
        statusBox.getChildren().add(rightStatusBox);
        searchStatusBox.getChildren().add(statusBox);
        anchorPane.getChildren().add(searchStatusBox);

        linksTable.getColumns().add(firstColumn);
        linksTable.getColumns().add(secondColumn);
        anchorPane.getChildren().add(contentPane);
        setScene(new Scene(anchorPane));
    }

    /**
     * Protected final fields let subclasses reach every control directly, for example to fill the
     * table, update labels or switch button visibility.
     */
    protected final Label infoLabel = new Label();
    protected final HBox bottomBar = new HBox();
    protected final Button configButton = new Button();
    protected final Tooltip configTooltip = new Tooltip();
    protected final HBox filterBar = new HBox();
    protected final HBox filterInputBox = new HBox();
    protected final Button filterLeftButton = new Button();
    protected final TextField filterField = new TextField();
    protected final ToggleButton regexToggle = new ToggleButton();
    protected final Label filterCountLabel = new Label();
    protected final Button removeLinksButton = new Button();
    protected final Tooltip removeLinksTooltip = new Tooltip();
    protected final HBox confirmBar = new HBox();
    protected final Button confirmButton = new Button();
    protected final Button cancelButton = new Button();
    protected final HBox searchStatusBox = new HBox();
    protected final ProgressIndicator progressIndicator = new ProgressIndicator();
    protected final HBox statusBox = new HBox();
    protected final Label findingLabel = new Label();
    protected final Tooltip findingTooltip = new Tooltip();
    protected final HBox rightStatusBox = new HBox();
    protected final HBox cacheButtonsBox = new HBox();
    protected final Button clearCacheButton = new Button();
    protected final Tooltip clearCacheTooltip = new Tooltip();
    protected final Button viewLogButton = new Button();
    protected final Tooltip viewLogTooltip = new Tooltip();
    protected final StackPane searchButtonStack = new StackPane();
    protected final Button stopButton = new Button();
    protected final Button searchButton = new Button();
    protected final BorderPane contentPane = new BorderPane();
    protected final ScrollPane tableScroll = new ScrollPane();
    protected final TableView linksTable = new TableView();
    protected final TableColumn firstColumn = new TableColumn();
    protected final TableColumn secondColumn = new TableColumn();

    /**
     * The handlers below are called, in this order, by the config button, the filter's left
     * button, the regex toggle, Remove Links, Confirm, Cancel, C, L, Stop and Search.
     */
    protected abstract void btnConfigPressed(ActionEvent event);

    protected abstract void btnOptionPressed(ActionEvent event);

    protected abstract void btnRegexPressed(ActionEvent event);

    protected abstract void btnRemoveLinksPressed(ActionEvent event);

    protected abstract void btnConfirmPressed(ActionEvent event);

    protected abstract void btnCancelPressed(ActionEvent event);

    protected abstract void btnClearCachePressed(ActionEvent event);

    protected abstract void btnViewLogPressed(ActionEvent event);

    protected abstract void btnStopPressed(ActionEvent event);

    protected abstract void btnSearchPressed(ActionEvent event);

}
