/*
 * Lets the user settle, one at a time, each failed file move whose exception is a
 * FileAlreadyExistsException, showing the existing target beside the incoming source and offering
 * Replace, Skip or Cancel. loadItem passes the list to showConflicts, which opens an iterator that
 * nextConflict, replaceCurrent and skipCurrent all share. Each replaced or skipped entry is
 * removed from the list through that iterator, so when the dialog closes the list still holds the
 * other kinds of errors and any conflicts left after a cancel. The cancelled flag tells the caller
 * whether the walk ended by Cancel or by closing the window. moveNonConflicting is a separate pass
 * that retries plain moves and drops each entry that succeeds.
 */
package org.telnevo.app.ui;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.telnevo.app.objects.FileMoveError;
import org.telnevo.app.ui.misc.WFUIConstants;
import org.telnevo.app.utils.FxUtils;
import org.telnevo.lib.utils.TimeUtils;

/**
 * DataDialog's item field holds the list being settled, and its loadItem hook starts the walk.
 */
public class FileMoveErrorsActionBox extends DataDialog{

    private static final Logger LOGGER = Logger.getLogger(FileMoveErrorsActionBox.class.getName());

    private Label messageLabel;
    private Label titleLabel;

    private FileInfoPanel replacePanel;
    private FileInfoPanel existingPanel;

    private Button replaceButton;
    private Button skipButton;
    private Button cancelButton;
    private CheckBox applyToAllCheckBox;

    /**
     * Points into the list held in item. nextConflict returns right after calling next, so
     * remove() in the button handlers always drops currentConflict.
     */
    private Iterator<FileMoveError> conflictIterator;

    private FileMoveError currentConflict;

    /**
     * Reset to false by showConflicts and set to true only by Cancel or a window close request, so
     * a walk that runs to the end reports false.
     */
    private boolean cancelled;

    public FileMoveErrorsActionBox() {
        buildLayout();
        bindActions();
    }

    private void buildLayout() {
        messageLabel = new Label();
        messageLabel.setStyle("-fx-font-size: 15;");

        applyToAllCheckBox = new CheckBox("Do for the remaining conflicts");

        replaceButton = new Button("Replace");
        skipButton = new Button("Skip");
        cancelButton = new Button("Cancel");

        HBox buttonsBox = new HBox(10);
        buttonsBox.setAlignment(Pos.CENTER_LEFT);
        buttonsBox.getChildren().addAll(replaceButton, skipButton, cancelButton);

        replacePanel = new FileInfoPanel(this, "File to replace with");
        existingPanel = new FileInfoPanel(this, "File already in the folder");

        VBox compareBox = new VBox(15);
        compareBox.getChildren().addAll(existingPanel, replacePanel);

        Label spacerLabel = new Label(" ");
        spacerLabel.setMaxWidth(Integer.MAX_VALUE);
        HBox.setHgrow(spacerLabel, Priority.ALWAYS);

        HBox actionsBox = new HBox(10);
        actionsBox.setAlignment(Pos.CENTER_LEFT);
        actionsBox.getChildren().addAll(applyToAllCheckBox, spacerLabel, buttonsBox);

        VBox actionsBoxContaienr = new VBox(10);
        actionsBoxContaienr.getChildren().addAll(new Separator(Orientation.HORIZONTAL), actionsBox);

        VBox rootBox = new VBox(25);
        rootBox.setPadding(new Insets(25));
        rootBox.getChildren().addAll(messageLabel, compareBox, actionsBoxContaienr);
        // Equal min and max widths fix the dialog at 800 pixels, so long names and paths in the
        // panels cannot make the window wider.
        rootBox.setMinWidth(800);
        rootBox.setMaxWidth(800);

        dialogPane = rootBox;
        setScene(new Scene(dialogPane));
    }

    private void bindActions() {
        cancelButton.setOnAction(event -> {
            cancelled = true;
            close();
        });

        replaceButton.setOnAction(event -> {
            replaceCurrent();
        });

        skipButton.setOnAction(event -> {
            skipCurrent();
        });

        // JavaFX fires this only for close requests from outside the program, such as the
        // title-bar button, not for the close() calls made after the last conflict, so only a user
        // close is counted as a cancel.
        setOnCloseRequest(event -> {
            cancelled = true; //no matter what, it's always a cancel

        });
    }

    /**
     * With no already-exists entries in the list, the dialog closes as soon as it shows.
     */
    protected void showConflicts(List<FileMoveError> conflicts){
        // Cleared on every load so a reused dialog does not report the cancel from an earlier run.
        cancelled = false;

        replaceButton.requestFocus();

        item = conflicts;

        // The iterator works on the caller's own list, so its remove calls shrink that list.
        conflictIterator = ((List<FileMoveError>)item).iterator();

        currentConflict = nextConflict();
        if(currentConflict == null){
            // loaded before it is shown, so it is closed as soon as it shows
            javafx.application.Platform.runLater(this::close);
        }
        else{
            showConflict(currentConflict);
        }
    }

    public boolean isCancelled(){
        return cancelled;
    }

    /**
     * Moves the source over the target with REPLACE_EXISTING and removes the entry. If the
     * checkbox is ticked, every later conflict is then moved and removed the same way without
     * being shown, which leaves currentConflict null. On IOException nothing more is removed, the
     * dialog stays open, and the message names currentConflict, which is the entry whose move
     * failed. In an apply-to-all run, entries already moved stay removed, while the failed entry
     * and the later ones stay in the list.
     */
    private void replaceCurrent(){
        try {
            boolean applyToRemaining = applyToAllCheckBox.isSelected();

            Files.move(currentConflict.getSource(), currentConflict.getTarget(), StandardCopyOption.REPLACE_EXISTING);

            // Comes after the move so that an entry whose move throws stays in the list.
            conflictIterator.remove();

            //get next conflict
            if(applyToRemaining){
                //replace all remaining conflicts
                while((currentConflict = nextConflict()) != null){
                    Files.move(currentConflict.getSource(), currentConflict.getTarget(), StandardCopyOption.REPLACE_EXISTING);
                    conflictIterator.remove();
                }
                //nothing is left, so the dialog is closed below
            }
            else{
                currentConflict = nextConflict();
                if(currentConflict != null){
                    showConflict(currentConflict);
                }
            }

            // Reached with null either after the apply-to-all loop or when the single step found
            // no further conflict.
            if(currentConflict == null){
                //this was the last one, nothing more

                getMessageBox().showMessage("Action completed", "Action completed");

                close();
            }

        } catch (IOException e1) {

            LOGGER.log(Level.SEVERE, null, e1);

            getMessageBox().showMessage("Error occurred", "An error occurred during file replace operation from '" + currentConflict.getSource() +
                    "' to '" + currentConflict.getTarget() + "'. See error details below:\n" + e1.getMessage());
        }
    }

    /**
     * Leaves both files untouched but removes the entry from the list just as Replace does, so a
     * skipped conflict cannot be told apart from a replaced one by looking at the list. With the
     * checkbox ticked, every remaining conflict is removed the same way.
     */
    private void skipCurrent(){
        boolean applyToRemaining = applyToAllCheckBox.isSelected();

        conflictIterator.remove();

        //get next conflict
        if(applyToRemaining){
            //skip all remaining conflicts
            while((currentConflict = nextConflict()) != null){
                conflictIterator.remove();
            }
            //nothing is left, so the dialog is closed below
        }
        else{
            currentConflict = nextConflict();
            if(currentConflict != null){
                showConflict(currentConflict);
            }
        }

        if (currentConflict == null) {
            //this was the last one, nothing more

            getMessageBox().showMessage("Action completed", "Action completed");

            close();
        }
    }

    /**
     * Runs on any list and does not use the dialog's iterator. Each entry gets a plain Files.move
     * without REPLACE_EXISTING and is removed only if the move succeeds. A target that already
     * exists makes the move throw, so such entries are logged and kept.
     */
    public void moveNonConflicting(List<FileMoveError> conflicts){
        Iterator<FileMoveError> iterator = conflicts.iterator();
        while(iterator.hasNext()){
            FileMoveError conflict = iterator.next();
            try {

                Files.move(conflict.getSource(), conflict.getTarget());

                iterator.remove();

            } catch (IOException e1) {
                LOGGER.log(Level.SEVERE, "Errror attempting move from '" + conflict.getSource() +
                        "' to '" + conflict.getTarget() + "'", e1);
            }

        }
    }

    /**
     * The parameter shadows the field; assigning it keeps the field in step with what is
     * displayed.
     */
    private void showConflict(FileMoveError currentConflict){
        this.currentConflict = currentConflict;

        // The lower panel shows the incoming source and the upper panel shows the file already at
        // the target.
        replacePanel.showFileInfo(currentConflict.getSource());
        existingPanel.showFileInfo(currentConflict.getTarget());

        String msg = "The destination folder already contains a file named '" + currentConflict.getTarget().toFile().getName() + "'";

        messageLabel.setText(msg);
    }

    /**
     * Advances the shared iterator to the next entry whose exception is a
     * FileAlreadyExistsException and passes over other entries without removing them. For example,
     * with [A exists, B other error, C exists], the first call returns A, the second passes over B
     * and returns C, and the third returns null, while B stays in the list.
     */
    private FileMoveError nextConflict(){
        while (conflictIterator.hasNext()){
            FileMoveError conflict = conflictIterator.next();

            //return the first encountered that is a conflict, ignore potential non-conflict errors

            if(isAlreadyExists(conflict)){
                return conflict;
            }
        }

        return null; //nothing found
    }

    private boolean isAlreadyExists(FileMoveError err){
        return err.getException() instanceof FileAlreadyExistsException;
    }

    @Override
    protected void loadItem(Object item){
        showConflicts((List<FileMoveError>) item);
    }

    /**
     * One side of the comparison. It shows a path's name, absolute path, size and modification
     * time, with links to open the file or its folder; owner supplies the message boxes.
     */
    private static class FileInfoPanel extends VBox{

        final FileMoveErrorsActionBox owner;
        final String description;

        /**
         * Set by showFileInfo; both links act on whichever path was shown most recently.
         */
        private Path currentPath;

        private Label iconLabel;
        private Label titleLabel;
        private Label nameLabel;
        private Label pathLabel;
        private Label sizeLabel;
        private Label modifiedLabel;

        private Hyperlink openFileLink;
        private Hyperlink openFolderLink;

        private FileInfoPanel(FileMoveErrorsActionBox owner, String description){
            this.owner = owner;
            this.description = description;

            buildLayout();
        }

        private void buildLayout(){
            iconLabel = new Label();
            iconLabel.setPrefSize(50,50);
            iconLabel.setMinSize(50,50);
            iconLabel.setGraphic(new ImageView(WFUIConstants.FILE_ICON_LARGE));

            titleLabel = new Label(description);
            titleLabel.setStyle("-fx-font-size: 16;");

            nameLabel = new Label();
            pathLabel = new Label();
            sizeLabel = new Label();
            modifiedLabel = new Label();

            openFileLink = new Hyperlink("Open file");
            openFolderLink = new Hyperlink("Open folder");
            HBox linksBox = new HBox(10);
            linksBox.getChildren().addAll(openFileLink, openFolderLink);

            VBox infoBox = new VBox(5);
            infoBox.getChildren().addAll(titleLabel, nameLabel, pathLabel, sizeLabel, modifiedLabel, linksBox);
            HBox.setHgrow(infoBox, Priority.ALWAYS);

            HBox rootBox = new HBox(10);
            rootBox.getChildren().addAll(iconLabel, infoBox);
            getChildren().add(rootBox);

            openFileLink.setOnAction(event -> {
                openFile(currentPath.toFile());
            });

            // Opens the parent folder directly, without the existence and executable checks that
            // openFile applies.
            openFolderLink.setOnAction(event -> {
                FxUtils.openFile(currentPath.getParent().toFile());
            });
        }

        /**
         * File.length and lastModified give 0 for a path that does not exist, so such a file shows
         * whatever the formatters produce for zero.
         */
        private void showFileInfo(Path path){
            File file = path.toFile();

            nameLabel.setText(file.getName());
            pathLabel.setText(file.getAbsolutePath());
            sizeLabel.setText(FxUtils.getInstance().formatSize(file.length()));
            modifiedLabel.setText(TimeUtils.formatTimestamp(file.lastModified()));

            currentPath = path;
        }

        private  void discardFile(File file){
        }

        /**
         * Opens the file only if it exists and is a regular file; directories and missing paths
         * get an error message instead. Names ending in .exe, .dmg or .so, compared in lower case
         * so "SETUP.EXE" also matches, first need a confirmation.
         */
        private void openFile(File file){

            if(file != null && file.exists() && file.isFile()){
                String lcase = file.getName().toLowerCase();

                // The file is opened only when showConfirmation returns RESULT_YES; any other result
                // returns without opening it.
                if(lcase.endsWith(".exe") || lcase.endsWith(".dmg") || lcase.endsWith(".so")){
                    //if it's an executable. warn the user
                    if(owner.getMessageBox().showConfirm("Warning opening an executable file.",  "WARNING! The file " + file.getName() + " you are about to open is an executable file." +
                            " If your reason for this download was not to download an executable application but to download an image, " +
                            "video, pdf etc., then it is likely a virus which can harm your computer otherwise you are fine. If you are not " +
                            "sure, first scan it with an antivirus before opening it. Do you still want to open this file?") != MessageDialogBox.RESULT_YES){
                        return;
                    }
                }

                FxUtils.openFile(file);
            }
            else{
                owner.getMessageBox().showMessage("File Open error", "Cannot open file because it doesn't exist.");
            }
        }
    }
}
