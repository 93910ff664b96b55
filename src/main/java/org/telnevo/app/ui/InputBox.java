/*
 * Reusable modal prompt that collects one string through either a single-line field or a
 * multi-line area, one of them visible at a time. askInput resets the dialog, fills both controls
 * with the starting value, shows the chosen one and blocks until closed; on confirm canSave runs
 * the optional validator. Two validators cover integer-only and non-blank input.
 */
package org.telnevo.app.ui;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.stage.Window;

public class InputBox extends InputBoxBase {

    @Override
    @FXML
    protected void btnConfirmPressed(ActionEvent actionEvent) {
        saveAndClose();
    }

    @Override
    @FXML
    protected void btnCancelPressed(ActionEvent actionEvent) {
        cancelEdit();
    }

    /**
     * Chooses which control getInputText reads; it is set only through setMultilineMode, so it
     * stays in step with visibility.
     */
    private boolean multiline;

    private String getInputText() {
        return multiline ? multiLineArea.getText() : singleLineField.getText();
    }

    @Override
    protected boolean canSave() {

        // With no validator any input is accepted; a failing one keeps the dialog open and shows
        // its reason, or a generic message when the reason is null.
        if (inputValidator != null) {

            boolean isValid = inputValidator.validate(getInputText());

            if (!isValid) {

                String reason = inputValidator.getReason();

                if (reason != null) {
                    messageBox.showMessage("Input Error!", reason);
                } else {
                    messageBox.showMessage("Input Error!", "The input given is not acceptable.");
                }

            }

            return isValid;

        }

        return true;
    }

    protected void onValueReverted(String revertValue) {

    }

    protected void onValueChanged(String newValue) {

    }

    /**
     * Equal min and max pin the input area at that height.
     */
    public void setInputHeight(int inputHeight) {
        inputStack.setMinHeight(inputHeight);
        inputStack.setMaxHeight(inputHeight);
    }

    @Override
    protected void prepareForShow() {

        super.prepareForShow();
        setMultilineMode(false);

        singleLineField.setText("");
        multiLineArea.setText("");

    }

    private void setMultilineMode(boolean multiline) {

        this.multiline = multiline;

        this.multiLineArea.setVisible(this.multiline);
        this.singleLineField.setVisible(!this.multiline);

    }

    private InputValidator inputValidator;

    public String askInput(Window parentWindow, String title, String message, String startingValue, boolean multiline, InputValidator inputValidator) {

        prepareForShow();

        if (this.getOwner() != parentWindow) {
            initOwner(parentWindow);
        }

        setTitle(title);
        messageLabel.setText(message);
        String inputText = startingValue == null ? "" : startingValue;
        multiLineArea.setText(inputText);
        singleLineField.setText(inputText);
        setMultilineMode(multiline);

        if (multiline) {
            multiLineArea.requestFocus();
        } else {
            singleLineField.requestFocus();
        }

        this.inputValidator = inputValidator;

        this.showAndWait();

        // Returns null when isPending() is still true after the window closes, otherwise the text
        // of the visible control only.
        return this.isPending() ? null : getInputText();
    }

    void setWrapEnabled(boolean wrap) {
        multiLineArea.setWrapText(wrap);
    }

    @Override
    protected void saveItem(String item) {
        onValueChanged(item);
    }

    @Override
    protected void loadItem(String item) {
        onValueReverted(item);
    }

    public static interface InputValidator {

        public boolean validate(String input);

        public String getReason();

    }

    public static class IntergerOnlyInputValidator implements InputValidator {

        @Override
        public boolean validate(String input) {
            try {
                // Example: "42" and "-7" pass; "4.2", " 42", "" and "3000000000" (past the int
                // range) fail, and so does null, since parseInt throws for it.
                Integer.parseInt(input);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public String getReason() {
            return "You have to enter a valid integer number.";
        }

    }

    public static class NonEmptyFieldInputValidator implements InputValidator {

        @Override
        public boolean validate(String input) {
            // Whitespace-only input such as "   " is rejected, as are null and empty.
            return input != null && !input.trim().isEmpty();
        }

        @Override
        public String getReason() {
            return "You have not entered a value.";
        }
    }
}
