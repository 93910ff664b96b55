/*
 * Builds the whole advanced forum crawler dialog in its constructor. The dialog has explanatory
 * text, a grid holding the CSS selector and regex fields and a Test button, an empty holder for a
 * filter control, and Confirm and Cancel buttons. The components are protected final fields
 * created at declaration, so they already exist when the constructor body runs, and subclasses
 * fill and read them directly. The three buttons call the abstract onTestPressed, btnAcceptPressed
 * and btnCancelPressed methods, which a subclass implements to supply the behaviour. The scene is
 * set only after every child has been attached.
 */
package org.telnevo.app.ui;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

public abstract class ForumCrawlerAdvancedBoxBase extends EditorDialog<BatchAddForForumsBox.AdvancedForumCrawlerSetting>{

    public ForumCrawlerAdvancedBoxBase(){
    
        // dialogPane is the EditorDialog field that the scene is built from. Here it is an
        // AnchorPane with a minimum width of 625 pixels.
        dialogPane = new AnchorPane();
        dialogPane.setId("AnchorPane");
        dialogPane.setMaxHeight(Double.MAX_VALUE);
        dialogPane.setMinWidth(625.0);
        // -1.0 is Region.USE_COMPUTED_SIZE, so the pane takes its size from its content. The same
        // value is used on the other rows below.
        dialogPane.setPrefHeight(-1.0);
        dialogPane.setPrefWidth(-1.0);
    
        // Anchoring all four sides 25 pixels in keeps contentBox filling the pane, with an even
        // margin, as the window resizes.
        AnchorPane.setBottomAnchor(contentBox, 25.0);
        AnchorPane.setLeftAnchor(contentBox, 25.0);
        AnchorPane.setRightAnchor(contentBox, 25.0);
        AnchorPane.setTopAnchor(contentBox, 25.0);
        contentBox.setPrefHeight(200.0);
        contentBox.setPrefWidth(100.0);
        contentBox.setSpacing(20.0);
    
        messageRow.setPrefHeight(-1.0);
        messageRow.setPrefWidth(-1.0);
    
        messageLabel.setMaxHeight(Double.MAX_VALUE);
        messageLabel.setText("This is only for expert users who understand how to customize the crawl behaviour");
        messageLabel.setWrapText(true);
    
        patternBox.setAlignment(Pos.CENTER);
        patternBox.setId("VBox");
        patternBox.setSpacing(5.0);
    
        headerRow.setAlignment(Pos.CENTER_LEFT);
        headerRow.setPrefHeight(-1.0);
        headerRow.setPrefWidth(-1.0);
        headerRow.setSpacing(5.0);
    
        descriptionLabel.setMaxHeight(Double.MAX_VALUE);
        descriptionLabel.setText("Control how the next-pages links are found on the page. You can use either or combine both options below");
        descriptionLabel.setWrapText(true);
    
        patternGrid.setHgap(10.0);
        patternGrid.setMinHeight(Double.NEGATIVE_INFINITY);
    
        // The grid puts labels in column 0 and fields in column 1. Row 0 holds the CSS selector,
        // row 1 the regex, and row 2 the Test button under the labels.
        GridPane.setColumnIndex(cssSelectorLabel, 0);
        GridPane.setRowIndex(cssSelectorLabel, 0);
        cssSelectorLabel.setId("lbNextPages");
        cssSelectorLabel.setText("Next pages CSS selector");
    
        GridPane.setColumnIndex(regexLabel, 0);
        GridPane.setRowIndex(regexLabel, 1);
        regexLabel.setText("Next pages by regex patterns");
    
        GridPane.setColumnIndex(cssSelectorField, 1);
        GridPane.setHgrow(cssSelectorField, javafx.scene.layout.Priority.ALWAYS);
        GridPane.setRowIndex(cssSelectorField, 0);
        cssSelectorField.setPrefWidth(200.0);
    
        GridPane.setColumnIndex(regexField, 1);
        GridPane.setHgrow(regexField, javafx.scene.layout.Priority.ALWAYS);
        GridPane.setRowIndex(regexField, 1);
        regexField.setPrefWidth(200.0);
    
        GridPane.setColumnIndex(testButton, 0);
        GridPane.setRowIndex(testButton, 2);
        testButton.setId("btnTestNextPagesSettings");
        testButton.setMnemonicParsing(false);
        // The click is passed to the subclass hook so that validation and the test run live in the
        // subclass.
        testButton.setOnAction((event) -> {
            onTestPressed(event);
        });
        testButton.setText("Test Settings");
    
        // The fields column grows ALWAYS and the labels column only SOMETIMES, so extra width goes
        // to the text fields first.
        labelColumnConstraints.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
        labelColumnConstraints.setMinWidth(10.0);
        labelColumnConstraints.setPrefWidth(-1.0);
    
        fieldColumnConstraints.setHgrow(javafx.scene.layout.Priority.ALWAYS);
        fieldColumnConstraints.setMinWidth(10.0);
        fieldColumnConstraints.setPrefWidth(100.0);
    
        // There is one constraint per grid row, each with the same 30-pixel preferred height.
        firstRowConstraints.setMinHeight(10.0);
        firstRowConstraints.setPrefHeight(30.0);
        firstRowConstraints.setVgrow(javafx.scene.layout.Priority.SOMETIMES);
    
        secondRowConstraints.setMinHeight(10.0);
        secondRowConstraints.setPrefHeight(30.0);
        secondRowConstraints.setVgrow(javafx.scene.layout.Priority.SOMETIMES);
    
        thirdRowConstraints.setMinHeight(10.0);
        thirdRowConstraints.setPrefHeight(30.0);
        thirdRowConstraints.setVgrow(javafx.scene.layout.Priority.SOMETIMES);
    
        filterBox.setAlignment(Pos.CENTER);
        filterBox.setId("VBox");
        filterBox.setSpacing(5.0);
    
        filterRow.setAlignment(Pos.CENTER_LEFT);
        filterRow.setMinHeight(Double.NEGATIVE_INFINITY);
        filterRow.setPrefHeight(-1.0);
        filterRow.setPrefWidth(-1.0);
        filterRow.setSpacing(5.0);
    
        filterLabel.setMaxHeight(Double.MAX_VALUE);
        filterLabel.setText("If you have enabled automatically extracting from known external hosts, you can limit which ones are crawled using the filter box below");
        filterLabel.setWrapText(true);
    
        // Left empty here. A subclass adds its filter control and may override these height
        // settings.
        filterHolder.setId("lb");
        filterHolder.setMinHeight(40.0);
        filterHolder.setPrefHeight(-1.0);
        filterHolder.setPrefWidth(-1.0);
    
        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        buttonBar.setMinWidth(550.0);
        buttonBar.setPrefHeight(-1.0);
        buttonBar.setPrefWidth(600.0);
        buttonBar.setSpacing(8.0);
    
        // Being the default button makes Enter trigger Confirm; being the cancel button makes
        // Escape trigger Cancel.
        acceptButton.setDefaultButton(true);
        acceptButton.setId("btnOpen");
        acceptButton.setMnemonicParsing(false);
        acceptButton.setOnAction((event) -> {
            btnAcceptPressed(event);
        });
        acceptButton.setText("Confirm");
    
        cancelButton.setCancelButton(true);
        cancelButton.setId("btnClose");
        cancelButton.setMnemonicParsing(false);
        cancelButton.setOnAction((event) -> {
            btnCancelPressed(event);
        });
        cancelButton.setText("Cancel");
    
        // The order of the add calls sets the vertical order inside contentBox: the message, then
        // the patterns, then the filter, then the buttons.
        messageRow.getChildren().add(messageLabel);
        contentBox.getChildren().add(messageRow);
        headerRow.getChildren().add(descriptionLabel);
        patternBox.getChildren().add(headerRow);
        patternGrid.getChildren().add(cssSelectorLabel);
        patternGrid.getChildren().add(regexLabel);
        patternGrid.getChildren().add(cssSelectorField);
        patternGrid.getChildren().add(regexField);
        patternGrid.getChildren().add(testButton);
        patternGrid.getColumnConstraints().add(labelColumnConstraints);
        patternGrid.getColumnConstraints().add(fieldColumnConstraints);
        patternGrid.getRowConstraints().add(firstRowConstraints);
        patternGrid.getRowConstraints().add(secondRowConstraints);
        patternGrid.getRowConstraints().add(thirdRowConstraints);
        patternBox.getChildren().add(patternGrid);
        contentBox.getChildren().add(patternBox);
        filterRow.getChildren().add(filterLabel);
        filterBox.getChildren().add(filterRow);
        filterBox.getChildren().add(filterHolder);
        contentBox.getChildren().add(filterBox);
        buttonBar.getChildren().add(acceptButton);
        buttonBar.getChildren().add(cancelButton);
        contentBox.getChildren().add(buttonBar);
        dialogPane.getChildren().add(contentBox);
    
        // The scene is created last so that it wraps the fully assembled pane.
        setScene(new Scene(dialogPane));
    }

    protected abstract void onTestPressed(ActionEvent event);

    protected abstract void btnAcceptPressed(ActionEvent event);

    protected abstract void btnCancelPressed(ActionEvent event);

    /**
     * Instance field initializers run before the constructor body, so these nodes already exist
     * when the constructor configures them, even though they are declared below it.
     */
    protected final VBox contentBox = new VBox();

    protected final HBox messageRow = new HBox();

    protected final Label messageLabel = new Label();

    protected final VBox patternBox = new VBox();

    protected final HBox headerRow = new HBox();

    protected final Label descriptionLabel = new Label();

    protected final GridPane patternGrid = new GridPane();

    protected final Label cssSelectorLabel = new Label();
    protected final Label regexLabel = new Label();
    protected final TextField cssSelectorField = new TextField();
    protected final TextField regexField = new TextField();

    protected final Button testButton = new Button();
    protected final ColumnConstraints labelColumnConstraints = new ColumnConstraints();
    protected final ColumnConstraints fieldColumnConstraints = new ColumnConstraints();
    protected final RowConstraints firstRowConstraints = new RowConstraints();
    protected final RowConstraints secondRowConstraints = new RowConstraints();
    protected final RowConstraints thirdRowConstraints = new RowConstraints();

    protected final VBox filterBox = new VBox();

    protected final HBox filterRow = new HBox();

    protected final Label filterLabel = new Label();

    protected final HBox filterHolder = new HBox();

    protected final HBox buttonBar = new HBox();

    protected final Button acceptButton = new Button();
    protected final Button cancelButton = new Button();
}
