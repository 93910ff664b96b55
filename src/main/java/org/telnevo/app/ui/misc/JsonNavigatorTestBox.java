/*
 * A modal utility window for trying JSON path expressions against JSON text pasted by the user.
 * The constructor builds the stage and the layout once. open() clears all inputs and blocks in
 * showAndWait until the window closes. Each change to the path field re-runs the navigator over
 * the JSON tab's contents, writes the matches one per line to the Output tab and shows their count
 * in the status label. Exceptions from a run are caught, logged and shown in the status label, so
 * they do not escape the text listener.
 */
package org.telnevo.app.ui.misc;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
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
import org.telnevo.lib.linkfetcher.json.JsonPathNavigator;
import org.telnevo.lib.utils.TextUtils;

public class JsonNavigatorTestBox {

    private final static Logger LOGGER = Logger.getLogger(JsonPathNavigator.class.getName());
    private final Window owner;
    private final Stage stage;
    private Label statusLabel;
    private Label pathLabel;

    private TextField pathField;
    private TextArea jsonArea;
    private TextArea outputArea;
    private TabPane tabPane;
    private Button closeButton;
    private Button resetButton;
    private HBox buttonBar;
    private final MessageDialogBox messageBox;
    private final JsonPathNavigator navigator;


    public JsonNavigatorTestBox(Window owner) {
        this.owner = owner;

        this.stage = new Stage(StageStyle.UTILITY);
        // WINDOW_MODAL blocks only the owner window. showAndWait in open() returns once this stage
        // closes.
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initOwner(owner);
        messageBox = new MessageDialogBox(stage);
        navigator = new JsonPathNavigator();
        // Test mode is switched on before any navigation runs. What it changes is decided inside
        // JsonPathNavigator.
        navigator.setTestMode(true);
        // buildLayout has to run after stage and navigator are assigned, because it calls
        // stage.setScene and its listener calls the navigator.
        buildLayout();
    }


    private void buildLayout() {
        final VBox layout = new VBox(20);

        final HBox jsonLabelRow = new HBox(15);
        jsonLabelRow.setAlignment(Pos.CENTER_LEFT);

        pathLabel = new Label("Json Path:");
        pathField = new TextField();
        HBox.setHgrow(pathField, Priority.ALWAYS);
        jsonLabelRow.getChildren().addAll(pathLabel, pathField);

        final HBox statusLabelRow = new HBox();

        statusLabel = new Label();
        statusLabelRow.getChildren().add(statusLabel);

        jsonArea = new TextArea();
        outputArea = new TextArea();

        BorderPane jsonBorderPane = new BorderPane(jsonArea);
        BorderPane outputBorderPane = new BorderPane(outputArea);

        // Both tab contents are capped at 550 pixels high. The 5000 width leaves their horizontal
        // growth practically unlimited.
        jsonBorderPane.setMaxSize(5000, 550);
        outputBorderPane.setMaxSize(5000, 550);

        tabPane = new TabPane();
        Tab jsonTab = new Tab("Json Text", jsonBorderPane);
        jsonTab.setClosable(false);

        Tab outputTab = new Tab("Output", outputBorderPane);
        outputTab.setClosable(false);

        tabPane.getTabs().addAll(jsonTab, outputTab);
        VBox.setVgrow(tabPane, Priority.ALWAYS);

        final HBox buttonRow = new HBox(15);
        buttonRow.setAlignment(Pos.CENTER_RIGHT);

        resetButton = new Button("Reset");
        closeButton = new Button("Close");

        buttonRow.getChildren().addAll(resetButton, closeButton);

        layout.getChildren().addAll(jsonLabelRow, statusLabelRow, tabPane, buttonRow);
        layout.setPadding(new Insets(25));

        Scene scene = new Scene(layout);
        stage.setScene(scene);

        closeButton.setOnAction(e -> stage.close());
        // Reset clears only the JSON and output text. Unlike clearInputs, it keeps the path field
        // and the status label.
        resetButton.setOnAction(e -> {
            jsonArea.clear();
            outputArea.clear();
        });


        // Navigation is triggered only by edits to the path field, not by edits to the JSON area.
        // After changing the JSON, the path must be touched again to refresh the output.
        pathField.textProperty().addListener((obs, oldVal, newVal) -> {
            runNavigationSafely();
        });

    }


    /**
     * When the path field held text, clearing it fires the listener above, which sees an empty
     * path and blanks the output and status. The status is then set to null explicitly in case the
     * path was already empty.
     */
    private void clearInputs() {
        jsonArea.clear();
        outputArea.clear();
        pathField.clear();
        statusLabel.setText(null);
    }


    public void open() {
        stage.setTitle("JSON Path navigator");
        clearInputs();
        stage.showAndWait();
    }


    /**
     * An empty or whitespace-only path blanks output and status without calling the navigator.
     * Otherwise each match is unescaped only when TextUtils.isEscaped says so, and the matches are
     * joined with newlines. For example, three matches give "3 items found" and three output
     * lines.
     */
    private void runNavigation() {
        String jPath = pathField.getText();

        if (jPath == null || jPath.trim().isEmpty()){
            outputArea.setText(null);
            statusLabel.setText(null);
            return;
        }

        String json = jsonArea.getText();

        List<String> list = navigator.navigate(jPath, json);

        List<String> unescapedList = list.stream()
                .map(text -> TextUtils.isEscaped(text) ? TextUtils.unescape(text) : text)
                .collect(Collectors.toList());

        statusLabel.setText(list.size() + " items found");
        String text = String.join("\n", unescapedList);
        outputArea.setText(text);
    }


    /**
     * Any Exception from runNavigation is logged at SEVERE and shown as "Error: " plus its
     * message. The output is cleared so that results from the previous path are not left on
     * screen.
     */
    private void runNavigationSafely() {
        try {
            runNavigation();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error in json nav call", e);
            statusLabel.setText("Error: " + e.getMessage());
            outputArea.setText(null);
        }
    }

}
