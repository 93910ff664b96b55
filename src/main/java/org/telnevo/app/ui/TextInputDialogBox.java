/*
 * Asks the user for one line of text in a modal window that is built once and reused. showDialog
 * fills in the title, message and default text, then blocks in showAndWait until the stage hides.
 * It returns the field's text, or null for a cancel. The shared actionHandler records in result
 * which control fired and hides the stage. Closing the window any other way leaves result at
 * RESULT_CANCELLED, which also yields null.
 */
package org.telnevo.app.ui;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class TextInputDialogBox {
	/**
	 * The result codes are negative constants. result starts as cancelled and is reset at the
	 * start of every showDialog.
	 */
	public static final int RESULT_OK = -1;
	public static final int RESULT_CANCELLED = -2;
	private int result = RESULT_CANCELLED;

	private Button okButton, cancelButton;
	private Label messageLabel;
	private TextField inputField;
	private FlowPane buttonPane;
	private final Stage stage;

	public TextInputDialogBox(Stage owner) {
		stage = new Stage();
		// This title is only a placeholder, because showDialog always sets its own.
		stage.setTitle("Confirm Before Exit");
		stage.setResizable(false);
		stage.initStyle(StageStyle.UTILITY);
		// APPLICATION_MODAL blocks input to every other window of the application while shown. The
		// owner is optional.
		stage.initModality(Modality.APPLICATION_MODAL);
		if (owner != null) {
			stage.initOwner(owner);
		}

		stage.setOnShown(event -> stage.requestFocus());

		okButton = new Button("Ok");
		okButton.setMinWidth(40);
		cancelButton = new Button("Cancel");
		cancelButton.setMinWidth(40);
		// actionHandler is a field initializer, and Java runs those before the constructor body,
		// so it is already non-null here.
		okButton.setOnAction(actionHandler);
		cancelButton.setOnAction(actionHandler);

		messageLabel = new Label();
		messageLabel.setWrapText(true);
		messageLabel.setMaxWidth(600);

		inputField = new TextField();
		inputField.setPrefWidth(200);
		inputField.setMaxWidth(300);
		// A TextField fires its action on Enter, which is how Enter acts as Ok.
		inputField.setOnAction(actionHandler);
		HBox.setHgrow(inputField, Priority.ALWAYS);

		buttonPane = new FlowPane(10, 10);
		buttonPane.setAlignment(Pos.CENTER);
		buttonPane.getChildren().addAll(okButton, cancelButton);

		HBox textBox = new HBox(8);
		textBox.setAlignment(Pos.CENTER_LEFT);
		textBox.getChildren().addAll(messageLabel, inputField);

		Separator sep = new Separator(Orientation.HORIZONTAL);
		HBox.setHgrow(sep, Priority.ALWAYS);

		VBox vbox = new VBox();
		VBox.getVgrow(messageLabel);

		vbox.setPadding(new Insets(8));
		vbox.setAlignment(Pos.CENTER);
		vbox.setSpacing(10);
		vbox.getChildren().addAll(textBox, sep, buttonPane);

		Scene scene = new Scene(vbox);
		stage.setScene(scene);
	}

	public String showDialog(String title, String message,
			String defaultInputText) {

		// Resetting here stops an Ok from a previous use leaking into this call.
		result = RESULT_CANCELLED;
		stage.setTitle(title);
		messageLabel.setText(message);

		// A null default shows as an empty field. selectAll lets typing replace the default text
		// at once.
		inputField
				.setText(defaultInputText == null ? "" : defaultInputText);
		inputField.selectAll();

		// Rebuilds the button row so it always holds exactly Ok followed by Cancel.
		buttonPane.getChildren().clear();
		buttonPane.getChildren().addAll(okButton, cancelButton);

		inputField.requestFocus();
		// showAndWait blocks until the stage hides, and JavaFX requires it to be called on the FX
		// Application Thread.
		stage.showAndWait();

		String enteredInput = inputField.getText();
		// A null text is treated as "", so an Ok never returns null.
		enteredInput = enteredInput == null ? "" : enteredInput;

		// null tells the caller the dialog was cancelled
		return result == RESULT_CANCELLED ? null : enteredInput;
	}

    /**
     * Same as showDialog, but with an empty input field.
     */
    public String showPrompt(String title, String message) {
        return showDialog(title, message, null);
    }

	// pressing Enter in the input field counts as Ok
	private EventHandler<ActionEvent> actionHandler = new EventHandler<ActionEvent>() {
		@Override
		public void handle(ActionEvent event) {
			// Any other source leaves result unchanged, but every action hides the stage.
			if (event.getSource() == okButton
					|| event.getSource() == inputField) {
				result = RESULT_OK;
			} else if (event.getSource() == cancelButton) {
				result = RESULT_CANCELLED;
			}
			stage.hide();
		}
	};
}
