/*
 * Builds the proxy settings window entirely in code and installs it as the dialog's scene. The
 * layout stacks a radio group for no proxy, system settings or manual configuration above a grid
 * of HTTP, HTTPS and SOCKS host and port fields with a shared-proxy checkbox, then an
 * authentication section and Save and Cancel buttons. Every control is a protected final field so
 * subclasses can read values and toggle enabled state. Each interactive control's action is
 * forwarded to an abstract handler, so behaviour lives in the subclass while this class owns
 * structure and layout.
 */
package org.telnevo.app.ui;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

import org.telnevo.app.config.WFProxyConfig;

public abstract class ProxyConfigBoxBase extends EditorDialog<WFProxyConfig> {
    
    /**
     * Vertical stack of mainPane and then buttonBox, anchored 25 px inside dialogPane on every
     * side.
     */
    protected final VBox rootBox;
    /**
     * Radio group on top, proxy grid in the centre and authentication section at the bottom.
     */
    protected final BorderPane mainPane;
    /**
     * Holds the authentication checkbox on top and the credentials grid in its centre, with the
     * whole section indented 30 px from the left.
     */
    protected final BorderPane authPane;
    protected final GridPane authGrid;
    protected final Label usernameLabel;
    protected final Label passwordLabel;
    protected final TextField usernameField;
    protected final PasswordField passwordField;
    protected final ColumnConstraints authLabelColumn;
    protected final ColumnConstraints authFieldColumn;
    protected final RowConstraints authRow1;
    protected final RowConstraints authRow2;
    protected final HBox authRequiredBox;
    protected final CheckBox authRequiredCheckBox;
    /**
     * Grid row 0 holds HTTP, row 1 the shared-proxy checkbox, row 2 HTTPS and row 3 SOCKS; columns
     * are label, host field, port label and port field.
     */
    protected final GridPane proxyGrid;
    protected final Label httpProxyLabel;
    protected final TextField httpProxyField;
    protected final Label httpPortLabel;
    protected final TextField httpPortField;
    protected final CheckBox sameProxyCheckBox;
    protected final Label httpsProxyLabel;
    protected final TextField httpsProxyField;
    protected final Label httpsPortLabel;
    protected final TextField httpsPortField;
    protected final Label socksProxyLabel;
    protected final TextField socksProxyField;
    protected final Label socksPortLabel;
    protected final TextField socksPortField;
    protected final ColumnConstraints proxyColumn1;
    protected final ColumnConstraints proxyColumn2;
    protected final ColumnConstraints proxyColumn3;
    protected final ColumnConstraints proxyColumn4;
    protected final RowConstraints proxyRow1;
    protected final RowConstraints proxyRow2;
    protected final RowConstraints proxyRow3;
    protected final RowConstraints proxyRow4;
    protected final VBox proxyTypeBox;
    protected final RadioButton noProxyRadio;
    /**
     * Shared by the three radio buttons, so selecting one deselects the others.
     */
    protected final ToggleGroup proxyTypeGroup;
    protected final RadioButton systemProxyRadio;
    protected final RadioButton manualProxyRadio;
    protected final HBox buttonBox;
    protected final Button saveButton;
    protected final Button cancelButton;
    
    public ProxyConfigBoxBase() {
        
        // dialogPane is inherited; it becomes the root of the scene created at the end of this
        // constructor.
        dialogPane = new AnchorPane();
        rootBox = new VBox();
        mainPane = new BorderPane();
        authPane = new BorderPane();
        authGrid = new GridPane();
        usernameLabel = new Label();
        passwordLabel = new Label();
        usernameField = new TextField();
        passwordField = new PasswordField();
        authLabelColumn = new ColumnConstraints();
        authFieldColumn = new ColumnConstraints();
        authRow1 = new RowConstraints();
        authRow2 = new RowConstraints();
        authRequiredBox = new HBox();
        authRequiredCheckBox = new CheckBox();
        proxyGrid = new GridPane();
        httpProxyLabel = new Label();
        httpProxyField = new TextField();
        httpPortLabel = new Label();
        httpPortField = new TextField();
        sameProxyCheckBox = new CheckBox();
        httpsProxyLabel = new Label();
        httpsProxyField = new TextField();
        httpsPortLabel = new Label();
        httpsPortField = new TextField();
        socksProxyLabel = new Label();
        socksProxyField = new TextField();
        socksPortLabel = new Label();
        socksPortField = new TextField();
        proxyColumn1 = new ColumnConstraints();
        proxyColumn2 = new ColumnConstraints();
        proxyColumn3 = new ColumnConstraints();
        proxyColumn4 = new ColumnConstraints();
        proxyRow1 = new RowConstraints();
        proxyRow2 = new RowConstraints();
        proxyRow3 = new RowConstraints();
        proxyRow4 = new RowConstraints();
        proxyTypeBox = new VBox();
        noProxyRadio = new RadioButton();
        proxyTypeGroup = new ToggleGroup();
        systemProxyRadio = new RadioButton();
        manualProxyRadio = new RadioButton();
        buttonBox = new HBox();
        saveButton = new Button();
        cancelButton = new Button();

        dialogPane.setId("AnchorPane");
        // A preferred size of -1 is Region.USE_COMPUTED_SIZE, so this pane and the other -1 sizes
        // below take their size from their content.
        dialogPane.setPrefHeight(-1);
        dialogPane.setPrefWidth(-1);

        // Anchoring all four sides stretches rootBox with the window while keeping a 25 px border.
        AnchorPane.setBottomAnchor(rootBox, 25.0);
        AnchorPane.setLeftAnchor(rootBox, 25.0);
        AnchorPane.setRightAnchor(rootBox, 25.0);
        AnchorPane.setTopAnchor(rootBox, 25.0);
        rootBox.setAlignment(javafx.geometry.Pos.CENTER);
        rootBox.setId("VBox");
        rootBox.setSpacing(5.0);
        mainPane.setPrefHeight(-1.0);
        mainPane.setPrefWidth(-1.0);
        authPane.setPrefHeight(-1.0);
        authPane.setPrefWidth(-1.0);
        authGrid.setHgap(8.0);
        authGrid.setVgap(8.0);

        // GridPane cell positions are stored on each node and take effect once the node is added
        // to authGrid further down.
        GridPane.setColumnIndex(usernameLabel, 0);
        GridPane.setRowIndex(usernameLabel, 0);
        // Right alignment keeps the label text flush against the fields in column 1.
        usernameLabel.setAlignment(javafx.geometry.Pos.BASELINE_RIGHT);
        usernameLabel.setText("Username:");

        GridPane.setColumnIndex(passwordLabel, 0);
        GridPane.setRowIndex(passwordLabel, 1);
        passwordLabel.setAlignment(javafx.geometry.Pos.BASELINE_RIGHT);
        passwordLabel.setText("Password:");

        GridPane.setColumnIndex(usernameField, 1);
        GridPane.setRowIndex(usernameField, 0);
        usernameField.setPrefWidth(200.0);

        GridPane.setColumnIndex(passwordField, 1);
        GridPane.setRowIndex(passwordField, 1);
        passwordField.setPrefWidth(200.0);
        // The label column grows only when needed while the field column always grows with no
        // maximum, so extra width goes to the text fields.
        authLabelColumn.setFillWidth(true);
        authLabelColumn.setHgrow(Priority.SOMETIMES);
        authLabelColumn.setMinWidth(10.0);
        authLabelColumn.setPrefWidth(-1.0);
        authFieldColumn.setHgrow(Priority.ALWAYS);
        authFieldColumn.setMaxWidth(Double.MAX_VALUE);
        authFieldColumn.setMinWidth(10.0);
        authFieldColumn.setPrefWidth(-1.0);
        authRow1.setMinHeight(10.0);
        authRow1.setPrefHeight(-1.0);
        authRow1.setVgrow(Priority.SOMETIMES);
        authRow2.setMinHeight(10.0);
        authRow2.setPrefHeight(-1.0);
        authRow2.setVgrow(Priority.SOMETIMES);
        // A top margin of 8 px separates the credentials grid from the authentication checkbox
        // above it.
        BorderPane.setMargin(authGrid, new Insets(8.0, 0.0, 0.0, 0.0));
        authGrid.getChildren().add(usernameLabel);
        authGrid.getChildren().add(passwordLabel);
        authGrid.getChildren().add(usernameField);
        authGrid.getChildren().add(passwordField);
        authGrid.getColumnConstraints().add(authLabelColumn);
        authGrid.getColumnConstraints().add(authFieldColumn);
        authGrid.getRowConstraints().add(authRow1);
        authGrid.getRowConstraints().add(authRow2);
        authPane.setCenter(authGrid);
        authPane.setPadding(new Insets(0.0, 0.0, 0.0, 30.0));
        authRequiredBox.setPrefHeight(-1.0);
        authRequiredBox.setPrefWidth(-1.0);

        authRequiredCheckBox.setId("cbRequireAuthentication");
        // With mnemonic parsing off, an underscore in the text is displayed rather than marking a
        // keyboard shortcut; the same applies to the other buttons.
        authRequiredCheckBox.setMnemonicParsing(false);
        // The lambda only forwards the event, so the subclass override decides what ticking the
        // box does.
        authRequiredCheckBox.setOnAction((event) -> {
            cbRequiresAuthenticationPressed(event);
        });
        authRequiredCheckBox.setText("Proxy requires authentication");
        authRequiredBox.getChildren().add(authRequiredCheckBox);

        authPane.setTop(authRequiredBox);
        // The 25 px top margin spaces the authentication section away from the proxy grid.
        BorderPane.setMargin(authPane, new Insets(25.0, 0.0, 0.0, 0.0));
        mainPane.setBottom(authPane);
        proxyGrid.setHgap(8.0);
        // Left padding of 30 px indents the proxy grid relative to the radio buttons above it.
        proxyGrid.setPadding(new Insets(0.0, 0.0, 0.0, 30.0));
        proxyGrid.setVgap(8.0);

        GridPane.setColumnIndex(httpProxyLabel, 0);
        GridPane.setRowIndex(httpProxyLabel, 0);
        httpProxyLabel.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        httpProxyLabel.setId("lbHttpsProxy");
        httpProxyLabel.setText("HTTP Proxy:");

        GridPane.setColumnIndex(httpProxyField, 1);
        GridPane.setRowIndex(httpProxyField, 0);
        httpProxyField.setId("tfHttpProxy");
        httpProxyField.setPrefWidth(200.0);

        GridPane.setColumnIndex(httpPortLabel, 2);
        GridPane.setRowIndex(httpPortLabel, 0);
        httpPortLabel.setText("Port:");

        GridPane.setColumnIndex(httpPortField, 3);
        GridPane.setRowIndex(httpPortField, 0);
        httpPortField.setPrefWidth(60.0);

        GridPane.setColumnIndex(sameProxyCheckBox, 1);
        // Integer.MAX_VALUE is GridPane.REMAINING, so the checkbox spans from the host column to
        // the last column.
        GridPane.setColumnSpan(sameProxyCheckBox, Integer.MAX_VALUE);
        GridPane.setRowIndex(sameProxyCheckBox, 1);
        sameProxyCheckBox.setId("cbUseSameProxySettingsForOthers");
        sameProxyCheckBox.setMnemonicParsing(false);
        sameProxyCheckBox.setOnAction((event) -> {
            cbUseSameProxySettingsAllPressed(event);
        });
        sameProxyCheckBox.setText("Use this proxy server for all protocols");

        GridPane.setColumnIndex(httpsProxyLabel, 0);
        GridPane.setRowIndex(httpsProxyLabel, 2);
        httpsProxyLabel.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        httpsProxyLabel.setId("lbHttpsProx");
        httpsProxyLabel.setText("HTTPS Proxy:");

        GridPane.setColumnIndex(httpsProxyField, 1);
        GridPane.setRowIndex(httpsProxyField, 2);
        httpsProxyField.setId("tfHttpsProxyPort");
        httpsProxyField.setPrefWidth(200.0);

        GridPane.setColumnIndex(httpsPortLabel, 2);
        GridPane.setRowIndex(httpsPortLabel, 2);
        httpsPortLabel.setText("Port:");

        GridPane.setColumnIndex(httpsPortField, 3);
        GridPane.setRowIndex(httpsPortField, 2);
        httpsPortField.setPrefWidth(60.0);

        GridPane.setColumnIndex(socksProxyLabel, 0);
        GridPane.setRowIndex(socksProxyLabel, 3);
        socksProxyLabel.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        socksProxyLabel.setText("SOCKS Host:");

        GridPane.setColumnIndex(socksProxyField, 1);
        GridPane.setRowIndex(socksProxyField, 3);
        socksProxyField.setPrefWidth(200.0);

        GridPane.setColumnIndex(socksPortLabel, 2);
        GridPane.setRowIndex(socksPortLabel, 3);
        socksPortLabel.setText("Port:");

        GridPane.setColumnIndex(socksPortField, 3);
        GridPane.setRowIndex(socksPortField, 3);
        socksPortField.setPrefWidth(60.0);
        proxyColumn1.setHgrow(Priority.SOMETIMES);
        proxyColumn1.setMinWidth(10.0);
        proxyColumn1.setPrefWidth(-1.0);
        // Only the host column always grows; the label and port columns grow only when no column
        // with ALWAYS takes the space, so extra width goes to the host fields.
        proxyColumn2.setHgrow(Priority.ALWAYS);
        proxyColumn2.setMinWidth(10.0);
        proxyColumn2.setPrefWidth(-1.0);
        proxyColumn3.setHgrow(Priority.SOMETIMES);
        proxyColumn3.setMinWidth(10.0);
        proxyColumn3.setPrefWidth(-1.0);
        proxyColumn4.setHgrow(Priority.SOMETIMES);
        proxyColumn4.setMinWidth(10.0);
        proxyColumn4.setPrefWidth(-1.0);
        // Grid rows 0, 2 and 3 are capped at 30 px tall.
        proxyRow1.setMaxHeight(30.0);
        proxyRow1.setMinHeight(10.0);
        proxyRow1.setPrefHeight(-1.0);
        proxyRow1.setVgrow(Priority.SOMETIMES);
        // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the checkbox row never grows past
        // its preferred height.
        proxyRow2.setMaxHeight(Double.NEGATIVE_INFINITY);
        proxyRow2.setMinHeight(10.0);
        proxyRow2.setPrefHeight(-1.0);
        proxyRow2.setVgrow(Priority.SOMETIMES);
        proxyRow3.setMaxHeight(30.0);
        proxyRow3.setMinHeight(10.0);
        proxyRow3.setPrefHeight(-1.0);
        proxyRow3.setVgrow(Priority.SOMETIMES);
        proxyRow4.setMaxHeight(30.0);
        proxyRow4.setMinHeight(10.0);
        proxyRow4.setPrefHeight(-1.0);
        proxyRow4.setVgrow(Priority.SOMETIMES);
        // Add order here does not decide placement; each node lands in the cell set on it earlier.
        proxyGrid.getChildren().add(httpProxyLabel);
        proxyGrid.getChildren().add(httpProxyField);
        proxyGrid.getChildren().add(httpPortLabel);
        proxyGrid.getChildren().add(httpPortField);
        proxyGrid.getChildren().add(sameProxyCheckBox);
        proxyGrid.getChildren().add(httpsProxyLabel);
        proxyGrid.getChildren().add(httpsProxyField);
        proxyGrid.getChildren().add(httpsPortLabel);
        proxyGrid.getChildren().add(httpsPortField);
        proxyGrid.getChildren().add(socksProxyLabel);
        proxyGrid.getChildren().add(socksProxyField);
        proxyGrid.getChildren().add(socksPortLabel);
        proxyGrid.getChildren().add(socksPortField);
        // Constraints apply by list position: proxyColumn1 governs column 0 and proxyRow2 governs
        // the checkbox row, so reordering these adds changes the layout.
        proxyGrid.getColumnConstraints().add(proxyColumn1);
        proxyGrid.getColumnConstraints().add(proxyColumn2);
        proxyGrid.getColumnConstraints().add(proxyColumn3);
        proxyGrid.getColumnConstraints().add(proxyColumn4);
        proxyGrid.getRowConstraints().add(proxyRow1);
        proxyGrid.getRowConstraints().add(proxyRow2);
        proxyGrid.getRowConstraints().add(proxyRow3);
        proxyGrid.getRowConstraints().add(proxyRow4);
        mainPane.setCenter(proxyGrid);
        proxyTypeBox.setPrefHeight(-1.0);
        proxyTypeBox.setPrefWidth(-1.0);
        proxyTypeBox.setSpacing(15.0);

        noProxyRadio.setMnemonicParsing(false);
        noProxyRadio.setOnAction((event) -> {
            rbNoProxyPressed(event);
        });
        noProxyRadio.setText("No proxy (Direct connection)");
        // No radio is selected here; the initial choice is left to the subclass.
        noProxyRadio.setToggleGroup(proxyTypeGroup);
        proxyTypeBox.getChildren().add(noProxyRadio);

        systemProxyRadio.setMnemonicParsing(false);
        systemProxyRadio.setOnAction((event) -> {
            rbUseSystemProxyPressed(event);
        });
        systemProxyRadio.setText("Use system proxy settings");
        systemProxyRadio.setToggleGroup(proxyTypeGroup);
        proxyTypeBox.getChildren().add(systemProxyRadio);

        manualProxyRadio.setMnemonicParsing(false);
        manualProxyRadio.setOnAction((event) -> {
            rbManualProxyPressed(event);
        });
        manualProxyRadio.setText("Manual proxy configuration");
        manualProxyRadio.setToggleGroup(proxyTypeGroup);
        proxyTypeBox.getChildren().add(manualProxyRadio);

        // A 10 px bottom padding separates the radio buttons from the proxy grid.
        proxyTypeBox.setPadding(new Insets(0.0, 0.0, 10.0, 0.0));
        BorderPane.setMargin(proxyTypeBox, new Insets(0.0, 0.0, 0.0, 0.0));
        mainPane.setTop(proxyTypeBox);
        rootBox.getChildren().add(mainPane);

        buttonBox.setAlignment(javafx.geometry.Pos.BOTTOM_RIGHT);
        buttonBox.setPrefHeight(-1.0);
        buttonBox.setPrefWidth(-1.0);
        buttonBox.setSpacing(8.0);

        // As the default button, Save fires on Enter; as the cancel button below, Cancel fires on
        // Escape.
        saveButton.setDefaultButton(true);
        saveButton.setMnemonicParsing(false);
        saveButton.setOnAction((event) -> {
            btnSavePressed(event);
        });
        saveButton.setText("Save");
        buttonBox.getChildren().add(saveButton);

        cancelButton.setCancelButton(true);
        cancelButton.setMnemonicParsing(false);
        cancelButton.setOnAction((event) -> {
            btnCancelPressed(event);
        });
        cancelButton.setText("Cancel");
        buttonBox.getChildren().add(cancelButton);

        // A 30 px top margin separates the buttons from the form.
        VBox.setMargin(buttonBox, new Insets(30.0, 0.0, 0.0, 0.0));
        rootBox.getChildren().add(buttonBox);

        dialogPane.getChildren().add(rootBox);

        // No size is passed to the Scene, so it takes the root pane's preferred size, which comes
        // from the computed sizes set above.
        setScene(new Scene(dialogPane));

    }

    /**
     * One abstract handler per interactive control, each called from that control's action lambda
     * with the event passed through unchanged.
     */
    protected abstract void cbRequiresAuthenticationPressed(javafx.event.ActionEvent event);

    protected abstract void cbUseSameProxySettingsAllPressed(javafx.event.ActionEvent event);

    protected abstract void rbNoProxyPressed(javafx.event.ActionEvent event);

    protected abstract void rbUseSystemProxyPressed(javafx.event.ActionEvent event);

    protected abstract void rbManualProxyPressed(javafx.event.ActionEvent event);

    protected abstract void btnSavePressed(javafx.event.ActionEvent event);

    protected abstract void btnCancelPressed(javafx.event.ActionEvent event);
}
