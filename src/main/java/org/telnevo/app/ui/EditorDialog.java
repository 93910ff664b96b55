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

/**
 * This class implements a couple of common methods for dialog boxes
 * that are supposed to let users edit some values. This class can also
 * do generic validation.
 *
 * Validation methods will throw an {@link InvalidInputException} and will display
 * a message with the provided text if validation fails.
 */
public abstract class EditorDialog<T> extends Stage
{
    /**
     * Thrown by the validate methods after the message has been shown. affectedNode is the control
     * that failed, or null when no single control is at fault (validateAnyInteger, or
     * validateNotNull called without a node).
     */
    public static class InvalidInputException extends Exception
    {
        private Node affectedNode;

        public InvalidInputException() {}

        public InvalidInputException(Node affectedNode)
        {
            this.affectedNode = affectedNode;
        }

        public Node getAffectedNode() { return affectedNode; }
    }





    protected Pane dialogPane;
    protected MessageDialogBox messageBox;
    protected String title;
    protected T editItem;
    /**
     * Stays true until a save goes through. saveAndClose sets it to false only after saveItem has
     * run; cancelEdit and a refused save set it back to true.
     */
    protected boolean pending = true;



    public EditorDialog()
    {
        this(true);
    }

    public EditorDialog(boolean makeModal)
    {
        super();

        setResizable(false);
        initStyle(StageStyle.UTILITY);

        // Modality must be set before the stage is first shown, so it is fixed here once per
        // dialog.
        if (makeModal)
            initModality(Modality.APPLICATION_MODAL);

        messageBox = new MessageDialogBox(this);
        setOnShown((e) -> {
            requestFocus();
        });

        // The window's close button does not close the stage directly. The event is consumed and
        // cancelEdit decides, so canCancel can refuse and subclass overrides of cancelEdit still
        // run.
        setOnCloseRequest(e -> {
            e.consume();
            cancelEdit();
        });
    }





    protected abstract boolean canSave();
    protected abstract void loadItem(T item);
    protected abstract void saveItem(T item);






    /**
     * Requires a non-empty value for the input parameter and shows a generic "cannot be blank"
     * message with the label text if it is empty
     * @param input Input control to check
     * @param caption Caption to get the text from the label
     * @throws InvalidInputException Validation failed
     */
    protected void validateNotBlank(TextInputControl input, Label caption) throws InvalidInputException
    {
        String val = input.getText();
        if (val == null || val.trim().isEmpty())
        {
            messageBox.showMessage("Input Validation Error", caption.getText() + " cannot be blank");
            input.requestFocus();

            throw new InvalidInputException(input);
        }
    }

    /**
     * Requires a non-empty value for the input parameter and shows a specified message
     * if it is empty
     * @param input Input control to check
     * @param message Message to show to the user if validation fails
     * @throws InvalidInputException Validation failed
     */
    protected void validateNotBlank(TextInputControl input, String message) throws InvalidInputException
    {
        String val = input.getText();
        if (val == null || val.trim().isEmpty())
        {
            messageBox.showMessage("Input Validation Error", message);
            input.requestFocus();

            throw new InvalidInputException(input);
        }
    }

    /**
     * Validates that user input is a correct integer value. If there is an error, it will display an error message
     * using the provided label as name of input field and will throw an {@link InvalidInputException}
     * @param input Node to validate ({@link TextInputControl#getText()} will be called against it)
     * @param caption Label to be put into validation error
     * @throws InvalidInputException The input text is invalid
     */
    protected void validateInteger(TextInputControl input, Label caption) throws InvalidInputException
    {
        if (!isInteger(input.getText()))
        {
            String message = caption.getText();
            String final_message;

            // Text that fits a long but not an int gets the size message, e.g. "3000000000". Text
            // such as "12a" fails both parses and gets the generic message.
            if (isLong(input.getText()))
            {
                final_message = message + " is too large. Maximum allowed is " + Integer.MAX_VALUE;
            }
            else
                final_message = message + " is not a valid number";




            messageBox.showMessage("Input Validation Error", final_message);

            input.selectAll();
            input.requestFocus();

            throw new InvalidInputException(input);
        }
    }

    /**
     * Validates that user input is a correct integer value. If there is an error, it will display an error message
     * using the provided string and will throw an {@link InvalidInputException}
     *
     * @param input Node to validate ({@link TextInputControl#getText()} will be called against it)
     * @param errorMessage Error message to be displayed if validation fails
     * @throws InvalidInputException The input text is invalid
     */
    protected void validateInteger(TextInputControl input, String errorMessage) throws InvalidInputException
    {
        if (!isInteger(input.getText()))
        {
            messageBox.showMessage("Input Validation Error", errorMessage);

            input.selectAll();
            input.requestFocus();

            throw new InvalidInputException(input);
        }
    }


    /**
     * Validates several inputs supplied to this method and checks that at least one input can be parsed to an
     * {@link Integer}. The inputs are tested in order and as soon as a value can
     * be parsed into an {@link Integer}, this method will return without throwing an exception. If all inputs
     * are invalid, an {@link InvalidInputException} is thrown
     * @param errorMessage Error message to be displayed if validation fails
     * @param inputs Inputs to test
     * @throws InvalidInputException None of the inputs holds an integer
     */
    protected void validateAnyInteger(String errorMessage, TextInputControl ... inputs) throws InvalidInputException
    {
        boolean valid = false;
        for (TextInputControl input : inputs)
        {
            if (isInteger(input.getText()))
            {
                valid = true;
                break;
            }
        }

        // No focus request and no affected node, since no single input is at fault.
        if (!valid)
        {
            messageBox.showMessage("Input Validation Error", errorMessage);
            throw new InvalidInputException();
        }
    }

    /**
     * Tests that object is not null and if it is, a validation error is displayed and an exception
     * is thrown
     * @param obj Object to test.
     * @param errMsg Error message to be displayed to user
     * @param affectedNode If not null, focus is sent to this node.
     * @throws InvalidInputException Object was found to be null
     */
    protected void validateNotNull(Object obj, String errMsg, Node affectedNode) throws InvalidInputException
    {
        boolean isNull = false;

        if (obj == null)
            isNull = true;


        if (isNull)
        {
            messageBox.showMessage("Input Validation Error", errMsg);
            if (affectedNode != null)
                affectedNode.requestFocus();

            throw new InvalidInputException(affectedNode);
        }
    }

    /**
     * Checks that list collection passed in is not 'null' and at least a single item is on it
     * @param list List to check.
     * @param errMsg Error message to be displayed to user
     * @param affectedNode Node to request focus on if an error occurs. Important!: Must not be null
     * @throws InvalidInputException List was found to be null or empty
     */
    protected void validateNotEmpty(Collection list, String errMsg, Node affectedNode) throws InvalidInputException
    {
        boolean isEmpty = (list == null || list.isEmpty());
        if (isEmpty)
        {
            messageBox.showMessage("Input Validation Error", errMsg);

            affectedNode.requestFocus();

            throw new InvalidInputException(affectedNode);
        }
    }

    /**
     * Test that input value starts with http:// or https:// followed by at least one character. If there is an
     * error, it will display an error message
     * using the provided label as name of input field and will throw an {@link InvalidInputException}
     * @param input Node to validate ({@link TextInputControl#getText()} will be called against it)
     * @param caption Label to be put into validation error
     * @throws InvalidInputException The input text is invalid
     */
    protected void validateUrl(TextInputControl input, Label caption) throws InvalidInputException
    {
        String val = input.getText();
        val = val.trim().toLowerCase();



        if (!val.matches("^https?://.+$"))
        {
            messageBox.showMessage("Input Validation Error", caption.getText() + " contains an invalid URL value. Make sure you copy and paste it from your web browser. \nAn example is https://www.pinterest.com/awesome-user/cool-gallery/");
            input.requestFocus();

            throw new InvalidInputException(input);
        }
    }

    /**
     * Test that input value starts with http:// or https:// followed by at least one character. If there is an
     * error, it will display the error message
     * and will throw an {@link InvalidInputException}
     * @param input Node to validate ({@link TextInputControl#getText()} will be called against it)
     * @param errMsg Error message to be put into validation error
     * @throws InvalidInputException The input text is invalid
     */
    protected void validateUrl(TextInputControl input, String errMsg) throws InvalidInputException
    {
        String val = input.getText();
        val = val.trim().toLowerCase();

        if (!val.matches("^https?://.+$"))
        {
            messageBox.showMessage("Input Validation Error", errMsg);

            input.selectAll();
            input.requestFocus();

            throw new InvalidInputException(input);
        }
    }


    protected void setIntText(TextInputControl input, int value)
    {
        setIntText(input, value, false);
    }

    protected void setIntText(TextInputControl input, int value, boolean always)
    {
        String strValue = String.valueOf(value);

        if (always)
            input.setText(strValue);
        else
        {
            // Setting the text only when it differs leaves the field, with its caret and
            // selection, untouched when it already shows the value. For 5, the text "05" is
            // replaced with "5".
            if (!strValue.equals(input.getText()))
                input.setText(String.valueOf(value));
        }
    }

    protected void setDoubleText(TextInputControl input, double value)
    {
        setDoubleText(input, value, false);
    }

    protected void setDoubleText(TextInputControl input, double value, boolean always)
    {
        // String.valueOf always gives a decimal part, e.g. 2.0 becomes "2.0", so a field showing
        // "2" is rewritten.
        String strValue = String.valueOf(value);

        if (always)
            input.setText(strValue);
        else
        {
            if (!strValue.equals(input.getText()))
                input.setText(String.valueOf(value));
        }
    }

    protected boolean isBlank(TextInputControl input)
    {
        String val = input.getText();
        // Unlike validateNotBlank, this does not trim, so "  " does not count as blank here.
        return (val == null || val.isEmpty());
    }


    protected void prepareForShow()
    {
        setPending(true);
    }

    protected void onClose() {}

    protected boolean canCancel()
    {
        return true;
    }

    protected void cancelEdit()
    {
        if (canCancel())
        {
            setPending(true);
            onClose();
            close();
            // editItem is cleared only after close, so a cancelled edit leaves no item behind for
            // the next show.
            editItem = null;
        }
    }

    protected boolean saveAndClose()
    {
        if (canSave())
        {
            // The item is saved before the stage closes, and pending turns false only after both
            // steps. editItem is kept, so callers can still read it after this returns true.
            saveItem(editItem);
            onClose();
            close();
            setPending(false);
            return true;
        }

        setPending(true);
        return false;
    }

    protected MessageDialogBox getMessageBox()
    {
        return messageBox;
    }

    /**
     * Sets the message dialog to be used by this dialog box
     * @param dialog A MessageBox to display messages
     */
    public void setMessageBox(MessageDialogBox dialog)
    {
        this.messageBox = dialog;
    }

    public void showFor(Window owner)
    {
        showFor(owner, getTitle());
    }

    public void showFor(Window owner, String title)
    {
        // Deferred to the FX thread, so this may be called from any thread and returns before the
        // dialog is visible.
        Platform.runLater(() -> {
            // A stage's owner can only be set before it is first shown, so initOwner is skipped
            // when the owner is unchanged. Showing a reused dialog for a different owner throws
            // IllegalStateException.
            if (getOwner() != owner)
                initOwner(owner);

            setTitle(title);
            prepareForShow();
            show();
        });
    }
    public void showFor(Window owner, String title, T item)
    {
        Platform.runLater(() -> {
            if (getOwner() != owner)
                initOwner(owner);

            setTitle(title);
            // prepareForShow runs before loadItem, so subclasses clear old state before the new
            // item is loaded.
            prepareForShow();
            loadItem(item);
            show();
        });
    }

    public void showAndWaitFor(Window owner, String title)
    {
        // Runs directly and blocks until the dialog closes. Like showAndWait, it must be called on
        // the FX application thread.
        if (getOwner() != owner)
            initOwner(owner);

        setTitle(title);
        prepareForShow();
        showAndWait();
    }

    public void showAndWaitFor(Window owner, String title, T item)
    {
        if (getOwner() != owner)
            initOwner(owner);

        setTitle(title);
        prepareForShow();
        loadItem(item);
        showAndWait();
    }

    /* -------------------------------------------------------------------------
            UTILITIES
     * --------------------------------------------------------------------------*/

    protected final int toIntOrZero(Object obj)
    {
        // Null, non-numeric or out-of-range text gives 0. "42" gives 42, while "4.2" and
        // "3000000000" give 0. Integer.parseInt does not trim, so " 42" also gives 0.
        if (obj == null)
            return 0;

        int res = 0;

        try
        {
            res = Integer.parseInt(obj.toString());
        }
        catch(NumberFormatException e) { }


        return res;
    }

    /**
     * Checks that string version of <code>obj</code> is an integer  number
     * @param obj Object to test
     * @return <code>true</code> if it parses as an int
     */
    protected final boolean isInteger(Object obj)
    {
        if (obj == null)
            return false;

        boolean res = false;

        try
        {
            // Same parse rules as toIntOrZero: " 7" and "7.0" are not integers, "-7" is.
            Integer.parseInt(obj.toString());
            res = true;
        }
        catch(Exception e) { }


        return res;
    }

    protected final boolean isLong(Object obj)
    {
        if (obj == null)
            return false;

        boolean res = false;

        try
        {
            Long.parseLong(obj.toString());
            res = true;
        }
        catch(Exception e) { }


        return res;
    }


    /**
     * @return <code>true</code> if this editor is pending close tasks/save.
     */
    public boolean isPending()
    {
        return pending;
    }

    /**
     * @return <code>true</code> if this editor has settled and any close tasks/save has been executed
     */
    public boolean isSettled()
    {
        return !pending;
    }

    protected void setPending(boolean pending)
    {
        this.pending = pending;
    }
}
