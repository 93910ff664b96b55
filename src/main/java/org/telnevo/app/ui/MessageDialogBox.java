/*
 * Provides a reusable modal dialog that shows a message with either Yes/No buttons or a single Ok
 * button, and blocks the caller until it is dismissed. showConfirm and showMessage set the title
 * and text, swap the matching buttons into the shared pane, then call showAndWait. One handler
 * serves all three buttons: it records Yes or No in result and hides the stage, which makes
 * showAndWait return. The same stage and label are reused, so each call overwrites the title and
 * text of the last one.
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
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class MessageDialogBox {

    /**
     * Both codes are negative and distinct; callers compare the value from showConfirm against
     * them.
     */
    public static final int RESULT_YES = -1;
    public static final int RESULT_NO = -2;

    /**
     * The result is reset to RESULT_NO at the start of each confirmation. The Ok button leaves it
     * untouched, and so does closing the window without a button. In those cases a confirmation
     * returns RESULT_NO.
     */
    private int result = RESULT_NO;
    private final Button yesButton;
    private final Button noButton;
    private final Button okButton;
    private final Label messageLabel;
    private final FlowPane buttonPane;
    private final Stage stage;

    /**
     * Tells the buttons apart by object identity of the event source. Ok matches neither branch
     * and only hides the stage, and hiding is what releases the waiting showAndWait call.
     */
    private final EventHandler<ActionEvent> actionHandler = new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
            if (event.getSource() == yesButton) {
                result = RESULT_YES;
            }
            else if (event.getSource() == noButton) {
                result = RESULT_NO;
            }
            stage.hide();
        }
    };

    public MessageDialogBox(Stage stg) {

        // for confirmation to exit
        this.stage = new Stage();
        // This title only lasts until the first show call, because both show methods set their
        // own.
        this.stage.setTitle("Confirm Before Exit");
        this.stage.setResizable(false);
        this.stage.initStyle(StageStyle.UTILITY);
        // Application modality blocks input to every other window of the application while the
        // dialog is open.
        this.stage.initModality(Modality.APPLICATION_MODAL);
        if (stg != null) {
            this.stage.initOwner(stg);
        }

        this.stage.setOnShown(event -> {
            stage.requestFocus();
        });

        okButton = new Button("Ok");
        okButton.setMinWidth(40);
        yesButton = new Button("Yes");
        yesButton.setMinWidth(40);
        noButton = new Button("No");
        noButton.setMinWidth(40);

        yesButton.setOnAction(actionHandler);
        noButton.setOnAction(actionHandler);
        okButton.setOnAction(actionHandler);

        messageLabel = new Label();
        messageLabel.setWrapText(true);
        messageLabel.setMaxWidth(600);

        // The buttons in this pane are replaced on every show call; 10 px gaps both ways keep them
        // apart if they wrap.
        buttonPane = new FlowPane(10d, 10d);
        buttonPane.setAlignment(Pos.CENTER);
        buttonPane.getChildren().addAll(yesButton, noButton);

        Separator sep = new Separator(Orientation.HORIZONTAL);
        HBox.setHgrow(sep, Priority.ALWAYS);

        VBox page = new VBox();
        VBox.getVgrow(messageLabel);
        page.setPadding(new Insets(8));
        page.setAlignment(Pos.CENTER);
        page.setSpacing(10);
        page.getChildren().addAll(messageLabel, sep, buttonPane);

        // scene
        Scene scene = new Scene(page);

        this.stage.setScene(scene);
    }

    public int showConfirm(String title, String message) {
        this.stage.setTitle(title);
        this.messageLabel.setText(message);

        // Clearing first removes whichever buttons the last call left and keeps the same button
        // from being added twice.
        this.buttonPane.getChildren().clear();
        this.buttonPane.getChildren().addAll(yesButton, noButton);
        // result keeps its value between calls, so it must be reset here or an earlier Yes would
        // carry over.
        this.result = RESULT_NO;
        this.stage.showAndWait();

        // Yes returns -1, while No or closing the window returns -2.
        return result;
    }

    /**
     * Shows only the Ok button and returns nothing, leaving result untouched.
     */
    public void showMessage(String title, String message) {
        this.stage.setTitle(title);
        this.messageLabel.setText(message);

        this.buttonPane.getChildren().clear();
        this.buttonPane.getChildren().add(okButton);
        this.stage.showAndWait();
    }
}
