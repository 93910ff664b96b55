/*
 * Builds a JavaFX prompt dialog, an EditorDialog over String, whose scene stacks a wrapping
 * message label, an input area and a Confirm/Cancel bar inside an anchor pane with 25-pixel
 * margins. The input area holds a one-line field and a multi-line area in the same StackPane, both
 * hidden at first. The two buttons only forward to abstract handlers, so each subclass decides
 * what confirming or cancelling does.
 */
package org.telnevo.app.ui;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public abstract class InputBoxBase extends EditorDialog<String> {

    /**
     * Field initializers run before this body, so every control used here already exists even
     * though the fields are declared below. dialogPane is not declared in this class; it is
     * replaced with a fresh AnchorPane before anything is added to it.
     */
    public InputBoxBase() {

        dialogPane = new AnchorPane();
        dialogPane.setId("AnchorPane");
        // -1.0 is Region.USE_COMPUTED_SIZE, which lets the pane size itself from its children; the
        // same value recurs on the other nodes.
        dialogPane.setPrefHeight(-1.0);
        dialogPane.setPrefWidth(-1.0);

        AnchorPane.setBottomAnchor(rootBox, 25.0);
        AnchorPane.setLeftAnchor(rootBox, 25.0);
        AnchorPane.setRightAnchor(rootBox, 25.0);
        AnchorPane.setTopAnchor(rootBox, 25.0);
        rootBox.setMinHeight(200.0);
        rootBox.setMinWidth(520.0);
        rootBox.setPrefHeight(-1.0);
        rootBox.setPrefWidth(-1.0);
        rootBox.setMaxWidth(420.0);
        rootBox.setSpacing(12.0);

        messageRow.setAlignment(Pos.CENTER);
        messageRow.setId("HBox");
        messageRow.setSpacing(5.0);

        HBox.setHgrow(messageLabel, Priority.ALWAYS);
        messageLabel.setAlignment(Pos.TOP_LEFT);
        messageLabel.setId("lbInfoText");
        messageLabel.setMaxHeight(Double.MAX_VALUE);
        messageLabel.setMaxWidth(Double.MAX_VALUE);
        messageLabel.setPrefHeight(-1.0);
        messageLabel.setPrefWidth(-1.0);
        messageLabel.setText("Enter message to display here");
        messageLabel.setWrapText(true);

        VBox.setVgrow(inputStack, Priority.ALWAYS);
        inputStack.setMaxHeight(150.0);
        inputStack.setPrefHeight(-1.0);
        inputStack.setPrefWidth(-1.0);

        // Both inputs start invisible, so the stack shows nothing until one of them is made
        // visible.
        StackPane.setAlignment(singleLineField, Pos.TOP_LEFT);
        StackPane.setAlignment(singleLineField, Pos.TOP_LEFT);
        singleLineField.setPrefWidth(-1.0);
        singleLineField.setVisible(false);

        multiLineArea.setPrefHeight(-1.0);
        multiLineArea.setPrefWidth(200.0);
        multiLineArea.setVisible(false);
        multiLineArea.setWrapText(true);

        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        buttonBar.setId("hbButtom");
        buttonBar.setPrefHeight(-1.0);
        buttonBar.setPrefWidth(-1.0);
        buttonBar.setSpacing(15.0);

        // With mnemonic parsing off, an underscore in the text is shown as is rather than marking
        // a keyboard shortcut. The handler looks up the abstract method when the event fires, so
        // the subclass override is what runs.
        confirmButton.setMnemonicParsing(false);
        confirmButton.setOnAction((event) -> {
            btnConfirmPressed(event);
        });
        confirmButton.setText("Confirm");

        cancelButton.setMnemonicParsing(false);
        cancelButton.setOnAction((event) -> {
            btnCancelPressed(event);
        });
        cancelButton.setText("Cancel");

        // Child order sets the layout: the VBox places message, input stack and buttons top to
        // bottom, and in the StackPane the area, added last, is drawn over the field.
        messageRow.getChildren().add(messageLabel);
        rootBox.getChildren().add(messageRow);
        inputStack.getChildren().add(singleLineField);
        inputStack.getChildren().add(multiLineArea);
        rootBox.getChildren().add(inputStack);
        buttonBar.getChildren().add(confirmButton);
        buttonBar.getChildren().add(cancelButton);
        rootBox.getChildren().add(buttonBar);
        dialogPane.getChildren().add(rootBox);
        setScene(new Scene(dialogPane));
    }

    protected final VBox rootBox = new VBox();
    protected final HBox messageRow = new HBox();
    protected final Label messageLabel = new Label();
    protected final StackPane inputStack = new StackPane();
    protected final TextField singleLineField = new TextField();
    protected final TextArea multiLineArea = new TextArea();
    protected final HBox buttonBar = new HBox();
    protected final Button confirmButton = new Button();
    protected final Button cancelButton = new Button();

    protected abstract void btnConfirmPressed(ActionEvent event);

    protected abstract void btnCancelPressed(ActionEvent event);

}
