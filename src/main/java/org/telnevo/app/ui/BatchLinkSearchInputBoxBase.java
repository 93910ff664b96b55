/*
 * Builds, in code, a fixed JavaFX layout for a dialog that edits BatchSettings: an info label, a
 * batch name and save-folder form, a multi-line link area, three pairs of radio choices, two
 * option buttons and a bottom button bar. The constructor first configures every node and only
 * then, in one block, attaches them to their parents, so the order of the getChildren().add calls
 * sets the top-to-bottom and left-to-right order on screen. Each button hands its click to one of
 * six abstract handlers, so a subclass supplies all behaviour and fills or reads the protected
 * controls directly. This constructor selects no radio button in any of the three toggle groups.
 */
package org.telnevo.app.ui;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

import org.telnevo.app.objects.BatchSettings;

/**
 * Kept abstract so the layout lives here while a subclass must implement every button action; the
 * type argument of EditorDialog fixes the edited object to BatchSettings.
 */
public abstract class BatchLinkSearchInputBoxBase extends EditorDialog<BatchSettings> {

    /**
     * The nodes are created in field initializers, which run before the constructor body, so they
     * already exist when it configures them; protected final lets subclasses reach every control
     * but never replace one.
     */
    protected final VBox contentBox = new VBox();
    protected final HBox infoBox = new HBox();
    protected final Label resultInfoLabel = new Label();
    protected final BorderPane gridHolder = new BorderPane();
    protected final GridPane formGrid = new GridPane();
    protected final Label batchNameLabel = new Label();
    protected final TextField batchNameField = new TextField();
    protected final Label saveToLabel = new Label();
    protected final HBox saveToBox = new HBox();
    protected final TextField urlAddressField = new TextField();
    protected final Button browseButton = new Button();
    /**
     * These constraint objects have no effect until they are added to formGrid's column and row
     * constraint lists near the end of the constructor.
     */
    protected final ColumnConstraints labelColumn = new ColumnConstraints();
    protected final ColumnConstraints fieldColumn = new ColumnConstraints();
    protected final RowConstraints firstRowConstraints = new RowConstraints();
    protected final RowConstraints secondRowConstraints = new RowConstraints();
    protected final HBox textAreaBox = new HBox();
    protected final TextArea linkTextArea = new TextArea();
    protected final VBox optionsBox = new VBox();
    protected final HBox searchOptionsRow = new HBox();
    protected final Separator firstSeparator = new Separator();
    protected final Label searchOptionsLabel = new Label();
    protected final Separator secondSeparator = new Separator();
    protected final HBox unsupportedLinkBox = new HBox();
    protected final Label unsupportedLinkLabel = new Label();
    protected final HBox unsupportedChoiceRow = new HBox();
    protected final RadioButton skipRadio = new RadioButton();
    /**
     * Each ToggleGroup makes its two radio buttons mutually exclusive, and the groups are fields
     * so a subclass can read or set the selected toggle.
     */
    protected final ToggleGroup unsupportedLinkGroup = new ToggleGroup();
    protected final RadioButton imageSearchRadio = new RadioButton();
    protected final HBox batchModeBox = new HBox();
    protected final Label batchModeLabel = new Label();
    protected final HBox batchModeRow = new HBox();
    protected final RadioButton singleBatchRadio = new RadioButton();
    protected final ToggleGroup batchModeGroup = new ToggleGroup();
    protected final RadioButton perLinkBatchRadio = new RadioButton();
    protected final HBox extractionModeBox = new HBox();
    protected final Label extractionModeLabel = new Label();
    protected final HBox extractionModeRow = new HBox();
    protected final RadioButton extractAndDownloadRadio = new RadioButton();
    protected final ToggleGroup extractionModeGroup = new ToggleGroup();
    protected final RadioButton extractOnlyRadio = new RadioButton();
    protected final HBox siteButtonRow = new HBox();
    protected final Button siteConfigButton = new Button();
    protected final Button moreOptionsButton = new Button();
    protected final HBox buttonBar = new HBox();
    protected final Button grabFileButton = new Button();
    /**
     * An empty label used only as a stretching gap in the button bar.
     */
    protected final Label grabFileSpacer = new Label();
    protected final Button confirmButton = new Button();
    protected final Button cancelButton = new Button();

    public BatchLinkSearchInputBoxBase() {
        // dialogPane, inherited from EditorDialog, gets a new AnchorPane that becomes the scene
        // root at the end; -1.0 is Region.USE_COMPUTED_SIZE, so the pane takes its size from its
        // content.
        dialogPane = new AnchorPane();
        dialogPane.setId("AnchorPane");
        dialogPane.setPrefHeight(-1.0);
        dialogPane.setPrefWidth(-1.0);

        // Anchoring all four edges at 25 keeps a 25-pixel border and makes contentBox stretch with
        // the window, up to the 650-pixel maximum width set next.
        AnchorPane.setBottomAnchor(contentBox, 25.0);
        AnchorPane.setLeftAnchor(contentBox, 25.0);
        AnchorPane.setRightAnchor(contentBox, 25.0);
        AnchorPane.setTopAnchor(contentBox, 25.0);
        contentBox.setMaxWidth(650.0);
        contentBox.setPrefHeight(-1.0);
        contentBox.setPrefWidth(-1.0);
        contentBox.setSpacing(8.0);

        infoBox.setMaxHeight(200.0);
        infoBox.setMaxWidth(650.0);
        // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the info row never shrinks below
        // its preferred height; with the 200 maximum, a long wrapped message can grow the row up
        // to 200 pixels.
        infoBox.setMinHeight(Double.NEGATIVE_INFINITY);
        infoBox.setPrefHeight(-1.0);
        infoBox.setPrefWidth(-1.0);

        // Growing the label and setting its maximum width to Double.MAX_VALUE lets it fill the
        // whole row, and with wrapping on a long message breaks into lines instead of widening the
        // dialog.
        javafx.scene.layout.HBox.setHgrow(resultInfoLabel, javafx.scene.layout.Priority.ALWAYS);
        resultInfoLabel.setId("lbResultInfo");
        resultInfoLabel.setMaxWidth(Double.MAX_VALUE);
        resultInfoLabel.setText("info message here");
        resultInfoLabel.setWrapText(true);

        gridHolder.setPrefHeight(-1.0);
        gridHolder.setPrefWidth(-1.0);

        formGrid.setHgap(8.0);
        formGrid.setVgap(8.0);

        // Labels sit in column 0 and their inputs in column 1, row 0 for the batch name and row 1
        // for the save folder.
        GridPane.setColumnIndex(batchNameLabel, 0);
        GridPane.setRowIndex(batchNameLabel, 0);
        batchNameLabel.setText("Batch Name");

        GridPane.setColumnIndex(batchNameField, 1);
        GridPane.setRowIndex(batchNameField, 0);
        batchNameField.setId("tfBatchn");
        batchNameField.setPrefWidth(200.0);

        GridPane.setColumnIndex(saveToLabel, 0);
        GridPane.setRowIndex(saveToLabel, 1);
        saveToLabel.setText("Save To");

        GridPane.setColumnIndex(saveToBox, 1);
        GridPane.setRowIndex(saveToBox, 1);
        saveToBox.setAlignment(javafx.geometry.Pos.CENTER);
        saveToBox.setId("HBox");
        saveToBox.setSpacing(5.0);

        // Inside saveToBox only the path field grows, so the Browse button keeps its own width and
        // stays at the right end.
        javafx.scene.layout.HBox.setHgrow(urlAddressField, javafx.scene.layout.Priority.ALWAYS);
        urlAddressField.setEditable(true);
        urlAddressField.setId("tfUrlAddress");
        urlAddressField.setPrefWidth(200.0);

        browseButton.setId("btnBrowse");
        browseButton.setMnemonicParsing(false);
        browseButton.setOnAction(event -> btnBrowseFolderPressed(event));
        browseButton.setText("Browse");

        // The label column grows only SOMETIMES and the field column ALWAYS, so when the dialog
        // widens the extra width goes to the inputs rather than the labels.
        labelColumn.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
        labelColumn.setMinWidth(10.0);
        labelColumn.setPrefWidth(-1.0);

        fieldColumn.setHgrow(javafx.scene.layout.Priority.ALWAYS);
        fieldColumn.setMinWidth(10.0);
        fieldColumn.setPrefWidth(100.0);

        // Both rows prefer 30 pixels of height and may shrink to 10.
        firstRowConstraints.setMinHeight(10.0);
        firstRowConstraints.setPrefHeight(30.0);
        firstRowConstraints.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        secondRowConstraints.setMinHeight(10.0);
        secondRowConstraints.setPrefHeight(30.0);
        secondRowConstraints.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        // Placing the grid in the BorderPane center makes it fill the holder's area.
        gridHolder.setCenter(formGrid);

        textAreaBox.setMaxHeight(-1.0);
        textAreaBox.setMaxWidth(650.0);
        textAreaBox.setMinHeight(-1.0);
        textAreaBox.setPrefHeight(-1.0);
        textAreaBox.setPrefWidth(-1.0);

        javafx.scene.layout.HBox.setHgrow(linkTextArea, javafx.scene.layout.Priority.ALWAYS);
        // Ten preferred rows set the starting height of the link area; wrapping is off so each
        // link stays on one line and long ones scroll sideways.
        linkTextArea.setPrefRowCount(10);
        linkTextArea.setPrefWidth(-1.0);
        linkTextArea.setWrapText(false);

        // A 10-pixel top margin inside contentBox separates the link area from the form above it.
        VBox.setMargin(textAreaBox, new javafx.geometry.Insets(10.0, 0.0, 0.0, 0.0));

        optionsBox.setAlignment(javafx.geometry.Pos.CENTER);
        optionsBox.setId("VBox");
        optionsBox.setSpacing(8.0);

        searchOptionsRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        searchOptionsRow.setId("HBox");
        searchOptionsRow.setSpacing(10.0);

        // The row shows a fixed 50-pixel separator, the heading text, then a second separator that
        // grows to fill the remaining width, forming a titled divider line.
        firstSeparator.setPrefWidth(50.0);

        searchOptionsLabel.setText("Link search options");

        javafx.scene.layout.HBox.setHgrow(secondSeparator, javafx.scene.layout.Priority.ALWAYS);
        secondSeparator.setPrefWidth(200.0);

        unsupportedLinkBox.setPrefHeight(-1.0);
        unsupportedLinkBox.setPrefWidth(-1.0);
        unsupportedLinkBox.setSpacing(15.0);

        unsupportedLinkLabel.setText("If any link above isn't supported");

        unsupportedChoiceRow.setAlignment(javafx.geometry.Pos.CENTER);
        unsupportedChoiceRow.setId("HBox");
        unsupportedChoiceRow.setSpacing(5.0);

        skipRadio.setMnemonicParsing(false);
        skipRadio.setText("Skip it");
        // skipRadio and imageSearchRadio share unsupportedLinkGroup, so choosing one deselects the
        // other; the batch mode and extraction mode pairs below follow the same pattern with their
        // own groups.
        skipRadio.setToggleGroup(unsupportedLinkGroup);

        imageSearchRadio.setId("rbUseImageSearch");
        imageSearchRadio.setMnemonicParsing(false);
        imageSearchRadio.setText("Try searching using generic image link extractor");
        imageSearchRadio.setToggleGroup(unsupportedLinkGroup);

        VBox.setMargin(unsupportedLinkBox, new javafx.geometry.Insets(5.0, 0.0, 0.0, 0.0));

        batchModeBox.setPrefHeight(-1.0);
        batchModeBox.setPrefWidth(-1.0);
        batchModeBox.setSpacing(15.0);

        batchModeLabel.setText("Batch mode");

        batchModeRow.setAlignment(javafx.geometry.Pos.CENTER);
        batchModeRow.setId("HBox");
        batchModeRow.setSpacing(5.0);

        singleBatchRadio.setMnemonicParsing(false);
        singleBatchRadio.setText("Treat all links as a single batch operation");
        singleBatchRadio.setToggleGroup(batchModeGroup);

        perLinkBatchRadio.setId("rbUseImageSearch");
        perLinkBatchRadio.setMnemonicParsing(false);
        perLinkBatchRadio.setText("Create a batch for each search link");
        perLinkBatchRadio.setToggleGroup(batchModeGroup);

        extractionModeBox.setPrefHeight(-1.0);
        extractionModeBox.setPrefWidth(-1.0);
        extractionModeBox.setSpacing(15.0);

        extractionModeLabel.setText("Extraction mode");

        extractionModeRow.setAlignment(javafx.geometry.Pos.CENTER);
        extractionModeRow.setId("HBox");
        extractionModeRow.setSpacing(5.0);

        extractAndDownloadRadio.setMnemonicParsing(false);
        extractAndDownloadRadio.setText("Extract links and download them");
        extractAndDownloadRadio.setToggleGroup(extractionModeGroup);

        extractOnlyRadio.setId("rbUseImageSearch");
        extractOnlyRadio.setMnemonicParsing(false);
        extractOnlyRadio.setText("Extract links only");
        extractOnlyRadio.setToggleGroup(extractionModeGroup);

        siteButtonRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        siteButtonRow.setId("HBox");
        siteButtonRow.setSpacing(5.0);

        siteConfigButton.setMnemonicParsing(false);
        // The lambda calls the abstract handler, which resolves to the subclass implementation
        // when the button is clicked.
        siteConfigButton.setOnAction(event -> siteConfigPressed(event));
        siteConfigButton.setText("Site config");

        moreOptionsButton.setMnemonicParsing(false);
        moreOptionsButton.setOnAction(event -> moreOptionsPressed(event));
        moreOptionsButton.setText("More options");

        VBox.setMargin(optionsBox, new javafx.geometry.Insets(15.0, 0.0, 20.0, 0.0));

        // Minimum and maximum width are both 650, pinning the button bar to exactly 650 pixels.
        buttonBar.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        buttonBar.setMaxWidth(650.0);
        buttonBar.setMinWidth(650.0);
        buttonBar.setPrefHeight(-1.0);
        buttonBar.setPrefWidth(-1.0);
        buttonBar.setSpacing(8.0);

        // USE_PREF_SIZE as minimum width keeps the button from being squeezed narrower than its
        // text when the bar is crowded; Confirm and Cancel use the same setting.
        grabFileButton.setMinWidth(Double.NEGATIVE_INFINITY);
        grabFileButton.setMnemonicParsing(false);
        grabFileButton.setOnAction(event -> grabFromFilePressed(event));
        grabFileButton.setText("Grab from file");

        // The empty spacer takes all free width between the first button and the last two, keeping
        // Grab from file at the left end and Confirm and Cancel at the right end.
        javafx.scene.layout.HBox.setHgrow(grabFileSpacer, javafx.scene.layout.Priority.ALWAYS);
        grabFileSpacer.setId("lb");
        grabFileSpacer.setMaxWidth(Double.MAX_VALUE);
        grabFileSpacer.setText("");
        grabFileSpacer.setTextOverrun(javafx.scene.control.OverrunStyle.CENTER_WORD_ELLIPSIS);

        // As the default button, Confirm also fires on Enter; Cancel below is the cancel button
        // and fires on Escape, both reaching the same abstract handlers as a click.
        confirmButton.setDefaultButton(true);
        confirmButton.setId("btnOpen");
        confirmButton.setMinWidth(Double.NEGATIVE_INFINITY);
        confirmButton.setMnemonicParsing(false);
        confirmButton.setOnAction(event -> btnAcceptPressed(event));
        confirmButton.setText("Confirm");

        cancelButton.setCancelButton(true);
        cancelButton.setId("btnClose");
        cancelButton.setMinWidth(Double.NEGATIVE_INFINITY);
        cancelButton.setMnemonicParsing(false);
        cancelButton.setOnAction(event -> btnCancelPressed(event));
        cancelButton.setText("Cancel");

        VBox.setMargin(buttonBar, new javafx.geometry.Insets(10.0, 0.0, 0.0, 0.0));
        // Attachment starts here; contentBox receives, in order, the info row, the form holder,
        // the link area, the options box and the button bar.
        infoBox.getChildren().add(resultInfoLabel);
        contentBox.getChildren().add(infoBox);
        formGrid.getChildren().add(batchNameLabel);
        formGrid.getChildren().add(batchNameField);
        formGrid.getChildren().add(saveToLabel);
        saveToBox.getChildren().add(urlAddressField);
        saveToBox.getChildren().add(browseButton);
        formGrid.getChildren().add(saveToBox);
        // Constraints apply by position in the list, so the first column entry governs column 0
        // and the first row entry governs row 0.
        formGrid.getColumnConstraints().add(labelColumn);
        formGrid.getColumnConstraints().add(fieldColumn);
        formGrid.getRowConstraints().add(firstRowConstraints);
        formGrid.getRowConstraints().add(secondRowConstraints);
        contentBox.getChildren().add(gridHolder);
        textAreaBox.getChildren().add(linkTextArea);
        contentBox.getChildren().add(textAreaBox);
        searchOptionsRow.getChildren().add(firstSeparator);
        searchOptionsRow.getChildren().add(searchOptionsLabel);
        searchOptionsRow.getChildren().add(secondSeparator);
        optionsBox.getChildren().add(searchOptionsRow);
        unsupportedLinkBox.getChildren().add(unsupportedLinkLabel);
        unsupportedChoiceRow.getChildren().add(skipRadio);
        unsupportedChoiceRow.getChildren().add(imageSearchRadio);
        unsupportedLinkBox.getChildren().add(unsupportedChoiceRow);
        optionsBox.getChildren().add(unsupportedLinkBox);
        batchModeBox.getChildren().add(batchModeLabel);
        batchModeRow.getChildren().add(singleBatchRadio);
        batchModeRow.getChildren().add(perLinkBatchRadio);
        batchModeBox.getChildren().add(batchModeRow);
        optionsBox.getChildren().add(batchModeBox);
        extractionModeBox.getChildren().add(extractionModeLabel);
        extractionModeRow.getChildren().add(extractAndDownloadRadio);
        extractionModeRow.getChildren().add(extractOnlyRadio);
        extractionModeBox.getChildren().add(extractionModeRow);
        optionsBox.getChildren().add(extractionModeBox);
        siteButtonRow.getChildren().add(siteConfigButton);
        siteButtonRow.getChildren().add(moreOptionsButton);
        optionsBox.getChildren().add(siteButtonRow);
        contentBox.getChildren().add(optionsBox);
        buttonBar.getChildren().add(grabFileButton);
        buttonBar.getChildren().add(grabFileSpacer);
        buttonBar.getChildren().add(confirmButton);
        buttonBar.getChildren().add(cancelButton);
        contentBox.getChildren().add(buttonBar);
        dialogPane.getChildren().add(contentBox);
        // The scene is created only after the whole tree is assembled, with dialogPane as its
        // root.
        setScene(new javafx.scene.Scene(dialogPane));

    }

    /**
     * Receives the ActionEvent of the Browse button in the Save To row.
     */
    protected abstract void btnBrowseFolderPressed(ActionEvent event);

    protected abstract void siteConfigPressed(ActionEvent event);

    protected abstract void moreOptionsPressed(ActionEvent event);

    protected abstract void grabFromFilePressed(ActionEvent event);

    /**
     * Runs for a Confirm click and for Enter through the default-button flag.
     */
    protected abstract void btnAcceptPressed(ActionEvent event);

    /**
     * Runs for a Cancel click and for Escape through the cancel-button flag.
     */
    protected abstract void btnCancelPressed(ActionEvent event);
}
