/*
 * Lets the user map each distinct download location of a BatchGroup's batches to a new folder and
 * choose whether files move with it. loadItem fills the table with one row per distinct old
 * location. Rows are edited through a cell that opens a directory chooser, or all at once through
 * the single-location check. Before saving, canSave requires a non-blank new location on every row
 * and, in move mode, confirms unwritable folders. saveItem then rebuilds the group's
 * location-change list with one entry per batch, which is the list the run dialog walks.
 */
package org.telnevo.app.ui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.objects.LocationPair;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.objects.BatchLocationChange;
import org.telnevo.app.objects.BatchGroup;
import org.telnevo.app.utils.FxUtils;
import org.telnevo.lib.utils.FileWriteChecker;

public class BatchLocationsChangeConfigBox extends EditorDialog {

    private static final Logger LOGGER = Logger.getLogger(BatchLocationsChangeConfigBox.class.getName());

    private Label descriptionLabel;
    private Label modeLabel;
    private Label warningLabel;

    private RadioButton changeOnlyRadio;
    private RadioButton moveFilesRadio;
    private CheckBox replaceExistingCheck;

    /**
     * When checked, one chosen folder is written into every row.
     */
    private CheckBox singleLocationCheck;

    private Button acceptButton;
    private Button cancelButton;

    private Button spaceButton;

    /**
     * One row per distinct old download location, filled by showLocations.
     */
    private TableView<LocationPair> locationTable;
    private Hyperlink calculateLink;

    public BatchLocationsChangeConfigBox() {
        buildUi();
        bindActions();
    }

    private void buildUi() {
        VBox box = new VBox(25);
        box.setPadding(new Insets(25, 25, 25, 25));

        descriptionLabel = new Label("Change batch locations using the table below. Enter a new location for each different old location or use a single new locationfor all batches.");
        descriptionLabel.setWrapText(true);
        // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, which caps the label at its preferred width
        // while wrapText lets it break across lines.
        descriptionLabel.setMaxWidth(Double.NEGATIVE_INFINITY);
        descriptionLabel.setMaxHeight(Integer.MAX_VALUE);

        HBox descriptionBox = new HBox();
        descriptionBox.getChildren().add(descriptionLabel);

        singleLocationCheck = new CheckBox("Use only one new location for all batches");
        locationTable = createLocationTable();
        locationTable.setPrefHeight(200);

        VBox locationsBox = new VBox(8);
        locationsBox.getChildren().addAll(singleLocationCheck, locationTable);

        modeLabel = new Label("Mode");
        GridPane.setValignment(modeLabel, VPos.TOP);

        changeOnlyRadio = new RadioButton("Change location only");
        moveFilesRadio = new RadioButton("Change location and move files to new location");

        ToggleGroup moveModeGroup = new ToggleGroup();
        moveFilesRadio.setToggleGroup(moveModeGroup);
        changeOnlyRadio.setToggleGroup(moveModeGroup);

        VBox modeGroup = new VBox(10);
        modeGroup.getChildren().addAll(moveFilesRadio, changeOnlyRadio);

        replaceExistingCheck = new CheckBox("Replace any existing files in the new location with moved files");

        GridPane modeGrid = new GridPane();
        modeGrid.setHgap(10);
        modeGrid.setVgap(12);

        modeGrid.add(modeLabel, 0, 0);
        modeGrid.add(modeGroup, 1, 0);
        modeGrid.add(replaceExistingCheck, 0, 1, 2, 1);

        calculateLink = new Hyperlink("Calculate this");
        calculateLink.setTooltip(new Tooltip("Calculate space required"));
        calculateLink.setVisited(true);

        warningLabel = new Label("WARNING: Ensure there is enough space if moving to a different storage.");
        warningLabel.setTextFill(Color.RED);
        Label notUsedLabel = new Label("");
        notUsedLabel.setMaxWidth(Integer.MAX_VALUE);
        // notUsedLabel grows to fill spare width, which pushes the Accept and Cancel buttons to
        // the right.
        HBox.setHgrow(notUsedLabel, Priority.ALWAYS);

        HBox warningBox = new HBox(0);
        warningBox.setAlignment(Pos.CENTER_LEFT);
        warningBox.getChildren().addAll(warningLabel, calculateLink);

        acceptButton = new Button("Accept");
        cancelButton = new Button("Cancel");

        HBox buttonsBox = new HBox(10);
        buttonsBox.setAlignment(Pos.CENTER_LEFT);
        buttonsBox.getChildren().addAll(warningBox, notUsedLabel, acceptButton, cancelButton);

        box.getChildren().addAll(descriptionBox, locationsBox, modeGrid, buttonsBox);

        box.setPrefWidth(800);
        dialogPane = box;
        setScene(new Scene(dialogPane));
    }

    private TableView<LocationPair> createLocationTable() {
        TableView<LocationPair> table = new TableView<>();
        table.setEditable(true);
        List<TableColumn<LocationPair, ?>> columns = new ArrayList<>();

        TableColumn<LocationPair, Integer> indexColumn = FxUtils.createIndexColumn(table, "#");
        indexColumn.setMinWidth(30d);
        indexColumn.setPrefWidth(40d);
        columns.add(indexColumn);

        TableColumn<LocationPair, String> oldLocationColumn = FxUtils.createPropertyColumn("Old location", "oldLocation");
        oldLocationColumn.setMinWidth(250d);
        oldLocationColumn.setPrefWidth(350d);
        oldLocationColumn.setMaxWidth(Integer.MAX_VALUE);
        columns.add(oldLocationColumn);

        TableColumn<LocationPair, String> newLocationColumn = FxUtils.createPropertyColumn("New location", "newLocation");
        newLocationColumn.setMinWidth(350d);
        // A custom cell makes editing open a directory chooser instead of only plain text entry.
        newLocationColumn.setCellFactory((tc) -> new LocationEditingCell());
        // Writes the committed path into the row's LocationPair, which applyLocations later reads,
        // then returns focus to the table.
        newLocationColumn.setOnEditCommit((t) -> {
            t.getRowValue().setNewLocation(t.getNewValue());
            table.requestFocus();
        });
        columns.add(newLocationColumn);

        table.getColumns().setAll(columns);
        return table;
    }

    /**
     * Edits a new-location cell with a TextField. When the field gains focus after startEdit, a
     * directory chooser opens; Enter commits the typed text and Escape cancels.
     */
    class LocationEditingCell extends TableCell<LocationPair, String> {

        private TextField editor;
        /**
         * True only between startEdit and the editor's next focus change, so the chooser opens
         * once per edit rather than on every refocus.
         */
        private boolean editing = false;

        public LocationEditingCell() {
        }

        @Override
        public void startEdit() {
            super.startEdit();
            // The editor is built once per cell and reused by later edits.
            if (editor == null) {
                createEditor();
            }
            setGraphic(editor);
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            editor.selectAll();
            editing = true;
            editor.requestFocus();
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();
            // Restores the plain text and hides the editor.
            setText(getItem());
            setContentDisplay(ContentDisplay.TEXT_ONLY);
        }

        @Override
        public void updateItem(String item, boolean empty) {
            renderItem(item, empty);
        }

        public void renderItem(String item, boolean empty) {
            // The base updateItem is called first, as TableCell requires, so the empty and item
            // state are current before rendering.
            super.updateItem(item, empty);

            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                // While editing, an updated item is copied into the editor so that it stays on
                // screen.
                if (isEditing()) {
                    if (editor != null) {
                        editor.setText(item);
                    }
                    setGraphic(editor);
                    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                } else {
                    // The hint is only displayed; the row's value stays null or empty, so canSave
                    // still rejects the row.
                    if (item == null || item.isEmpty()) {
                        setText("(Double-click or press Enter here to set value)");
                    } else {
                        setText(item);
                    }
                    setContentDisplay(ContentDisplay.TEXT_ONLY);
                }
            }
        }

        private void createEditor() {
            editor = new TextField(getItem());
            // Sized to the cell width minus the graphic gap on both sides.
            editor.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);

            editor.setOnKeyPressed((t) -> {
                if (t.getCode() == KeyCode.ENTER) {
                    // Consumed so the Enter press does not also reach the table.
                    t.consume();
                    this.commitEdit(editor.getText());
                } else if (t.getCode() == KeyCode.ESCAPE) {
                    this.cancelEdit();
                }
            });

            editor.focusedProperty().addListener((obs, oldVal, newVal) -> {
                // Picking a folder commits its path and warns if it cannot be written; closing the
                // chooser without a choice cancels the edit.
                if (editing && newVal != null && newVal) {
                    editing = false;
                    File selectedFolder = FxUtils.chooseDirectory(TelneVoApp.getPrimaryWindow(), "Select new batch location", getItem(), editor);
                    if (selectedFolder != null) {
                        commitEdit(selectedFolder.getPath());
                        warnIfUnwritable(selectedFolder);
                    } else {
                        cancelEdit();
                    }
                }
                // Cleared on every focus change, so losing focus also ends the chooser trigger for
                // this edit.
                editing = false;
            });

        }
    }

    private void bindActions() {
        acceptButton.setOnAction((t) -> {
            saveAndClose();
        });

        cancelButton.setOnAction((t) -> {
            cancelEdit();
        });

        // Replacing applies only when files are moved, so the check is disabled whenever
        // change-only mode is selected.
        replaceExistingCheck.disableProperty().bind(changeOnlyRadio.selectedProperty());

        // Only a change to checked opens the chooser; unchecking, including by resetSelections,
        // leaves the rows alone. A cancelled chooser leaves the check on and the rows unchanged.
        singleLocationCheck.selectedProperty().addListener((v, oldValue, newValue) -> {
            if (newValue != null && newValue) {
                File selectedFolder = FxUtils.createDirectoryChooser().showDialog(TelneVoApp.getPrimaryWindow());
                if (selectedFolder != null) {
                    final String fn = selectedFolder.getPath();
                    warnIfUnwritable(selectedFolder);
                    for (LocationPair oldLoc : locationTable.getItems()) {
                        oldLoc.setNewLocation(fn);
                    }
                    // The pairs are changed in place, so the table is refreshed to redraw their
                    // cells.
                    locationTable.refresh();
                }
            }
        });

        calculateLink.setOnAction((t) -> {
            getMessageBox().showMessage("Oops! Not yet implented.", "Oops! This hasn't been implemented yet. If you need this feature, please send a reminder about this via email to support@mail.example. Thanks.");
        });

    }

    /**
     * Defaults to move mode with replace off and clears all rows, so the rows come only from a
     * later loadItem.
     */
    private void resetSelections() {
        moveFilesRadio.setSelected(true);
        replaceExistingCheck.setSelected(false);
        singleLocationCheck.setSelected(false);
        locationTable.getItems().clear();
    }

    @Override
    protected void prepareForShow() {
        super.prepareForShow();
        resetSelections();
    }
    
    @Override
    protected boolean canSave() {
        // Checks the rows in order and stops at the first problem, selecting that row and focusing
        // the table. Rows /x→/a and /y→"  " fail on the second row as incomplete.
        ObservableList<LocationPair> items = locationTable.getItems();
        
        if(items == null || items.isEmpty()){
            getMessageBox().showMessage("Cannot proceed", "Cannot proceed because no change of locations has been set on the table");
            locationTable.requestFocus();
            return false;
        }
        
        for(LocationPair loc: items){
            String newlocation = loc.getNewLocation();
            if(newlocation == null || newlocation.trim().isEmpty()){
                getMessageBox().showMessage("Incomplete locations set", "You have not set new locations for one or more entries in the table.");
                locationTable.getSelectionModel().select(loc);
                locationTable.requestFocus();
                return false;
            }else if(!isWritableOrConfirmed(newlocation)){
                return false;
            }
        }
        return true;
    }

    protected void loadBatches(BatchGroup config) {
        // The group is kept as editItem, which applyLocations later reads.
        editItem = config;
        List<WFDownloadBatch> batches = ((BatchGroup) editItem).getBatches();
        showLocations(batches);
    }

    protected void applyLocations(BatchGroup g) {
        // Old locations are distinct through showLocations, so toMap sees no duplicate keys, and
        // canSave's non-blank check keeps out null values, which toMap rejects. The group changed
        // below is editItem, not the parameter.
        Map<String, String> locs = ((List<LocationPair>) locationTable.getItems()).stream().collect(Collectors.toMap(x -> x.getOldLocation(), y -> y.getNewLocation()));

        List<WFDownloadBatch> batches = ((BatchGroup) editItem).getBatches();
        // With no batches, the existing location changes are left untouched.
        if (!batches.isEmpty()) {

            ((BatchGroup) editItem).getLocationChanges().clear();
            // Batches A and B at /x and C at /y give two rows. Mapping /x to /a and /y to /b
            // yields three changes, A and B to /a and C to /b, all with the same move and replace
            // flags.
            for (WFDownloadBatch b : batches) {
                String dlocation = b.getDownloader().getDownloadLocation();
                String nlocation = locs.get(dlocation);
                // A batch whose download location has no table row stops the save with a runtime
                // exception; changes already added stay in the list.
                if (nlocation == null) {
                    throw new RuntimeException("Inconsistent state. Something is wrong with getting the locations");
                }
                BatchLocationChange oldTask = new BatchLocationChange(b);
                oldTask.setNewLocation(nlocation);
                oldTask.setMoveFiles(moveFilesRadio.isSelected());
                oldTask.setReplaceExisting(replaceExistingCheck.isSelected());
                ((BatchGroup) editItem).getLocationChanges().add(oldTask);
            }
        }
    }

    private void showLocations(List<WFDownloadBatch> batches) {
        // Batches sharing a download location collapse into one row, in first-seen order, with no
        // new location yet.
        List<LocationPair> pairs = batches.stream()
                .map((t) -> t.getDownloader().getDownloadLocation())
                .distinct()
                .map((t) -> new LocationPair(t, null))
                .collect(Collectors.toList());

        locationTable.getItems().setAll(pairs);
    }

    /**
     * Only warns; the chosen folder is kept whether or not it can be written.
     */
    private void warnIfUnwritable(File selectedFolder) {
        final String fn = selectedFolder.getPath();
        boolean canWrite = FileWriteChecker.canWrite(fn);
        LOGGER.log(Level.INFO, "can write to: {0} {1}", new Object[]{fn, canWrite});
        if (!canWrite) {
            getMessageBox().showMessage("Warning!", "The folder location you chose \"" + fn + "\", cannot be written into by TelneVo App. Either choose another folder or make sure you have removed restrictions from the folder location.\n\nOnly ignore this error if you are not moving files.");
        }
    }

    /**
     * Returns true unless the folder is unwritable in move mode and the user answers anything but
     * yes.
     */
    private boolean isWritableOrConfirmed(String filename){
        boolean canWrite = FileWriteChecker.canWrite(filename);
        LOGGER.log(Level.INFO, "can write to: {0} {1}", new Object[]{filename, canWrite});
        if (!canWrite && moveFilesRadio.isSelected()) {
            return getMessageBox().showConfirm("Warning!", "The folder location you chose \"" + filename + "\", cannot be written into by TelneVo App. Either choose another folder or make sure you have removed restrictions from the folder location.\n\nIgnoring this may cause TelneVo App to be out of sync with your downloaded files. Do you still want to continue?") == MessageDialogBox.RESULT_YES;
        }
        return true;
    }

    @Override
    protected void saveItem(Object data) {
        applyLocations((BatchGroup) data);
    }

    @Override
    protected void loadItem(Object data) {
        loadBatches((BatchGroup) data);
    }

}
