/*
 * Base controller for a dialog whose window is a separate Stage, passed in with setStage.
 * initialize builds the UI. Each show method resets state, loads the item where one is given, sets
 * owner and title, then shows the stage. acceptEdit ties validate, saveItem and closing together,
 * and the cancelled flag tells the caller afterwards whether the edit was accepted. Its input
 * checks mirror those of the Stage-based dialog but throw this class's own InvalidInputException.
 */
package org.telnevo.app.ui;

import java.net.URL;
import java.util.Collection;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

public abstract class DialogController<T> {
    
    /**
     * A checked exception that carries no data. It only signals that a check has already shown its
     * message.
     */
    public static class InvalidInputException extends Exception {
        
    }

    /**
     * Must be set through setStage before any show, setTitle, cancelEdit or acceptEdit call, since
     * all of them use it.
     */
    protected Stage stage;
    protected MessageDialogBox messageBox;
    protected String title;
    protected T item;
    /**
     * True means no edit was accepted. resetState restores it on every show, and only a successful
     * acceptEdit clears it.
     */
    protected boolean cancelled = true;

    /**
     * Delegates to buildUi and ignores the URL and bundle.
     */
    public void initialize(URL url, ResourceBundle rb) {
        buildUi();
    }

    protected abstract void buildUi();

    protected abstract boolean validate();

    protected abstract void loadItem(T item);

    protected abstract void saveItem(T item);

    /**
     * Whitespace-only text counts as blank. The message is the label text plus " cannot be blank",
     * and focus moves to the input before throwing.
     */
    protected void requireNotBlankLabel(TextInputControl input, Label labelRef) throws InvalidInputException {

        String text = input.getText();
        if (text == null || text.trim().isEmpty()) {
            messageBox.showMessage(
                    "Input Validation Error",
                    labelRef.getText() + " cannot be blank");
            input.requestFocus();
            throw new InvalidInputException();
        }

    }

    protected void requireNotBlank(TextInputControl input, String message) throws InvalidInputException {

        String text = input.getText();
        if ((text == null) || (text.trim().isEmpty())) {
            messageBox.showMessage(
                    "Input Validation Error",
                    message);
            input.requestFocus();
            throw new InvalidInputException();
        }

    }

    /**
     * Unlike the Stage-based dialog, an over-large integer such as "3000000000" gets the same "is
     * not a valid number" message as any other non-integer text.
     */
    protected void requireNumberLabel(TextInputControl input, Label label) throws InvalidInputException {
        if (!isInteger(input.getText())) {
            String msg = label.getText();
            msg += " is not a valid number";

            messageBox.showMessage(
                    "Input Validation Error",
                    msg);
            input.selectAll();
            input.requestFocus();
            throw new InvalidInputException();
        }
    }

    protected void requireNumber(TextInputControl input, String message) throws InvalidInputException {
        if (!isInteger(input.getText())) {
            messageBox.showMessage(
                    "Input Validation Error",
                    message);
            input.selectAll();
            input.requestFocus();
            throw new InvalidInputException();
        }
    }

    /**
     * Passes when at least one input holds a valid int. An empty input list always fails, and
     * focus is not moved.
     */
    protected void requireAnyNumber(String message, TextInputControl... inputs) throws InvalidInputException {
        for (TextInputControl input : inputs) {
            if (isInteger(input.getText())) {
                return;
            }
        }

        messageBox.showMessage(
                "Input Validation Error", message);
        throw new InvalidInputException();
    }

    protected void requireNonNull(Object object, String message, Node fieldRequesFocusRef) throws InvalidInputException {
        if (object == null) {
            messageBox.showMessage(
                    "Input Validation Error",
                    message);
            if (fieldRequesFocusRef != null) {
                fieldRequesFocusRef.requestFocus();
            }
            throw new InvalidInputException();
        }
    }

    /**
     * A null collection counts as empty. The focus target is used without a null check, so it must
     * not be null.
     */
    protected void requireNonEmpty(Collection collection, String message, Node fieldRequesFocusRef) throws InvalidInputException {
        if (collection == null || collection.isEmpty()) {
            messageBox.showMessage(
                    "Input Validation Error",
                    message);

            fieldRequesFocusRef.requestFocus();

            throw new InvalidInputException();
        }
    }

    protected void setIntText(TextInputControl control, int value) {
        setIntTextForced(control, value, false);
    }

    /**
     * Writes only when forced or when the shown string differs. For example, value 5 over text "5"
     * is left alone.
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
     * String.valueOf(2.0) is "2.0", so a control showing "2" is rewritten to "2.0".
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
     * No trimming here, so "  " is not blank.
     */
    protected boolean isBlank(TextInputControl control) {
        String text = control.getText();
        return text == null || text.isEmpty();
    }

    /**
     * Every show path calls this first, so each showing starts as cancelled until acceptEdit
     * succeeds.
     */
    protected void resetState() {
        setCancelled(true);
    }

    /**
     * Marks the edit cancelled and closes the stage without saving.
     */
    protected void cancelEdit() {
        setCancelled(true);
        stage.close();
    }

    /**
     * Runs validate first. On false the stage stays open and the flag stays cancelled, so the user
     * can correct the input. On true, saveItem receives the item field, the stage closes, the flag
     * is cleared and true is returned.
     */
    protected boolean acceptEdit() {
        if (validate()) {
            saveItem(item);
            stage.close();
            setCancelled(false);
            return true;
        } else {
            setCancelled(true);
        }
        return false;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    protected MessageDialogBox getMessageBox() {
        return messageBox;
    }

    public void setMessageBox(MessageDialogBox messageBox) {
        this.messageBox = messageBox;
    }

    public void showForOwner(final Window owner) {
        showForOwnerTitled(owner, getTitle());
    }

    /**
     * Deferred with runLater, and state is reset before the owner check. initOwner is called only
     * when the owner changes, because JavaFX refuses it after the stage has been shown.
     */
    public void showForOwnerTitled(final Window owner, final String title) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                resetState();
                if (stage.getOwner() != owner) {
                    stage.initOwner(owner);
                }
                setTitle(title);
                stage.show();
            }
        });
    }

    /**
     * Resets before loading, so the values set by loadItem are not cleared. The argument goes to
     * loadItem but is not stored in the item field here.
     */
    public void showForOwnerItem(final Window owner, final String title, final T item) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                resetState();
                loadItem(item);
                if (stage.getOwner() != owner) {
                    stage.initOwner(owner);
                }
                setTitle(title);
                stage.show();
            }
        });
    }

    /**
     * Runs at once and blocks in showAndWait until the stage hides, so it must be called on the
     * JavaFX application thread. isCancelled can be read right after it returns.
     */
    public void showModalForOwner(Window owner, String title) {
        resetState();
        if (stage.getOwner() != owner) {
            stage.initOwner(owner);
        }
        setTitle(title);
        stage.showAndWait();
    }

    public void showModalForOwnerItem(Window owner, String title, T item) {
        resetState();
        loadItem(item);
        if (stage.getOwner() != owner) {
            stage.initOwner(owner);
        }
        setTitle(title);
        stage.showAndWait();
    }

    public String getTitle() {
        return title;
    }

    /**
     * Keeps the title in a field as well, so showForOwner can reuse it later.
     */
    public void setTitle(String title) {
        this.title = title;
        stage.setTitle(title);
    }

    /* Helper Methods */
    protected final int toIntOrZero(Object obj) {
        // Parses the text of obj with no trimming. "42" gives 42, while null, "x", " 4" or text
        // outside the int range give 0.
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
     * Null is false, and any exception from parsing also means false.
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

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * The exact inverse of isCancelled.
     */
    public boolean isAccepted() {
        return !cancelled;
    }

    protected void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

}
