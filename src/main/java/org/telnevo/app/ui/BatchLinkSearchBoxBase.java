/*
 * Builds, in code, the full node tree of a dialog for a batch link search over a LinkBatch, and
 * leaves every action to a subclass. The constructor first sets size, text and growth rules on the
 * nodes made by the field initializers. It then nests them bottom-up into three fixed tabs
 * (current downloads, failed downloads, search summary), placed between an info line on top and a
 * footer of buttons. Finally it wraps the root pane in a Scene. Each button's action is bound by
 * method reference to one of the abstract handlers, so a subclass supplies the behavior and
 * reaches tables and labels through the protected fields.
 */
package org.telnevo.app.ui;

import javafx.event.ActionEvent;
import javafx.geometry.Orientation;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.telnevo.app.objects.LinkBatch;

/**
 * Abstract because the twelve button handlers below have no body here. A concrete subclass must
 * implement all twelve, and in return it inherits a dialog that is fully laid out, whose nodes it
 * reaches through the protected fields.
 */
public abstract class BatchLinkSearchBoxBase extends EditorDialog<LinkBatch> {

    /**
     * Every node is created by its field initializer, which runs before the constructor body, so
     * the constructor only configures and nests objects that already exist. The references are
     * final, so a subclass can change what a node shows but cannot swap a node out of the tree.
     */
    protected final VBox mainBox = new VBox();
    protected final HBox infoBox = new HBox();
    protected final Label infoLabel = new Label();
    protected final HBox tabsBox = new HBox();
    protected final TabPane tabPane = new TabPane();
    protected final Tab currentTab = new Tab();
    protected final AnchorPane currentContent = new AnchorPane();
    protected final BorderPane currentBorder = new BorderPane();
    protected final ScrollPane currentScroll = new ScrollPane();
    /**
     * Each table gets two columns in the constructor but no cell value factory, so whatever fills
     * these tables has to set one before rows show any values.
     */
    protected final TableView currentTable = new TableView();
    protected final TableColumn currentColumn1 = new TableColumn();
    protected final TableColumn currentColumn2 = new TableColumn();
    protected final HBox currentTopBar = new HBox();
    protected final VBox cancelBox = new VBox();
    protected final ProgressIndicator progressIndicator = new ProgressIndicator();
    protected final Button cancelButton = new Button();
    protected final Separator separator = new Separator();
    protected final VBox topBox = new VBox();
    protected final HBox statusBox = new HBox();
    protected final Label statusLabel = new Label();
    protected final HBox summaryRow = new HBox();
    protected final VBox totalsBox = new VBox();
    protected final HBox totalFoundRow = new HBox();
    protected final Label totalFoundCaption = new Label();
    protected final Label totalFoundValue = new Label();
    protected final HBox downloadedRow = new HBox();
    protected final Label downloadedCaption = new Label();
    protected final Label downloadedValue = new Label();
    protected final VBox linksBox = new VBox();
    protected final VBox ancBox = new VBox();
    protected final HBox linksFoundRow = new HBox();
    protected final Label linksFoundLabel = new Label();
    protected final HBox ancRow = new HBox();
    protected final Label ancLabel = new Label();
    /**
     * The one text field in the dialog; it sits in the Current Downloads tab, to the right of its
     * Anc: label.
     */
    protected final TextField ancField = new TextField();
    protected final Tab failedTab = new Tab();
    protected final VBox failedContent = new VBox();
    protected final HBox failedSummaryRow = new HBox();
    protected final VBox failedCountsBox = new VBox();
    protected final Label completedLabel = new Label();
    protected final Label failedCountLabel = new Label();
    protected final VBox failedListBox = new VBox();
    protected final HBox failedListHeader = new HBox();
    protected final Label failedListHint = new Label();
    protected final HBox failedListButtons = new HBox();
    protected final Button removeFailedButton = new Button();
    protected final Button rerunFailedButton = new Button();
    protected final ScrollPane failedScroll = new ScrollPane();
    protected final TableView failedTable = new TableView();
    protected final TableColumn failedColumn1 = new TableColumn();
    protected final TableColumn failedColumn2 = new TableColumn();
    protected final VBox failedDetailBox = new VBox();
    protected final HBox failedReasonHeader = new HBox();
    protected final Label failedReasonCaption = new Label();
    protected final HBox failedReasonRow = new HBox();
    protected final Label failedReasonLabel = new Label();
    protected final Tab summaryTab = new Tab();
    protected final VBox summaryContent = new VBox();
    protected final HBox summaryTopRow = new HBox();
    protected final VBox summaryCountsBox = new VBox();
    protected final Label processedLabel = new Label();
    protected final Label summaryFailedLabel = new Label();
    protected final VBox summaryListBox = new VBox();
    protected final HBox summaryListHeader = new HBox();
    protected final Label summaryListHint = new Label();
    protected final HBox summaryListButtons = new HBox();
    protected final Button removeSummaryButton = new Button();
    protected final Button copyLinksButton = new Button();
    protected final ScrollPane summaryScroll = new ScrollPane();
    protected final TableView summaryTable = new TableView();
    protected final TableColumn summaryColumn1 = new TableColumn();
    protected final TableColumn summaryColumn2 = new TableColumn();
    protected final VBox summaryDetailBox = new VBox();
    protected final HBox summaryReasonHeader = new HBox();
    protected final Label summaryReasonCaption = new Label();
    protected final HBox summaryReasonRow = new HBox();
    protected final Label summaryReasonLabel = new Label();
    protected final HBox footerRow = new HBox();
    protected final HBox actionRow = new HBox();
    protected final Button addLinksButton = new Button();
    protected final Button optionsButton = new Button();
    protected final Button clearCacheButton = new Button();
    protected final Button logButton = new Button();
    protected final Label messageLabel = new Label();
    protected final HBox acceptRow = new HBox();
    protected final Button rerunButton = new Button();
    protected final Button acceptButton = new Button();
    protected final Button cancelDialogButton = new Button();


    /**
     * Bound to cancelButton inside the Current Downloads tab. A click there calls it, while Escape
     * reaches btnCancelPressed through cancelDialogButton.
     */
    protected abstract void onCancelDownloads(ActionEvent event);

    /**
     * Bound to the Remove button in the header above failedTable.
     */
    protected abstract void removeFailedLinks(ActionEvent event);

    /**
     * Bound to the Re-run button above failedTable. This is a separate button from the footer's
     * Re-run button, whose handler is rerunSearch.
     */
    protected abstract void rerunFailedLinks(ActionEvent event);

    /**
     * Bound to the Remove button above summaryTable. It shares its label with removeFailedButton
     * but has its own handler.
     */
    protected abstract void removeSummaryLinks(ActionEvent event);

    /**
     * Bound to copyLinksButton in the Search Summary tab.
     */
    protected abstract void copyLinksToClipboard(ActionEvent event);

    /**
     * Bound to addLinksButton, the first button in the footer's left group.
     */
    protected abstract void addSearchLinks(ActionEvent event);

    /**
     * Bound to optionsButton, the second button of the footer's left group.
     */
    protected abstract void showOptions(ActionEvent event);

    /**
     * Bound to clearCacheButton in the footer's left group.
     */
    protected abstract void clearCache(ActionEvent event);

    /**
     * Bound to logButton, the last of the four buttons on the left of the footer.
     */
    protected abstract void showLog(ActionEvent event);

    /**
     * Bound to the footer's Re-run button, which stands to the left of Accept.
     */
    protected abstract void rerunSearch(ActionEvent event);

    /**
     * Bound to acceptButton. That button is not a default button, so pressing Enter does not reach
     * this handler through it.
     */
    protected abstract void btnAcceptPressed(ActionEvent event);

    /**
     * Bound to cancelDialogButton, the dialog's only cancel button, so pressing Escape in the
     * scene fires it as well as a click.
     */
    protected abstract void btnCancelPressed(ActionEvent event);


    /**
     * Works in three phases whose order matters: set properties on each node, nest the nodes into
     * their containers, then create the Scene. The handler references are only stored, and none is
     * invoked here. That matters because a subclass's own fields are not yet initialized while
     * this superclass constructor runs.
     */
    public BatchLinkSearchBoxBase() {

        // dialogPane is not declared in this class, so it comes from the superclass. It is
        // assigned first because every later step hangs nodes on it, and setScene finally wraps
        // it.
        dialogPane = new AnchorPane();
        dialogPane.setId("AnchorPane");
        // The minimum width of 800 is larger than the preferred 600, so when the pane is laid out
        // within its limits it is at least 800 wide. Taking off the 25-pixel anchors on each side
        // of mainBox leaves 800 - 50 = 750, which is the preferred width given to topBox and
        // currentTable.
        dialogPane.setMinWidth(800.0);
        dialogPane.setPrefHeight(550.0);
        dialogPane.setPrefWidth(600.0);

        // Anchoring all four sides stretches mainBox with the pane, keeping a 25-pixel margin.
        // Because of that, its small preferred size of 100 by 200 never limits its real size.
        AnchorPane.setBottomAnchor(mainBox, 25.0);
        AnchorPane.setLeftAnchor(mainBox, 25.0);
        AnchorPane.setRightAnchor(mainBox, 25.0);
        AnchorPane.setTopAnchor(mainBox, 25.0);
        mainBox.setPrefHeight(200.0);
        mainBox.setPrefWidth(100.0);
        // 15 pixels separate the info line, the tab area and the footer.
        mainBox.setSpacing(15.0);

        infoBox.setPrefHeight(-1.0);
        infoBox.setPrefWidth(-1.0);
        // A Label's maximum width defaults to its preferred width, so Hgrow alone would not widen
        // it. The MAX_VALUE maximum lets it take the row's full width, and wrapping then breaks
        // long info text onto more lines instead of cutting it off.
        HBox.setHgrow(infoLabel, javafx.scene.layout.Priority.ALWAYS);
        infoLabel.setMaxWidth(Double.MAX_VALUE);
        infoLabel.setText("Info message here");
        infoLabel.setWrapText(true);

        // tabsBox is the only child of mainBox that grows vertically, so any extra height in the
        // dialog goes to the tabs. The info line and the footer keep their computed heights.
        VBox.setVgrow(tabsBox, javafx.scene.layout.Priority.ALWAYS);
        tabsBox.setId("hbInfo");
        tabsBox.setPrefHeight(100.0);
        tabsBox.setPrefWidth(200.0);
        HBox.setHgrow(tabPane, javafx.scene.layout.Priority.ALWAYS);
        tabPane.setPrefHeight(200.0);
        tabPane.setPrefWidth(200.0);
        // UNAVAILABLE removes the close control from every tab, so the three tabs added later
        // always stay in the pane.
        tabPane.setTabClosingPolicy(javafx.scene.control.TabPane.TabClosingPolicy.UNAVAILABLE);

        currentTab.setText("Current Downloads");

        currentContent.setId("Content");
        // Zero minimums let the tab content shrink below what its children would ask for, instead
        // of forcing the tab pane, and with it the dialog, to grow.
        currentContent.setMinHeight(0.0);
        currentContent.setMinWidth(0.0);
        currentContent.setPrefHeight(180.0);
        currentContent.setPrefWidth(200.0);

        // Zero anchors on all sides make currentBorder fill currentContent exactly, so the table
        // area follows the tab's size.
        AnchorPane.setBottomAnchor(currentBorder, 0.0);
        AnchorPane.setLeftAnchor(currentBorder, 0.0);
        AnchorPane.setRightAnchor(currentBorder, 0.0);
        AnchorPane.setTopAnchor(currentBorder, 0.0);
        currentBorder.setPrefHeight(200.0);
        currentBorder.setPrefWidth(200.0);

        // Fitting the content to the viewport in both directions makes the table fill the visible
        // area and scroll its own rows. Without this, the outer scroll pane would scroll a table
        // held at its preferred size.
        currentScroll.setFitToHeight(true);
        currentScroll.setFitToWidth(true);
        // -1 is Region.USE_COMPUTED_SIZE, so these settings return to the size the scroll pane
        // computes itself. The many -1 values on rows and boxes below have the same meaning.
        currentScroll.setMaxHeight(-1.0);
        currentScroll.setMaxWidth(-1.0);
        currentScroll.setPrefHeight(-1.0);
        currentScroll.setPrefWidth(-1.0);

        // 750 matches the width left inside the 800-pixel minimum dialog after both 25-pixel
        // margins are taken off.
        currentTable.setPrefHeight(304.0);
        currentTable.setPrefWidth(750.0);
        // Two columns of 75 pixels take 150 of the table's 750. Under the default column resize
        // policy the remaining width stays as empty filler to the right.
        currentColumn1.setPrefWidth(75.0);
        currentColumn1.setText("Column X");
        currentColumn2.setPrefWidth(75.0);
        currentColumn2.setText("Column X");
        // The table goes into the scroll pane, and the scroll pane goes into the border's center,
        // which takes all the space the top bar leaves.
        currentScroll.setContent(currentTable);
        currentBorder.setCenter(currentScroll);

        currentTopBar.setId("btnCancel2");
        currentTopBar.setPrefHeight(-1.0);
        currentTopBar.setPrefWidth(-1.0);
        // 15 pixels separate the cancel column, the separator and the status area once they are
        // added.
        currentTopBar.setSpacing(15.0);

        // TOP_CENTER keeps the progress indicator and the Cancel button centered on one axis at
        // the top of their column.
        cancelBox.setAlignment(javafx.geometry.Pos.TOP_CENTER);
        cancelBox.setId("VBox");
        cancelBox.setPrefHeight(-1.0);
        cancelBox.setSpacing(15.0);


        // A progress of 0.0 makes the indicator determinate and empty. A negative value such as -1
        // would instead show the indeterminate, spinning form.
        progressIndicator.setProgress(0.0);

        // Not a cancel button, so it fires on a click only and Escape stays with cancelDialogButton.
        cancelButton.setCancelButton(false);
        cancelButton.setId("btnCancel");
        cancelButton.setMinWidth(60.0);
        cancelButton.setMnemonicParsing(false);
        cancelButton.setOnAction(this::onCancelDownloads);
        cancelButton.setText("Cancel");

        // A vertical separator between the cancel column and the status area. With a computed
        // height, it spans the height the top bar gives it.
        separator.setOrientation(Orientation.VERTICAL);
        separator.setPrefHeight(-1.0);

        topBox.setId("vbTop");
        topBox.setPrefHeight(-1.0);
        topBox.setPrefWidth(750.0);
        topBox.setSpacing(10.0);

        statusBox.setPrefHeight(-1.0);
        statusBox.setPrefWidth(-1.0);
        statusBox.setSpacing(15.0);


        statusLabel.setId("lbSearchVal");
        statusLabel.setText("current status here");

        // CENTER_LEFT centers the totals, links and Anc boxes vertically against each other and
        // packs them to the left of the row.
        summaryRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        summaryRow.setId("HBox");
        summaryRow.setSpacing(5.0);


        totalsBox.setAlignment(javafx.geometry.Pos.CENTER);
        totalsBox.setId("VBox");
        totalsBox.setSpacing(10.0);

        totalFoundRow.setPrefHeight(-1.0);
        totalFoundRow.setPrefWidth(-1.0);
        totalFoundRow.setSpacing(15.0);


        totalFoundCaption.setText("Total links found:");


        totalFoundValue.setText("0");

        downloadedRow.setPrefHeight(-1.0);
        downloadedRow.setPrefWidth(-1.0);
        downloadedRow.setSpacing(15.0);


        downloadedCaption.setId("lbDownloaded");
        downloadedCaption.setText("Links downloaded:");

        downloadedValue.setText("0");

        // linksBox is the only growing child of summaryRow, so it takes any extra width and pushes
        // ancBox to the right end of the row.
        HBox.setHgrow(linksBox, javafx.scene.layout.Priority.ALWAYS);
        linksBox.setAlignment(javafx.geometry.Pos.CENTER);
        linksBox.setId("VBox");
        linksBox.setSpacing(10.0);

        ancBox.setAlignment(javafx.geometry.Pos.CENTER);
        ancBox.setId("VBox");
        ancBox.setSpacing(10.0);

        linksFoundRow.setPrefHeight(-1.0);
        linksFoundRow.setPrefWidth(-1.0);
        linksFoundRow.setSpacing(15.0);


        // The label starts with empty text. Because it can grow without limit, text set on it
        // later has the row's full width available.
        HBox.setHgrow(linksFoundLabel, javafx.scene.layout.Priority.ALWAYS);
        linksFoundLabel.setId("lbLinksFound");
        linksFoundLabel.setMaxWidth(Double.MAX_VALUE);
        linksFoundLabel.setText("");

        ancRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        ancRow.setPrefHeight(-1.0);
        ancRow.setPrefWidth(-1.0);
        ancRow.setSpacing(8.0);


        ancLabel.setId("lbDownloaded");
        ancLabel.setText("Anc:");

        // The field grows into whatever width its row leaves after the label; 50 is only its
        // preferred starting width.
        HBox.setHgrow(ancField, javafx.scene.layout.Priority.ALWAYS);
        ancField.setPrefWidth(50.0);

        // 15 pixels above and below, and none at the sides, separate the top bar from the tab
        // header and from the table beneath it.
        currentTopBar.setPadding(new javafx.geometry.Insets(15.0, 0.0, 15.0, 0.0));

        currentBorder.setTop(currentTopBar);

        // With its content set, currentTab is complete, but it is added to the tab pane only
        // later, during assembly.
        currentTab.setContent(currentContent);

        failedTab.setText("Failed Downloads");

        failedContent.setAlignment(javafx.geometry.Pos.TOP_LEFT);
        failedContent.setId("VBox");
        // 20 pixels separate the counts row, the failed list and the reason area in this tab.
        failedContent.setSpacing(20.0);

        failedSummaryRow.setId("hbSummaryTop");
        failedSummaryRow.setPrefHeight(-1.0);
        failedSummaryRow.setPrefWidth(-1.0);

        HBox.setHgrow(failedCountsBox, javafx.scene.layout.Priority.ALWAYS);
        failedCountsBox.setId("vbSummaryTop");
        failedCountsBox.setPrefHeight(-1.0);
        failedCountsBox.setPrefWidth(-1.0);
        failedCountsBox.setSpacing(10.0);


        completedLabel.setText("10 completed");


        failedCountLabel.setText("4 failed");

        failedSummaryRow.setPadding(new javafx.geometry.Insets(0.0));

        // failedListBox is the only growing child of failedContent, so the list takes any extra
        // height. The counts row and the reason box keep their heights, and the reason box never
        // drops below its 70-pixel minimum.
        VBox.setVgrow(failedListBox, javafx.scene.layout.Priority.ALWAYS);
        failedListBox.setId("vbSummaryCenter");
        failedListBox.setPrefHeight(200.0);
        failedListBox.setPrefWidth(100.0);
        failedListBox.setSpacing(5.0);

        failedListHeader.setId("hbSummaryFailedTop");
        failedListHeader.setPrefHeight(-1.0);
        failedListHeader.setPrefWidth(-1.0);
        failedListHeader.setSpacing(15.0);


        // Letting the hint grow without limit pushes the Remove and Re-run buttons to the right
        // end of the header row.
        HBox.setHgrow(failedListHint, javafx.scene.layout.Priority.ALWAYS);
        failedListHint.setMaxWidth(Double.MAX_VALUE);
        failedListHint.setText("Click on any to see why the download failed");

        failedListButtons.setSpacing(8.0);


        removeFailedButton.setMnemonicParsing(false);
        removeFailedButton.setOnAction(this::removeFailedLinks);
        removeFailedButton.setText("Remove");


        rerunFailedButton.setMnemonicParsing(false);
        rerunFailedButton.setOnAction(this::rerunFailedLinks);
        rerunFailedButton.setText("Re-run");

        // As in the Current Downloads tab, the table is fitted to the viewport so it scrolls its
        // own rows.
        failedScroll.setFitToHeight(true);
        failedScroll.setFitToWidth(true);
        failedScroll.setPrefHeight(200.0);
        failedScroll.setPrefWidth(200.0);

        failedTable.setPrefHeight(200.0);
        failedTable.setPrefWidth(200.0);
        failedColumn1.setPrefWidth(75.0);
        failedColumn1.setText("Column X");
        failedColumn2.setPrefWidth(75.0);
        failedColumn2.setText("Column X");
        failedScroll.setContent(failedTable);

        failedDetailBox.setId("vbSummaryBottom");
        // The 70-pixel minimum keeps room for the caption and at least part of the reason text
        // when the tab is short.
        failedDetailBox.setMinHeight(70.0);
        failedDetailBox.setPrefHeight(-1.0);
        failedDetailBox.setPrefWidth(-1.0);
        failedDetailBox.setSpacing(10.0);

        failedReasonHeader.setId("hbSummaryFailedTop");
        failedReasonHeader.setPrefHeight(-1.0);
        failedReasonHeader.setPrefWidth(-1.0);

        HBox.setHgrow(failedReasonCaption, javafx.scene.layout.Priority.ALWAYS);
        failedReasonCaption.setId("lbFailReason");
        failedReasonCaption.setMaxWidth(Double.MAX_VALUE);
        failedReasonCaption.setText("Fail reason");

        // The reason row grows to fill the detail box, and the label inside may grow without limit
        // in both directions. Together with TOP_LEFT alignment and wrapping, long reason text
        // starts at the top left and uses all the space it is given.
        VBox.setVgrow(failedReasonRow, javafx.scene.layout.Priority.ALWAYS);
        failedReasonRow.setId("hbSummaryFailedTop");
        failedReasonRow.setPrefHeight(-1.0);
        failedReasonRow.setPrefWidth(-1.0);

        HBox.setHgrow(failedReasonLabel, javafx.scene.layout.Priority.ALWAYS);
        failedReasonLabel.setAlignment(javafx.geometry.Pos.TOP_LEFT);
        failedReasonLabel.setId("lbFail");
        failedReasonLabel.setMaxHeight(Double.MAX_VALUE);
        failedReasonLabel.setMaxWidth(Double.MAX_VALUE);
        failedReasonLabel.setText("Fail reason here");
        failedReasonLabel.setWrapText(true);

        // 10 pixels of top padding only, which keeps the first row clear of the tab header.
        failedContent.setPadding(new javafx.geometry.Insets(10.0, 0.0, 0.0, 0.0));

        failedTab.setContent(failedContent);

        // Laid out the same way as the Failed Downloads tab, with the same growth rules and the
        // 70-pixel reason minimum. Its buttons are Remove and Copy links to clipboard.
        summaryTab.setText("Search Summary");

        summaryContent.setAlignment(javafx.geometry.Pos.TOP_LEFT);
        summaryContent.setId("VBox");
        summaryContent.setSpacing(20.0);

        summaryTopRow.setPrefHeight(-1.0);
        summaryTopRow.setPrefWidth(-1.0);

        HBox.setHgrow(summaryCountsBox, javafx.scene.layout.Priority.ALWAYS);
        summaryCountsBox.setPrefHeight(-1.0);
        summaryCountsBox.setPrefWidth(-1.0);
        summaryCountsBox.setSpacing(10.0);


        processedLabel.setText("5/20 processed");


        summaryFailedLabel.setText("4 failed");

        summaryTopRow.setPadding(new javafx.geometry.Insets(0.0));

        // As in the failed tab, only this list box grows, so extra height goes to summaryTable.
        VBox.setVgrow(summaryListBox, javafx.scene.layout.Priority.ALWAYS);
        summaryListBox.setPrefHeight(200.0);
        summaryListBox.setPrefWidth(100.0);
        summaryListBox.setSpacing(5.0);

        summaryListHeader.setId("hbSummaryFailedTop");
        summaryListHeader.setPrefHeight(-1.0);
        summaryListHeader.setPrefWidth(-1.0);
        summaryListHeader.setSpacing(15.0);

        // Grows so that the Remove and Copy buttons sit at the right end of the header.
        HBox.setHgrow(summaryListHint, javafx.scene.layout.Priority.ALWAYS);
        summaryListHint.setMaxWidth(Double.MAX_VALUE);
        summaryListHint.setText("Click on any to see why the link search failed");

        summaryListButtons.setSpacing(8.0);


        removeSummaryButton.setMnemonicParsing(false);
        removeSummaryButton.setOnAction(this::removeSummaryLinks);
        removeSummaryButton.setText("Remove");


        copyLinksButton.setMnemonicParsing(false);
        copyLinksButton.setOnAction(this::copyLinksToClipboard);
        copyLinksButton.setText("Copy links to clipboard");

        summaryScroll.setFitToHeight(true);
        summaryScroll.setFitToWidth(true);
        summaryScroll.setPrefHeight(200.0);
        summaryScroll.setPrefWidth(200.0);

        summaryTable.setPrefHeight(200.0);
        summaryTable.setPrefWidth(200.0);
        summaryColumn1.setPrefWidth(75.0);
        summaryColumn1.setText("Column X");
        summaryColumn2.setPrefWidth(75.0);
        summaryColumn2.setText("Column X");
        summaryScroll.setContent(summaryTable);

        summaryDetailBox.setMinHeight(70.0);
        summaryDetailBox.setPrefHeight(-1.0);
        summaryDetailBox.setPrefWidth(-1.0);
        summaryDetailBox.setSpacing(10.0);

        summaryReasonHeader.setId("hbSummaryFailedTop");
        summaryReasonHeader.setPrefHeight(-1.0);
        summaryReasonHeader.setPrefWidth(-1.0);

        HBox.setHgrow(summaryReasonCaption, javafx.scene.layout.Priority.ALWAYS);
        summaryReasonCaption.setMaxWidth(Double.MAX_VALUE);
        summaryReasonCaption.setText("Fail reason");

        VBox.setVgrow(summaryReasonRow, javafx.scene.layout.Priority.ALWAYS);
        summaryReasonRow.setId("hbSummaryFailedTop");
        summaryReasonRow.setPrefHeight(-1.0);
        summaryReasonRow.setPrefWidth(-1.0);

        HBox.setHgrow(summaryReasonLabel, javafx.scene.layout.Priority.ALWAYS);
        summaryReasonLabel.setAlignment(javafx.geometry.Pos.TOP_LEFT);
        summaryReasonLabel.setMaxHeight(Double.MAX_VALUE);
        summaryReasonLabel.setMaxWidth(Double.MAX_VALUE);
        summaryReasonLabel.setText("Fail reason here");
        summaryReasonLabel.setWrapText(true);

        summaryContent.setPadding(new javafx.geometry.Insets(10.0, 0.0, 0.0, 0.0));

        summaryTab.setContent(summaryContent);

        // messageLabel grows and so takes the free width between the left and right button groups.
        // The right alignment only decides placement when no child can grow.
        footerRow.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        footerRow.setMaxWidth(Double.MAX_VALUE);
        // The 650-pixel minimum keeps the seven footer buttons and the message from being
        // squeezed. It fits within the 750 pixels mainBox has at the dialog's minimum width.
        footerRow.setMinWidth(650.0);
        footerRow.setPrefHeight(-1.0);
        footerRow.setPrefWidth(-1.0);
        footerRow.setSpacing(8.0);

        actionRow.setAlignment(javafx.geometry.Pos.CENTER);
        actionRow.setId("HBox");
        actionRow.setSpacing(5.0);


        addLinksButton.setId("");
        // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the minimum width equals the preferred
        // width and the long caption is never cut off when the footer is narrow. Accept and Cancel
        // use the same setting below.
        addLinksButton.setMinWidth(Double.NEGATIVE_INFINITY);
        addLinksButton.setMnemonicParsing(false);
        addLinksButton.setOnAction(this::addSearchLinks);
        addLinksButton.setText("Add more search links");


        optionsButton.setMnemonicParsing(false);
        optionsButton.setOnAction(this::showOptions);
        optionsButton.setText("Options");


        clearCacheButton.setMnemonicParsing(false);
        clearCacheButton.setOnAction(this::clearCache);
        clearCacheButton.setText("Clear cache");


        logButton.setMnemonicParsing(false);
        logButton.setOnAction(this::showLog);
        logButton.setText("Log");

        HBox.setHgrow(messageLabel, javafx.scene.layout.Priority.ALWAYS);
        messageLabel.setId("lb");
        messageLabel.setMaxWidth(Double.MAX_VALUE);
        messageLabel.setText("");
        // When the message is too long, whole words are removed from its middle and replaced with
        // an ellipsis, so both its start and its end stay visible.
        messageLabel.setTextOverrun(javafx.scene.control.OverrunStyle.CENTER_WORD_ELLIPSIS);

        acceptRow.setAlignment(javafx.geometry.Pos.CENTER);
        acceptRow.setId("HBox");
        acceptRow.setSpacing(8.0);


        rerunButton.setMnemonicParsing(false);
        rerunButton.setOnAction(this::rerunSearch);
        rerunButton.setText("Re-run");


        acceptButton.setDefaultButton(false);
        acceptButton.setMinWidth(Double.NEGATIVE_INFINITY);
        acceptButton.setMnemonicParsing(false);
        acceptButton.setOnAction(this::btnAcceptPressed);
        acceptButton.setText("Accept");


        // Being the cancel button, it receives the Escape key anywhere in the scene.
        cancelDialogButton.setCancelButton(true);
        cancelDialogButton.setMinWidth(Double.NEGATIVE_INFINITY);
        cancelDialogButton.setMnemonicParsing(false);
        cancelDialogButton.setOnAction(this::btnCancelPressed);
        cancelDialogButton.setText("Cancel");

        // Assembly starts here. Each container receives its children in display order, since a
        // VBox stacks and an HBox lines up children in list order.
        infoBox.getChildren().add(infoLabel);
        mainBox.getChildren().add(infoBox);

        currentTable.getColumns().add(currentColumn1);
        currentTable.getColumns().add(currentColumn2);

        // Progress indicator first, so it sits above the Cancel button.
        cancelBox.getChildren().add(progressIndicator);
        cancelBox.getChildren().add(cancelButton);
        // The top bar gets cancelBox and the separator now, and topBox further down once topBox is
        // filled. That yields the left-to-right order: cancel column, separator, status area.
        currentTopBar.getChildren().add(cancelBox);
        currentTopBar.getChildren().add(separator);
        statusBox.getChildren().add(statusLabel);
        topBox.getChildren().add(statusBox);
        totalFoundRow.getChildren().add(totalFoundCaption);
        totalFoundRow.getChildren().add(totalFoundValue);
        totalsBox.getChildren().add(totalFoundRow);
        downloadedRow.getChildren().add(downloadedCaption);
        downloadedRow.getChildren().add(downloadedValue);
        totalsBox.getChildren().add(downloadedRow);
        // summaryRow receives totalsBox, then linksBox, and later ancBox, which fixes their
        // left-to-right order.
        summaryRow.getChildren().add(totalsBox);
        summaryRow.getChildren().add(linksBox);
        linksFoundRow.getChildren().add(linksFoundLabel);
        ancBox.getChildren().add(linksFoundRow);
        ancRow.getChildren().add(ancLabel);
        ancRow.getChildren().add(ancField);
        ancBox.getChildren().add(ancRow);
        summaryRow.getChildren().add(ancBox);
        topBox.getChildren().add(summaryRow);
        currentTopBar.getChildren().add(topBox);
        currentContent.getChildren().add(currentBorder);
        // currentTab is added first, so it is the tab selected when the pane first shows.
        tabPane.getTabs().add(currentTab);


        failedCountsBox.getChildren().add(completedLabel);
        failedCountsBox.getChildren().add(failedCountLabel);
        failedSummaryRow.getChildren().add(failedCountsBox);
        // The counts row goes in first, then the list box, then the reason box, which is the
        // top-to-bottom order of the Failed Downloads tab.
        failedContent.getChildren().add(failedSummaryRow);

        failedListHeader.getChildren().add(failedListHint);

        failedListButtons.getChildren().add(removeFailedButton);
        failedListButtons.getChildren().add(rerunFailedButton);
        failedListHeader.getChildren().add(failedListButtons);
        failedListBox.getChildren().add(failedListHeader);
        failedTable.getColumns().add(failedColumn1);
        failedTable.getColumns().add(failedColumn2);
        failedListBox.getChildren().add(failedScroll);
        failedContent.getChildren().add(failedListBox);
        failedReasonHeader.getChildren().add(failedReasonCaption);
        failedDetailBox.getChildren().add(failedReasonHeader);
        failedReasonRow.getChildren().add(failedReasonLabel);
        failedDetailBox.getChildren().add(failedReasonRow);
        failedContent.getChildren().add(failedDetailBox);
        // Failed Downloads becomes the second tab.
        tabPane.getTabs().add(failedTab);


        summaryCountsBox.getChildren().add(processedLabel);
        summaryCountsBox.getChildren().add(summaryFailedLabel);
        summaryTopRow.getChildren().add(summaryCountsBox);
        summaryContent.getChildren().add(summaryTopRow);

        summaryListHeader.getChildren().add(summaryListHint);

        summaryListButtons.getChildren().add(removeSummaryButton);
        summaryListButtons.getChildren().add(copyLinksButton);
        summaryListHeader.getChildren().add(summaryListButtons);
        summaryListBox.getChildren().add(summaryListHeader);
        summaryTable.getColumns().add(summaryColumn1);
        summaryTable.getColumns().add(summaryColumn2);
        summaryListBox.getChildren().add(summaryScroll);
        summaryContent.getChildren().add(summaryListBox);
        summaryReasonHeader.getChildren().add(summaryReasonCaption);
        summaryDetailBox.getChildren().add(summaryReasonHeader);
        summaryReasonRow.getChildren().add(summaryReasonLabel);
        summaryDetailBox.getChildren().add(summaryReasonRow);
        summaryContent.getChildren().add(summaryDetailBox);
        // Search Summary becomes the third and last tab.
        tabPane.getTabs().add(summaryTab);
        tabsBox.getChildren().add(tabPane);
        // tabsBox follows infoBox in mainBox, and the footer is added after it, so the dialog
        // reads top to bottom: info, tabs, footer.
        mainBox.getChildren().add(tabsBox);
        actionRow.getChildren().add(addLinksButton);
        actionRow.getChildren().add(optionsButton);
        actionRow.getChildren().add(clearCacheButton);
        actionRow.getChildren().add(logButton);
        footerRow.getChildren().add(actionRow);
        // The message sits between the left action group and the right accept group.
        footerRow.getChildren().add(messageLabel);

        acceptRow.getChildren().add(rerunButton);
        acceptRow.getChildren().add(acceptButton);
        acceptRow.getChildren().add(cancelDialogButton);
        // acceptRow is added last, so Re-run, Accept and Cancel sit at the right end of the
        // footer.
        footerRow.getChildren().add(acceptRow);
        mainBox.getChildren().add(footerRow);
        dialogPane.getChildren().add(mainBox);
        // The Scene is given no size, so it takes its initial size from the root's width and
        // height settings made at the top of the constructor.
        setScene(new Scene(dialogPane));

    }
}
