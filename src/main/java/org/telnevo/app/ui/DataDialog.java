/*
 * Base class for a dialog window that is itself a Stage and holds one item of type T. Its input
 * checks show a message and throw EditorDialog.InvalidInputException, so a subclass can stop a
 * save at the first bad field. It also offers text setters that skip redundant writes and four
 * ways to show the window. Each show path sets the owner only when it changes, sets the title,
 * calls resetState and, for the item variants, loadItem before the window appears. The non-modal
 * variants defer that work with Platform.runLater, while the modal ones run it at once and block
 * in showAndWait.
 */
package org.telnevo.app.ui;

import java.util.Collection;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public abstract class DataDialog<T> extends Stage {

    protected Pane dialogPane;
    protected MessageDialogBox messageBox;
    protected String title;
    protected T item;
    protected boolean cancelled = true;

    public DataDialog() {
        this(true);
    }

    /**
     * Style and modality are set in the constructor because JavaFX accepts them only before a
     * stage is first shown. When modal is true, which is the default of the no-argument
     * constructor, the dialog blocks input to every other window of the application.
     */
    public DataDialog(boolean modal) {
        super();
        setResizable(false);
        initStyle(StageStyle.UTILITY);

        if (modal) {
            initModality(Modality.APPLICATION_MODAL);
        }

        // The message box is built around this stage and is used by every require method.
        // setMessageBox can replace it.
        messageBox = new MessageDialogBox(this);

        // Asks for focus each time the stage has been shown.
        setOnShown(event -> requestFocus());
    }

    protected abstract void loadItem(T item);

    /**
     * Blank means null, empty or whitespace only, so "   " fails. The message is built from the
     * label, so a label "Name" gives "Name cannot be blank". Focus moves to the input before the
     * exception carries it to the caller.
     */
    protected void requireNotBlankLabel(TextInputControl input, Label labelRef) throws EditorDialog.InvalidInputException {

        String text = input.getText();
        if (text == null || text.trim().isEmpty()) {
            messageBox.showMessage(
                    "Input Validation Error",
                    labelRef.getText() + " cannot be blank");
            input.requestFocus();
            throw new EditorDialog.InvalidInputException(input);
        }

    }

    protected void requireNotBlank(TextInputControl input, String message) throws EditorDialog.InvalidInputException {

        String text = input.getText();
        if ((text == null) || (text.trim().isEmpty())) {
            messageBox.showMessage(
                    "Input Validation Error",
                    message);
            input.requestFocus();
            throw new EditorDialog.InvalidInputException(input);
        }

    }

    /**
     * Accepts only text that Integer.parseInt takes, with no trimming. "3000000000" fails as an
     * int but passes as a long, so the message becomes the label text plus "is too large. Maximum
     * allowed is 2147483647". Other text, such as "12a", is reported as not a valid number. The
     * text is selected so that typing replaces it.
     */
    protected void requireNumberLabel(TextInputControl input, Label label) throws EditorDialog.InvalidInputException {
        if (!isInteger(input.getText())) {
            String msg = label.getText();
            if (isLong(input.getText())) {
                msg += " is too large. Maximum allowed is " + Integer.MAX_VALUE;
            } else {
                msg += " is not a valid number";
            }

            messageBox.showMessage(
                    "Input Validation Error",
                    msg);
            input.selectAll();
            input.requestFocus();
            throw new EditorDialog.InvalidInputException(input);
        }
    }

    protected void requireNumber(TextInputControl input, String message) throws EditorDialog.InvalidInputException {
        if (!isInteger(input.getText())) {
            messageBox.showMessage(
                    "Input Validation Error",
                    message);
            input.selectAll();
            input.requestFocus();
            throw new EditorDialog.InvalidInputException(input);
        }
    }

    /**
     * Passes as soon as one input holds a valid int, so inputs "" and "7" pass on the second one.
     * With no inputs the check always fails. The exception carries no field and focus is not
     * moved, since no single input is at fault.
     */
    protected void requireAnyNumber(String message, TextInputControl... inputs) throws EditorDialog.InvalidInputException {
        for (TextInputControl input : inputs) {
            if (isInteger(input.getText())) {
                return;
            }
        }

        messageBox.showMessage(
                "Input Validation Error", message);
        throw new EditorDialog.InvalidInputException();
    }

    /**
     * The focus target may be null. It is then skipped and passed as null in the exception.
     */
    protected void requireNonNull(Object object, String message, Node fieldRequesFocusRef) throws EditorDialog.InvalidInputException {
        if (object == null) {
            messageBox.showMessage(
                    "Input Validation Error",
                    message);
            if (fieldRequesFocusRef != null) {
                fieldRequesFocusRef.requestFocus();
            }
            throw new EditorDialog.InvalidInputException(fieldRequesFocusRef);
        }
    }

    /**
     * A null collection counts as empty. Unlike requireNonNull, the focus target is used without a
     * null check, so callers must pass a real node.
     */
    protected void requireNonEmpty(Collection collection, String message, Node fieldRequesFocusRef) throws EditorDialog.InvalidInputException {
        if (collection == null || collection.isEmpty()) {
            messageBox.showMessage(
                    "Input Validation Error",
                    message);

            fieldRequesFocusRef.requestFocus();

            throw new EditorDialog.InvalidInputException(fieldRequesFocusRef);
        }
    }

    protected void requireUrlLabel(TextInputControl input, Label labelRef) throws EditorDialog.InvalidInputException {

        String text = input.getText().trim().toLowerCase();
        if (!text.matches("^https?://.+$")) {
            messageBox.showMessage(
                    "Input Validation Error",
                    labelRef.getText() + " contains an invalid URL value. Make sure you copy and paste it from your web browser. \n"
                    + "An example is https://www.pinterest.com/awesome-user/cool-gallery/");
            input.requestFocus();
            throw new EditorDialog.InvalidInputException(input);
        }

    }

    protected void requireUrl(TextInputControl input, String message) throws EditorDialog.InvalidInputException {
        String text = input.getText().trim().toLowerCase();
        if (!text.matches("^https?://.+$")) {
            messageBox.showMessage(
                    "Input Validation Error",
                    message);
            input.selectAll();
            input.requestFocus();
            throw new EditorDialog.InvalidInputException(input);
        }
    }

    protected void setIntText(TextInputControl control, int value) {
        setIntTextForced(control, value, false);
    }

    /**
     * Writes only when force is set or the control shows a different string. For example, value 5
     * over text "5" leaves the control untouched.
     */
    protected void setIntTextForced(TextInputControl control, int value, boolean force) {
        String asString = String.valueOf(value);
        if (force) {
            control.setText(asString);
        } else if (!asString.equals(control.getText())) {
            control.setText(String.valueOf(value));
        }
    }

    protected void setDoubleText(TextInputControl control, double value) {
        setDoubleTextForced(control, value, false);
    }

    /**
     * Compares against String.valueOf(double), so for value 2.0 the text "2" differs from "2.0"
     * and is rewritten to "2.0".
     */
    protected void setDoubleTextForced(TextInputControl control, double value, boolean force) {
        String asString = String.valueOf(value);
        if (force) {
            control.setText(asString);
        } else if (!asString.equals(control.getText())) {
            control.setText(String.valueOf(value));
        }
    }

    /**
     * Unlike the require checks, this does not trim, so "  " is not blank here.
     */
    protected boolean isBlank(TextInputControl control) {
        String text = control.getText();
        return text == null || text.isEmpty();
    }

    /**
     * Every show method calls this before loadItem, so a subclass can clear old state here without
     * wiping what loadItem sets.
     */
    protected void resetState() {
        // This method exists to be overriden by subclasses
    }

    protected MessageDialogBox getMessageBox() {
        return messageBox;
    }

    public void setMessageBox(MessageDialogBox messageBox) {
        this.messageBox = messageBox;
    }

    public void showForOwner(Window owner) {
        // Reuses the stage's current title.
        showForOwnerTitled(owner, getTitle());
    }

    /**
     * Deferred with runLater, so the window appears after this call returns. initOwner is skipped
     * when the owner is unchanged, since JavaFX rejects it once the stage has been shown.
     */
    public void showForOwnerTitled(Window owner, String title) {
        Platform.runLater(() -> {
            if (getOwner() != owner) {
                initOwner(owner);
            }
            setTitle(title);
            resetState();
            show();
        });
    }

    public void showForOwnerItem(Window owner, String title, T loadItem) {
        Platform.runLater(() -> {
            if (getOwner() != owner) {
                initOwner(owner);
            }
            setTitle(title);

            resetState();

            loadItem(loadItem);

            show();
        });
    }

    /**
     * Runs directly and blocks in showAndWait until the window hides, so it must be called on the
     * JavaFX application thread.
     */
    public void showModalForOwner(Window owner, String title) {
        if (getOwner() != owner) {
            initOwner(owner);
        }
        setTitle(title);

        resetState();

        showAndWait();
    }

    public void showModalForOwnerItem(Window owner, String title, T loadItem) {
        if (getOwner() != owner) {
            initOwner(owner);
        }
        setTitle(title);

        resetState();

        loadItem(loadItem);

        showAndWait();
    }

    /* Helper Methods */
    protected final int toIntOrZero(Object obj) {
        // Parses the text form of obj without trimming. "12" gives 12, while null, "abc", " 5" and
        // out-of-range values all give 0.
        if (obj == null) {
            return 0;
        }
        try {
            return Integer.parseInt(obj.toString());
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    /**
     * True only when the text of obj parses as an int, so "2147483648" is false. Any exception
     * counts as false.
     */
    protected final boolean isInteger(Object obj) {
        if (obj == null) {
            return false;
        }
        try {
            Integer.parseInt(obj.toString());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Works like isInteger but for long. requireNumberLabel uses it to tell an over-large integer
     * apart from text that is not a number at all.
     */
    protected final boolean isLong(Object obj) {
        if (obj == null) {
            return false;
        }
        try {
            Long.parseLong(obj.toString());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
