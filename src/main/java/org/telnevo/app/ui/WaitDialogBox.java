/*
 * Shows a window-modal busy indicator with a message and a Cancel button. showWithTitle sets the
 * message and title, starts the indeterminate spinner and sets the closable flag. That flag
 * disables Cancel and makes the close-request handler consume attempts to close the window. hide
 * and close stop the spinner by setting its progress to 0. closeLater and hideLater queue those
 * calls on the FX thread so other threads can dismiss the dialog.
 */
package org.telnevo.app.ui;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class WaitDialogBox extends Stage {
	private Scene scene;
	private Pane rootPane;

	private ProgressIndicator progressIndicator = new ProgressIndicator();
	private Label messageLabel = new Label();
	private Button cancelButton = new Button("Cancel");
	/**
	 * Defaults to true and is overwritten by each showWithTitle.
	 */
	private boolean closable = true;

	public WaitDialogBox(final Window owner) {
		initOwner(owner);
		// WINDOW_MODAL blocks input only to the owner window, not to the whole application.
		initModality(Modality.WINDOW_MODAL);
		initStyle(StageStyle.UTILITY);

		rootPane = buildLayout();
		scene = new Scene(rootPane);
		bindHandlers();

		setResizable(false);
		setScene(scene);
	}

	private Pane buildLayout() {
		HBox hbox = new HBox(8);
		hbox.setStyle("-fx-padding: 10px;");
		hbox.getChildren().add(progressIndicator);

		VBox vbTextBox = new VBox(8);
		HBox btnBox = new HBox();
		// empty growing label pushes the cancel button to the right
		Label spacer = new Label("");
		// A Label's max width defaults to its preferred width, so without this the spacer could
		// not grow and the button would not reach the right edge.
		spacer.setMaxWidth(Integer.MAX_VALUE);
		HBox.setHgrow(spacer, Priority.ALWAYS);
		btnBox.getChildren().addAll(spacer, cancelButton);
		vbTextBox.getChildren().addAll(messageLabel, btnBox);
		hbox.getChildren().add(vbTextBox);

		return hbox;
	}

	private void bindHandlers() {
		setOnCloseRequest(new EventHandler<WindowEvent>(){
			@Override
			public void handle(WindowEvent event) {
				// Consuming the event keeps the window open. Stage.close() does not fire a close
				// request, so the Cancel button bypasses this check, but that button is disabled
				// whenever closable is false.
				if (!closable) {
					event.consume();
				}
			}
		});
		
		cancelButton.setOnAction(new EventHandler<ActionEvent>(){
			@Override
			public void handle(ActionEvent event) {
				WaitDialogBox.this.close();
			}
		});
	}

	public void showWithTitle(String message, String title, boolean allowClose) {
		closable = allowClose;
		messageLabel.setText(message);
		// A null title falls back to "Please wait...".
		setTitle(title == null ? "Please wait..." : title);
		// A progress of -1 is ProgressIndicator's indeterminate mode, the spinning animation.
		progressIndicator.setProgress(-1);
		cancelButton.setDisable(!allowClose);

		centerOnScreen();
		// show() does not block, so the caller keeps running while the dialog is up.
		show();
	}

	public void showMessage(String message, boolean allowClose) {
		showWithTitle(message, null, allowClose);
	}

	@Override
	public void hide() {
		// Setting progress to 0 ends the indeterminate animation before the window goes away.
		progressIndicator.setProgress(0);
        super.hide();
	}

    @Override
    public void close() {
        progressIndicator.setProgress(0);
        super.close();
    }

	/**
	 * Can be called from a background thread, because close runs later on the FX thread instead of
	 * immediately.
	 */
	public void closeLater() {
		Platform.runLater(new Runnable(){
	            @Override public void run() {
			          WaitDialogBox.this.close();
	            }
	        });
	}

	public void hideLater() {
		Platform.runLater(new Runnable(){
			@Override public void run() {
				WaitDialogBox.this.hide();
			}
		});
	}
}
