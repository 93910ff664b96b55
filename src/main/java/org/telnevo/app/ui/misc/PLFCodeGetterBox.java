/*
 * A modal utility window where the user enters a website link and gets code or script text for it
 * from the shared DefaultLinkFetcher. The layout is built once in the constructor. open() clears
 * the link and code fields and blocks in showAndWait until the window closes. Pressing Enter in
 * the link field and clicking the Get code button both call fetchCode. fetchCode checks the link,
 * calls the fetcher directly in the event handler, and then either shows the returned text or
 * explains that nothing was found.
 */
package org.telnevo.app.ui.misc;

import java.util.logging.Logger;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.telnevo.app.ui.MessageDialogBox;
import org.telnevo.app.utils.DefaultLinkFetcher;

public class PLFCodeGetterBox {

    private final static Logger LOGGER = Logger.getLogger(PLFCodeGetterBox.class.getName());
    private final Window owner;
    private final Stage stage;
    private Label statusLabel;
    private Label urlLabel;
    private TextField urlField;
    private TextArea codeArea;
    private Button closeButton;
    private Button resetButton;
    private Button getCodeButton;
    private HBox buttonBar;
    private final MessageDialogBox messageBox;



    public PLFCodeGetterBox(Window owner) {
        this.owner = owner;

        this.stage = new Stage(StageStyle.UTILITY);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initOwner(owner);
        messageBox = new MessageDialogBox(stage);
        buildLayout();
    }


    private void buildLayout() {
        final VBox layout = new VBox(25);

        final HBox statusRow = new HBox();

        statusLabel = new Label("Enter the website and then click \"Get ccde\"");
        statusRow.getChildren().add(statusLabel);

        final HBox urlRow = new HBox();
        urlRow.setSpacing(10);
        urlRow.setAlignment(Pos.CENTER_LEFT);

        urlLabel = new Label("Enter website:");
        urlField = new TextField();
        HBox.setHgrow(urlField, Priority.ALWAYS);

        getCodeButton = new Button("Get code");
        urlRow.getChildren().addAll(urlLabel, urlField, getCodeButton);

        final VBox headerArea = new VBox(10);
        headerArea.getChildren().addAll(statusRow, urlRow);

        codeArea = new TextArea();
        BorderPane codeBP = new BorderPane(codeArea);
        VBox.setVgrow(codeBP, Priority.ALWAYS);

        final HBox buttonRow = new HBox(10);
        buttonRow.setAlignment(Pos.CENTER_RIGHT);

        resetButton = new Button("Reset");
        closeButton = new Button("Close");

        buttonRow.getChildren().addAll(resetButton, closeButton);

        layout.getChildren().addAll(headerArea, codeBP, buttonRow);
        layout.setPadding(new Insets(25));
        // The 900 by 600 minimum also sets the scene's initial size, since the scene takes its
        // size from this layout.
        layout.setMinSize(900, 600);

        Scene scene = new Scene(layout);
        stage.setScene(scene);

        // Enter in the link field and the button share fetchCode, so they behave the same.
        urlField.setOnAction(e -> fetchCode());
        getCodeButton.setOnAction(e -> fetchCode());
        closeButton.setOnAction(e -> stage.close());
        // Reset clears only the code area and keeps the link for another try.
        resetButton.setOnAction(e -> codeArea.clear());
    }


    private MessageDialogBox getMessageBox() {
        return messageBox;
    }


    /**
     * Called from open so each opening starts blank. The status label keeps its fixed prompt.
     */
    private void clearInputs() {
        codeArea.clear();
        urlField.clear();
    }


    public void open() {
        stage.setTitle("Website script/code getter");
        clearInputs();
        stage.showAndWait();
    }


    private void fetchCode() {
        String link = urlField.getText();

        // A null or whitespace-only link shows a message and leaves any earlier code visible,
        // because the clear below is skipped.
        if (link == null || link.trim().isEmpty()) {
            getMessageBox().showMessage("Wrong input", "No website link entered.");
            return;
        }

        // The old code is cleared before the lookup, so a lookup that finds nothing leaves the
        // area empty instead of showing text for a previous link.
        codeArea.clear();

        DefaultLinkFetcher linkFetcher = DefaultLinkFetcher.getInstance();
        // getCode runs on the JavaFX event thread, so the window does not respond until it
        // returns. A null result is reported by a message. Any non-null text, even an empty
        // string, is shown as it is.
        String code = linkFetcher.getCode(link);

        if (code != null) {
            codeArea.setText(code);
        }

        else {
            getMessageBox().showMessage("No code/script found", "No code or script found for the given website link. " +
                    "It's either not supported or you entered a wrong link.");
        }

    }

}
