package org.telnevo.app.ui;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

import org.telnevo.app.objects.DownloadItemProperties;

public abstract class DownloadItemPropertiesEditBoxBase extends EditorDialog<DownloadItemProperties> {

    protected final VBox mainBox = new VBox();
    protected final HBox descriptionBox = new HBox();
    protected final Label descriptionLabel = new Label();
    protected final ScrollPane scrollPane = new ScrollPane();
    protected final VBox contentBox = new VBox();
    protected final GridPane formGrid = new GridPane();
    protected final Label urlLabel = new Label();
    protected final TextField urlField = new TextField();
    protected final Label requestMethodLabel = new Label();
    protected final Label userAgentLabel = new Label();
    protected final Label referrerLabel = new Label();
    protected final HBox userAgentBox = new HBox();
    protected final TextField userAgentField = new TextField();
    protected final CheckBox userAgentCheckBox = new CheckBox();
    protected final HBox referrerBox = new HBox();
    protected final TextField referrerField = new TextField();
    protected final CheckBox referrerCheckBox = new CheckBox();
    protected final Label connectTimeoutLabel = new Label();
    protected final Label readTimeoutLabel = new Label();
    protected final HBox requestMethodBox = new HBox();
    protected final HBox methodButtonsBox = new HBox();
    protected final RadioButton getRadio = new RadioButton();
    protected final ToggleGroup methodToggleGroup = new ToggleGroup();
    protected final RadioButton postRadio = new RadioButton();
    protected final HBox postDataBox = new HBox();
    protected final Button postDataButton = new Button();
    protected final CheckBox lockRequestMethodCheckBox = new CheckBox();
    protected final HBox connectTimeoutBox = new HBox();
    protected final TextField connectTimeoutField = new TextField();
    protected final Label connectSecondsLabel = new Label();
    protected final HBox readTimeoutBox = new HBox();
    protected final TextField readTimeoutField = new TextField();
    protected final Label readSecondsLabel = new Label();
    protected final Label maxRetriesLabel = new Label();
    protected final HBox maxRetriesBox = new HBox();
    protected final TextField maxRetriesField = new TextField();
    protected final ColumnConstraints labelColumnConstraints = new ColumnConstraints();
    protected final ColumnConstraints fieldColumnConstraints = new ColumnConstraints();
    protected final RowConstraints formRowConstraints1 = new RowConstraints();
    protected final RowConstraints formRowConstraints2 = new RowConstraints();
    protected final RowConstraints formRowConstraints3 = new RowConstraints();
    protected final RowConstraints formRowConstraints4 = new RowConstraints();
    protected final RowConstraints formRowConstraints5 = new RowConstraints();
    protected final RowConstraints formRowConstraints6 = new RowConstraints();
    protected final RowConstraints formRowConstraints7 = new RowConstraints();
    protected final HBox hotlinkBox = new HBox();
    protected final CheckBox ignoreHotlinkCheckBox = new CheckBox();
    protected final VBox conflictBox = new VBox();
    protected final Label conflictLabel = new Label();
    protected final Separator conflictSeparator = new Separator();
    protected final FlowPane conflictActionsPane = new FlowPane();
    protected final RadioButton askRadio = new RadioButton();
    protected final ToggleGroup conflictToggleGroup = new ToggleGroup();
    protected final RadioButton numberedFileRadio = new RadioButton();
    protected final RadioButton overwriteRadio = new RadioButton();
    protected final RadioButton appendRadio = new RadioButton();
    protected final RadioButton failRadio = new RadioButton();
    protected final CheckBox autoRedownloadCheckBox = new CheckBox();
    protected final VBox headersBox = new VBox();
    protected final Label headersLabel = new Label();
    protected final Separator headersSeparator = new Separator();
    protected final BorderPane headersPane = new BorderPane();
    protected final TableView headersTable = new TableView();
    protected final TableColumn headerNameColumn = new TableColumn();
    protected final TableColumn headerValueColumn = new TableColumn();
    protected final VBox authBox = new VBox();
    protected final HBox authToggleBox = new HBox();
    protected final Label authLabel = new Label();
    protected final CheckBox authEnableCheckBox = new CheckBox();
    protected final Separator authSeparator = new Separator();
    protected final GridPane credentialsGrid = new GridPane();
    protected final Label usernameLabel = new Label();
    protected final HBox usernameBox = new HBox();
    protected final TextField usernameField = new TextField();
    protected final Label passwordLabel = new Label();
    protected final HBox passwordBox = new HBox();
    protected final PasswordField passwordField = new PasswordField();
    protected final ColumnConstraints credLabelColumnConstraints = new ColumnConstraints();
    protected final ColumnConstraints credFieldColumnConstraints = new ColumnConstraints();
    protected final RowConstraints credRowConstraints1 = new RowConstraints();
    protected final RowConstraints credRowConstraints2 = new RowConstraints();
    protected final HBox buttonBox = new HBox();
    protected final Button acceptButton = new Button();
    protected final Button cancelButton = new Button();

    public DownloadItemPropertiesEditBoxBase() {
        dialogPane = new AnchorPane();
        dialogPane.setId("AnchorPane");
        dialogPane.setPrefHeight(500.0);
        dialogPane.setPrefWidth(700.0);


        Insets insets = new Insets(0.0);
        Font font = new Font(16.0);


        // mainBox
        AnchorPane.setBottomAnchor(mainBox, 16.0);
        AnchorPane.setLeftAnchor(mainBox, 0.0);
        AnchorPane.setRightAnchor(mainBox, 0.0);
        AnchorPane.setTopAnchor(mainBox, 25.0);
        mainBox.setPrefHeight(313.0);
        mainBox.setPrefWidth(383.0);
        mainBox.setSpacing(8.0);

        // descriptionBox
        descriptionBox.setPrefHeight(-1.0);
        descriptionBox.setPrefWidth(-1.0);
        HBox.setHgrow(descriptionLabel, Priority.ALWAYS);
        descriptionLabel.setMaxWidth(Double.MAX_VALUE);
        descriptionLabel.setText("Edit the download properties below. Note that this functionality is meant for expert users only. Please proceed with caution.");
        descriptionLabel.setWrapText(true);
        descriptionBox.setPadding(new Insets(0.0, 0.0, 0.0, 25.0));

        // scrollPane
        VBox.setVgrow(scrollPane, Priority.ALWAYS);
        scrollPane.setFitToWidth(true);
        scrollPane.setPrefHeight(200.0);
        scrollPane.setPrefWidth(200.0);

        // contentBox
        contentBox.setFillWidth(true);
        contentBox.setMaxWidth(Double.MAX_VALUE);
        contentBox.setPrefHeight(-1.0);
        contentBox.setPrefWidth(698.0);
        contentBox.setSpacing(20.0);

        // formGrid
        formGrid.setHgap(8.0);
        formGrid.setVgap(8.0);

        // urlLabel
        GridPane.setColumnIndex(urlLabel, 0);
        GridPane.setRowIndex(urlLabel, 0);
        urlLabel.setId("lbBatchName");
        urlLabel.setText("Download URL");

        // urlField
        GridPane.setColumnIndex(urlField, 1);
        GridPane.setRowIndex(urlField, 0);
        urlField.setId("tfBatchn");
        urlField.setPrefWidth(200.0);

        // requestMethodLabel
        GridPane.setColumnIndex(requestMethodLabel, 0);
        GridPane.setRowIndex(requestMethodLabel, 3);
        requestMethodLabel.setId("lbUrlAddress");
        requestMethodLabel.setText("Request Method");

        // userAgentLabel
        GridPane.setColumnIndex(userAgentLabel, 0);
        GridPane.setRowIndex(userAgentLabel, 1);
        userAgentLabel.setId("lbSaveLocation");
        userAgentLabel.setText("User Agent");

        // referrerLabel
        GridPane.setColumnIndex(referrerLabel, 0);
        GridPane.setRowIndex(referrerLabel, 2);
        referrerLabel.setId("lbSaveLocation");
        referrerLabel.setText("Referring Page");

        // userAgentBox
        GridPane.setColumnIndex(userAgentBox, 1);
        GridPane.setRowIndex(userAgentBox, 1);
        userAgentBox.setAlignment(Pos.CENTER_LEFT);
        userAgentBox.setId("HBox");
        userAgentBox.setSpacing(5.0);

        // userAgentField
        HBox.setHgrow(userAgentField, Priority.ALWAYS);
        userAgentField.setId("tfBatchn");
        userAgentField.setPrefWidth(200.0);

        // userAgentCheckBox
        userAgentCheckBox.setMnemonicParsing(false);
        userAgentCheckBox.setText("");

        // referrerBox
        GridPane.setColumnIndex(referrerBox, 1);
        GridPane.setRowIndex(referrerBox, 2);
        referrerBox.setAlignment(Pos.CENTER_LEFT);
        referrerBox.setId("HBox");
        referrerBox.setSpacing(5.0);

        // referrerField
        HBox.setHgrow(referrerField, Priority.ALWAYS);
        referrerField.setId("tfBatchn");
        referrerField.setPrefWidth(200.0);

        // referrerCheckBox
        referrerCheckBox.setMnemonicParsing(false);
        referrerCheckBox.setText("");

        // connectTimeoutLabel
        GridPane.setColumnIndex(connectTimeoutLabel, 0);
        GridPane.setRowIndex(connectTimeoutLabel, 4);
        connectTimeoutLabel.setId("lbSaveLocation");
        connectTimeoutLabel.setText("Connect Timeout");

        // readTimeoutLabel
        GridPane.setColumnIndex(readTimeoutLabel, 0);
        GridPane.setRowIndex(readTimeoutLabel, 5);
        readTimeoutLabel.setId("lbSaveLocation");
        readTimeoutLabel.setText("Read Timeout");

        // requestMethodBox
        GridPane.setColumnIndex(requestMethodBox, 1);
        GridPane.setRowIndex(requestMethodBox, 3);
        requestMethodBox.setAlignment(Pos.CENTER_LEFT);
        requestMethodBox.setId("HBox");
        requestMethodBox.setSpacing(20.0);

        // methodButtonsBox
        methodButtonsBox.setAlignment(Pos.CENTER);
        methodButtonsBox.setId("HBox");
        methodButtonsBox.setSpacing(20.0);

        // getRadio
        getRadio.setId("rbGetMethod");
        getRadio.setMnemonicParsing(false);
        getRadio.setText("GET");
        getRadio.setToggleGroup(methodToggleGroup);

        // postRadio
        postRadio.setId("rbPostMethod");
        postRadio.setMnemonicParsing(false);
        postRadio.setText("POST");
        postRadio.setToggleGroup(methodToggleGroup);

        // postDataBox
        postDataBox.setAlignment(Pos.CENTER);
        postDataBox.setId("HBox");
        postDataBox.setSpacing(5.0);

        // postDataButton
        postDataButton.setMnemonicParsing(false);
        postDataButton.setOnAction(event -> onPostDataRequested((ActionEvent)(Object)event));
        postDataButton.setText("Post Data");

        // lockRequestMethodCheckBox
        lockRequestMethodCheckBox.setId("cbAllowRequestMethodEdit");
        lockRequestMethodCheckBox.setMnemonicParsing(false);
        lockRequestMethodCheckBox.setText("Do not edit request method");

        // connectTimeoutBox
        GridPane.setColumnIndex(connectTimeoutBox, 1);
        GridPane.setRowIndex(connectTimeoutBox, 4);
        connectTimeoutBox.setAlignment(Pos.CENTER_LEFT);
        connectTimeoutBox.setId("HBox");
        connectTimeoutBox.setSpacing(4.0);

        // connectTimeoutField
        connectTimeoutField.setAlignment(Pos.CENTER_RIGHT);
        connectTimeoutField.setId("tfBatchn");
        connectTimeoutField.setPrefWidth(60.0);

        // connectSecondsLabel
        connectSecondsLabel.setText("seconds");

        // readTimeoutBox
        GridPane.setColumnIndex(readTimeoutBox, 1);
        GridPane.setRowIndex(readTimeoutBox, 5);
        readTimeoutBox.setAlignment(Pos.CENTER_LEFT);
        readTimeoutBox.setId("HBox");
        readTimeoutBox.setSpacing(4.0);

        // readTimeoutField
        readTimeoutField.setAlignment(Pos.CENTER_RIGHT);
        readTimeoutField.setId("tfBatchn");
        readTimeoutField.setPrefWidth(60.0);

        // readSecondsLabel
        readSecondsLabel.setText("seconds");

        // maxRetriesLabel
        GridPane.setColumnIndex(maxRetriesLabel, 0);
        GridPane.setRowIndex(maxRetriesLabel, 6);
        maxRetriesLabel.setId("lbSaveLocation");
        maxRetriesLabel.setText("Max Retries");

        // maxRetriesBox
        GridPane.setColumnIndex(maxRetriesBox, 1);
        GridPane.setRowIndex(maxRetriesBox, 6);
        maxRetriesBox.setAlignment(Pos.CENTER_LEFT);
        maxRetriesBox.setId("HBox");
        maxRetriesBox.setSpacing(4.0);

        // maxRetriesField
        maxRetriesField.setAlignment(Pos.CENTER_RIGHT);
        maxRetriesField.setId("tfBatchn");
        maxRetriesField.setPrefWidth(60.0);

        // labelColumnConstraints
        labelColumnConstraints.setHgrow(Priority.SOMETIMES);
        labelColumnConstraints.setMinWidth(10.0);
        labelColumnConstraints.setPrefWidth(-1.0);

        // fieldColumnConstraints
        fieldColumnConstraints.setHgrow(Priority.ALWAYS);
        fieldColumnConstraints.setMinWidth(10.0);
        fieldColumnConstraints.setPrefWidth(100.0);

        // formRowConstraints1
        formRowConstraints1.setMinHeight(10.0);
        formRowConstraints1.setPrefHeight(30.0);
        formRowConstraints1.setVgrow(Priority.SOMETIMES);

        // formRowConstraints2
        formRowConstraints2.setMinHeight(10.0);
        formRowConstraints2.setPrefHeight(30.0);
        formRowConstraints2.setVgrow(Priority.SOMETIMES);

        // formRowConstraints3
        formRowConstraints3.setMinHeight(10.0);
        formRowConstraints3.setPrefHeight(30.0);
        formRowConstraints3.setVgrow(Priority.SOMETIMES);

        // formRowConstraints4
        formRowConstraints4.setMinHeight(10.0);
        formRowConstraints4.setPrefHeight(30.0);
        formRowConstraints4.setVgrow(Priority.SOMETIMES);

        // formRowConstraints5
        formRowConstraints5.setMinHeight(10.0);
        formRowConstraints5.setPrefHeight(30.0);
        formRowConstraints5.setVgrow(Priority.SOMETIMES);

        // formRowConstraints6
        formRowConstraints6.setMinHeight(10.0);
        formRowConstraints6.setPrefHeight(30.0);
        formRowConstraints6.setVgrow(Priority.SOMETIMES);

        // formRowConstraints7
        formRowConstraints7.setMinHeight(10.0);
        formRowConstraints7.setPrefHeight(30.0);
        formRowConstraints7.setVgrow(Priority.SOMETIMES);

        // hotlinkBox
        hotlinkBox.setAlignment(Pos.CENTER_LEFT);
        hotlinkBox.setId("HBox");
        hotlinkBox.setSpacing(20.0);

        // ignoreHotlinkCheckBox
        ignoreHotlinkCheckBox.setMnemonicParsing(false);
        ignoreHotlinkCheckBox.setText("Ignore hotlink protection");

        // conflictBox
        conflictBox.setPrefHeight(-1.0);
        conflictBox.setPrefWidth(-1.0);

        // conflictLabel
        conflictLabel.setText("Download conflict actions");
        conflictLabel.setFont(new Font(16.0));

        // conflictSeparator
        conflictSeparator.setPrefWidth(-1.0);
        VBox.setMargin(conflictSeparator, new Insets(0.0, 0.0, 8.0, 0.0));

        // conflictActionsPane
        conflictActionsPane.setHgap(12.0);
        conflictActionsPane.setVgap(5.0);

        // askRadio
        askRadio.setMnemonicParsing(false);
        askRadio.setText("Ask what to do");
        askRadio.setToggleGroup(conflictToggleGroup);

        // numberedFileRadio
        numberedFileRadio.setMnemonicParsing(false);
        numberedFileRadio.setText("Create numbered file if it already exists");
        numberedFileRadio.setToggleGroup(conflictToggleGroup);

        // overwriteRadio
        overwriteRadio.setMnemonicParsing(false);
        overwriteRadio.setText("Automatically overwrite existing file");
        overwriteRadio.setToggleGroup(conflictToggleGroup);

        // appendRadio
        appendRadio.setMnemonicParsing(false);
        appendRadio.setText("Append to existing file");
        appendRadio.setToggleGroup(conflictToggleGroup);

        // failRadio
        failRadio.setMnemonicParsing(false);
        failRadio.setText("Fail");
        failRadio.setToggleGroup(conflictToggleGroup);

        // autoRedownloadCheckBox
        autoRedownloadCheckBox.setMnemonicParsing(false);
        autoRedownloadCheckBox.setText("Auto re-download file from beginning if server changes download content");
        VBox.setMargin(autoRedownloadCheckBox, new Insets(8.0, 0.0, 0.0, 0.0));
        VBox.setMargin(conflictBox, new Insets(0.0));

        // headersBox
        VBox.setMargin(headersBox, insets);
        headersBox.setPrefHeight(-1.0);
        headersBox.setPrefWidth(-1.0);

        // headersLabel
        headersLabel.setFont(font);
        headersLabel.setText("Custom header parameters");

        // headersSeparator
        headersSeparator.setPrefWidth(-1.0);
        VBox.setMargin(headersSeparator, new Insets(0.0, 0.0, 8.0, 0.0));

        // headersTable
        headersTable.setMaxHeight(Double.NEGATIVE_INFINITY);
        headersTable.setPrefHeight(200.0);
        headersTable.setPrefWidth(200.0);

        // headerNameColumn
        headerNameColumn.setMinWidth(30.0);
        headerNameColumn.setPrefWidth(180.0);
        headerNameColumn.setText("Header");

        // headerValueColumn
        headerValueColumn.setPrefWidth(450.0);
        headerValueColumn.setText("Value");

        // headersPane
        headersPane.setCenter(headersTable);

        // authBox
        VBox.setMargin(authBox, insets);
        authBox.setDisable(false);
        authBox.setPrefHeight(-1.0);
        authBox.setPrefWidth(-1.0);

        // authToggleBox
        authToggleBox.setAlignment(Pos.CENTER_LEFT);
        authToggleBox.setId("HBox");
        authToggleBox.setSpacing(15.0);

        // authLabel
        authLabel.setDisable(false);
        authLabel.setFont(font);
        authLabel.setText("User Authorization");

        // authEnableCheckBox
        authEnableCheckBox.setMnemonicParsing(false);
        authEnableCheckBox.setOnAction(event -> onAuthEnableToggled((ActionEvent)(Object)event));
        authEnableCheckBox.setText("enable");

        // authSeparator
        authSeparator.setPrefWidth(-1.0);
        VBox.setMargin(authSeparator, new Insets(0.0, 0.0, 8.0, 0.0));

        // credentialsGrid
        credentialsGrid.setHgap(8.0);
        credentialsGrid.setVgap(8.0);

        // usernameLabel
        GridPane.setColumnIndex(usernameLabel, 0);
        GridPane.setRowIndex(usernameLabel, 0);
        usernameLabel.setId("lbBatchName");
        usernameLabel.setText("Username");

        // usernameBox
        GridPane.setColumnIndex(usernameBox, 1);
        GridPane.setRowIndex(usernameBox, 0);
        usernameBox.setAlignment(Pos.CENTER_LEFT);
        usernameBox.setId("HBox");
        usernameBox.setSpacing(5.0);

        // usernameField
        usernameField.setId("tfBatchn");
        usernameField.setPrefWidth(200.0);

        // passwordLabel
        GridPane.setColumnIndex(passwordLabel, 0);
        GridPane.setRowIndex(passwordLabel, 1);
        passwordLabel.setId("lbSaveLocation");
        passwordLabel.setText("Password");

        // passwordBox
        GridPane.setColumnIndex(passwordBox, 1);
        GridPane.setRowIndex(passwordBox, 1);
        passwordBox.setAlignment(Pos.CENTER_LEFT);
        passwordBox.setId("HBox");
        passwordBox.setSpacing(5.0);

        // passwordField
        passwordField.setPrefWidth(200.0);

        // credLabelColumnConstraints
        credLabelColumnConstraints.setHgrow(Priority.SOMETIMES);
        credLabelColumnConstraints.setMinWidth(10.0);
        credLabelColumnConstraints.setPrefWidth(-1.0);

        // credFieldColumnConstraints
        credFieldColumnConstraints.setHgrow(Priority.ALWAYS);
        credFieldColumnConstraints.setMinWidth(10.0);
        credFieldColumnConstraints.setPrefWidth(100.0);

        // credRowConstraints1
        credRowConstraints1.setMinHeight(10.0);
        credRowConstraints1.setPrefHeight(30.0);
        credRowConstraints1.setVgrow(Priority.SOMETIMES);

        // credRowConstraints2
        credRowConstraints2.setMinHeight(10.0);
        credRowConstraints2.setPrefHeight(30.0);
        credRowConstraints2.setVgrow(Priority.SOMETIMES);

        // contentBox
        contentBox.setPadding(new Insets(18.0, 25.0, 25.0, 25.0));

        // scrollPane
        scrollPane.setContent(contentBox);

        // buttonBox
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        buttonBox.setId("HBox");
        buttonBox.setSpacing(8.0);

        // acceptButton
        acceptButton.setMnemonicParsing(false);
        acceptButton.setOnAction(event -> btnAcceptPressed((ActionEvent)(Object)event));
        acceptButton.setText("Accept");

        // cancelButton
        cancelButton.setMnemonicParsing(false);
        cancelButton.setOnAction(event -> btnCancelPressed((ActionEvent)(Object)event));
        cancelButton.setText("Cancel");

        // buttonBox
        buttonBox.setPadding(new Insets(0.0, 25.0, 0.0, 0.0));
        VBox.setMargin(buttonBox, new Insets(8.0, 0.0, 0.0, 0.0));

        descriptionBox.getChildren().add(descriptionLabel);
        mainBox.getChildren().add(descriptionBox);
        formGrid.getChildren().add(urlLabel);
        formGrid.getChildren().add(urlField);
        formGrid.getChildren().add(requestMethodLabel);
        formGrid.getChildren().add(userAgentLabel);
        formGrid.getChildren().add(referrerLabel);
        userAgentBox.getChildren().add(userAgentField);
        userAgentBox.getChildren().add(userAgentCheckBox);
        formGrid.getChildren().add(userAgentBox);
        referrerBox.getChildren().add(referrerField);
        referrerBox.getChildren().add(referrerCheckBox);
        formGrid.getChildren().add(referrerBox);
        formGrid.getChildren().add(connectTimeoutLabel);
        formGrid.getChildren().add(readTimeoutLabel);
        methodButtonsBox.getChildren().add(getRadio);
        methodButtonsBox.getChildren().add(postRadio);
        postDataBox.getChildren().add(postDataButton);
        methodButtonsBox.getChildren().add(postDataBox);
        requestMethodBox.getChildren().add(methodButtonsBox);
        requestMethodBox.getChildren().add(lockRequestMethodCheckBox);
        formGrid.getChildren().add(requestMethodBox);
        connectTimeoutBox.getChildren().add(connectTimeoutField);
        connectTimeoutBox.getChildren().add(connectSecondsLabel);
        formGrid.getChildren().add(connectTimeoutBox);
        readTimeoutBox.getChildren().add(readTimeoutField);
        readTimeoutBox.getChildren().add(readSecondsLabel);
        formGrid.getChildren().add(readTimeoutBox);
        formGrid.getChildren().add(maxRetriesLabel);
        maxRetriesBox.getChildren().add(maxRetriesField);
        formGrid.getChildren().add(maxRetriesBox);
        formGrid.getColumnConstraints().add(labelColumnConstraints);
        formGrid.getColumnConstraints().add(fieldColumnConstraints);
        formGrid.getRowConstraints().add(formRowConstraints1);
        formGrid.getRowConstraints().add(formRowConstraints2);
        formGrid.getRowConstraints().add(formRowConstraints3);
        formGrid.getRowConstraints().add(formRowConstraints4);
        formGrid.getRowConstraints().add(formRowConstraints5);
        formGrid.getRowConstraints().add(formRowConstraints6);
        formGrid.getRowConstraints().add(formRowConstraints7);
        contentBox.getChildren().add(formGrid);
        hotlinkBox.getChildren().add(ignoreHotlinkCheckBox);
        contentBox.getChildren().add(hotlinkBox);
        conflictBox.getChildren().add(conflictLabel);
        conflictBox.getChildren().add(conflictSeparator);
        conflictActionsPane.getChildren().add(askRadio);
        conflictActionsPane.getChildren().add(numberedFileRadio);
        conflictActionsPane.getChildren().add(overwriteRadio);
        conflictActionsPane.getChildren().add(appendRadio);
        conflictActionsPane.getChildren().add(failRadio);
        conflictBox.getChildren().add(conflictActionsPane);
        conflictBox.getChildren().add(autoRedownloadCheckBox);
        contentBox.getChildren().add(conflictBox);
        headersBox.getChildren().add(headersLabel);
        headersBox.getChildren().add(headersSeparator);
        headersTable.getColumns().add(headerNameColumn);
        headersTable.getColumns().add(headerValueColumn);
        headersBox.getChildren().add(headersPane);
        contentBox.getChildren().add(headersBox);
        authToggleBox.getChildren().add(authLabel);
        authToggleBox.getChildren().add(authEnableCheckBox);
        authBox.getChildren().add(authToggleBox);
        authBox.getChildren().add(authSeparator);
        credentialsGrid.getChildren().add(usernameLabel);
        usernameBox.getChildren().add(usernameField);
        credentialsGrid.getChildren().add(usernameBox);
        credentialsGrid.getChildren().add(passwordLabel);
        passwordBox.getChildren().add(passwordField);
        credentialsGrid.getChildren().add(passwordBox);
        credentialsGrid.getColumnConstraints().add(credLabelColumnConstraints);
        credentialsGrid.getColumnConstraints().add(credFieldColumnConstraints);
        credentialsGrid.getRowConstraints().add(credRowConstraints1);
        credentialsGrid.getRowConstraints().add(credRowConstraints2);
        authBox.getChildren().add(credentialsGrid);
        contentBox.getChildren().add(authBox);
        mainBox.getChildren().add(scrollPane);
        buttonBox.getChildren().add(acceptButton);
        buttonBox.getChildren().add(cancelButton);
        mainBox.getChildren().add(buttonBox);
        dialogPane.getChildren().add(mainBox);

        setScene(new Scene(dialogPane));

    }

    protected abstract void onPostDataRequested(ActionEvent event);

    protected abstract void onAuthEnableToggled(ActionEvent event);

    protected abstract void btnAcceptPressed(ActionEvent event);

    protected abstract void btnCancelPressed(ActionEvent event);
}
