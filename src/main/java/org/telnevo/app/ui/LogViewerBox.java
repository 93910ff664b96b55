/*
 * Shows a resizable, non-modal window that lists log lines and lets the user copy them all to the
 * system clipboard in one go. The constructor configures the stage, builds a help text, list and
 * button row, and then wires the buttons in bindActions. setLogLines replaces the list contents
 * and opens the window. show, hide and isVisible pass straight through to the stage, and
 * getLogList exposes the list itself.
 */
package org.telnevo.app.ui;

import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class LogViewerBox {

    private static final Logger LOGGER = Logger.getLogger(LogViewerBox.class.getName());

    /**
     * The stage exists before the constructor body runs because initStyle, initModality and
     * initOwner are only allowed before a stage is first shown.
     */
    private final Stage stage = new Stage();
    private final Label helpLabel;
    private final Button copyButton;
    private final Button closeButton;
    private final MessageDialogBox messageDialog;
    private final ListView<String> logList;

    public LogViewerBox(Stage parent) {

        this.stage.setTitle("Log Report");
        this.stage.setResizable(true);
        this.stage.initStyle(StageStyle.DECORATED);
        this.stage.initModality(Modality.NONE);

        if (parent != null) {
            this.stage.initOwner(parent);
        }

        // Asks for focus once the window appears, so keyboard input goes to this window rather
        // than to its owner.
        this.stage.setOnShown(event -> stage.requestFocus());

        this.messageDialog = new MessageDialogBox(stage);

        int spacing = 10;

        this.helpLabel = new Label("If you're having trouble with the link search, you can copy the log below to include when reporting the issue to support@vendor.example so as to facilitate speedy resolution.");
        this.helpLabel.setWrapText(true);

        HBox helpBox = new HBox();
        helpBox.getChildren().add(helpLabel);
        helpBox.setPrefWidth(600);

        this.logList = new ListView<>();

        HBox listBox = new HBox();
        listBox.getChildren().add(logList);
        listBox.setPrefWidth(600);
        listBox.setPrefHeight(400);

        // Lets the list fill its row horizontally; with the vertical grow set on listBox below,
        // the list takes up any extra space when the window is resized.
        HBox.setHgrow(logList, Priority.ALWAYS);

        this.copyButton = new Button("Copy to clipboard");
        this.closeButton = new Button("Close");

        HBox buttonBox = new HBox();
        buttonBox.setSpacing(spacing);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        buttonBox.getChildren().addAll(copyButton, closeButton);

        VBox layout = new VBox(helpBox, listBox, buttonBox);
        layout.setSpacing(spacing);
        layout.setPadding(new Insets(20));

        VBox.setVgrow(listBox, Priority.ALWAYS);

        // scene
        Scene scene = new Scene(layout);

        this.stage.setScene(scene);

        bindActions();

    }

    private void bindActions() {
        copyButton.setOnAction(event -> {
            // Joins every item with CRLF and adds no trailing separator, so ["a", "b"] becomes
            // "a\r\nb" and an empty list copies an empty string.
            String text = logList.getItems().stream().collect(Collectors.joining("\r\n"));
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(text);
            clipboard.setContent(content);
        });

        closeButton.setOnAction(event -> {
            this.close();
        });

    }

    private void close() {
        this.stage.close();
    }

    private void clearLog() {
        this.logList.getItems().clear();
    }

    /**
     * Clears first, so this replaces the current lines rather than appending; calling it twice
     * with the same list shows each line once. It also opens the window.
     */
    public void setLogLines(List<String> list) {
        clearLog();

        this.logList.getItems().addAll(list);

        show();
    }

    public void show() {
        this.stage.show();
    }

    public void hide() {
        this.stage.hide();
    }

    public boolean isVisible() {
        return this.stage.isShowing();
    }

    /**
     * Returns the live list control, so items added through it show up in the window and are what
     * the copy button copies.
     */
    public ListView<String> getLogList() {
        return logList;
    }
}
