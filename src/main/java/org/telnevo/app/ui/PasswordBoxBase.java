/*
 * Builds the credential dialog's layout in code. A message label, a two-column grid of labeled
 * username and password fields, and a right-aligned Confirm and Cancel bar are stacked in a VBox
 * inset in an AnchorPane. Subclasses supply the button handlers and the load, save and validation
 * steps, and use the protected fields directly. The scene is created last, after every node has
 * been added.
 */
package org.telnevo.app.ui;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

import org.telnevo.app.utils.CredentialPair;

@SuppressWarnings("java:S110") // suppress inheritance tree depth
public abstract class PasswordBoxBase extends EditorDialog<CredentialPair<String, String>>  {


	protected final VBox contentBox = new VBox();
	protected final Label messageLabel = new Label();
	protected final VBox gridWrapper = new VBox();
	protected final GridPane formGrid = new GridPane();
	protected final TextField usernameField = new TextField();
	protected final PasswordField passwordField = new PasswordField();
	protected final Label usernameLabel = new Label();
	protected final Label passwordLabel = new Label();
	protected final ColumnConstraints labelColumn = new ColumnConstraints();
	protected final ColumnConstraints fieldColumn = new ColumnConstraints();
	protected final RowConstraints firstRow = new RowConstraints();
	protected final RowConstraints secondRow = new RowConstraints();
	protected final HBox buttonBar = new HBox();
	protected final Button confirmButton = new Button();
	protected final Button cancelButton = new Button();

	public PasswordBoxBase() {
		super();

		// The AnchorPane becomes the dialog's root before anything is added; the scene built at
		// the end wraps it.
		this.dialogPane = new AnchorPane();
		this.dialogPane.setId("AnchorPane");
		setMaxHeight(500);
		setMaxWidth(600);

		((AnchorPane) this.dialogPane).setPrefHeight(AnchorPane.USE_COMPUTED_SIZE);
		((AnchorPane) this.dialogPane).setPrefWidth(AnchorPane.USE_COMPUTED_SIZE);
		// Anchoring all four sides keeps a 25-pixel margin and makes the content box resize with
		// the dialog.
		AnchorPane.setBottomAnchor(contentBox, 25.0);
		AnchorPane.setLeftAnchor(contentBox, 25.0);
		AnchorPane.setRightAnchor(contentBox, 25.0);
		AnchorPane.setTopAnchor(contentBox, 25.0);
		contentBox.setPrefHeight(VBox.USE_COMPUTED_SIZE);
		contentBox.setPrefWidth(VBox.USE_COMPUTED_SIZE);
		contentBox.setSpacing(30.0);
		messageLabel.setMaxWidth(600);
		messageLabel.setText("Enter username and password");
		messageLabel.setWrapText(true);

		gridWrapper.setAlignment(Pos.CENTER);
		gridWrapper.setId("VBox");
		gridWrapper.setSpacing(5.0);

		formGrid.setHgap(10.0);
		formGrid.setId("GridPane");
		formGrid.setVgap(10.0);
		// Column 0 holds the labels and column 1 the fields; row 0 is the username and row 1 the
		// password.
		GridPane.setColumnIndex(usernameField, 1);
		GridPane.setRowIndex(usernameField, 0);
		// The minimum of 400 exceeds the preferred 200, so the username field is never narrower
		// than 400.
		usernameField.setMinWidth(400.0);
		usernameField.setPrefWidth(200.0);

		GridPane.setColumnIndex(passwordField, 1);
		GridPane.setRowIndex(passwordField, 1);
		passwordField.setPrefWidth(200.0);
		GridPane.setColumnIndex(usernameLabel, 0);
		GridPane.setHgrow(usernameLabel, Priority.SOMETIMES);
		GridPane.setRowIndex(usernameLabel, 0);
		// -1.0 is Region.USE_COMPUTED_SIZE, so the label's maximum width follows its content.
		usernameLabel.setMaxWidth(-1.0);
		usernameLabel.setText("Username:");
		GridPane.setColumnIndex(passwordLabel, 0);
		GridPane.setRowIndex(passwordLabel, 1);
		passwordLabel.setText("Password:");

		// The label column keeps its natural width while the field column takes all extra width.
		labelColumn.setHgrow(Priority.NEVER);
		labelColumn.setMaxWidth(-1.0);
		labelColumn.setMinWidth(10.0);
		fieldColumn.setHgrow(Priority.ALWAYS);
		fieldColumn.setMaxWidth(Double.MAX_VALUE);
		fieldColumn.setMinWidth(10.0);

		firstRow.setMinHeight(10.0);
		firstRow.setVgrow(Priority.SOMETIMES);
		secondRow.setMinHeight(10.0);
		secondRow.setVgrow(Priority.SOMETIMES);

		buttonBar.setAlignment(Pos.CENTER_RIGHT);
		buttonBar.setId("hbButtom");
		buttonBar.setPrefHeight(HBox.USE_COMPUTED_SIZE);
		buttonBar.setPrefWidth(HBox.USE_COMPUTED_SIZE);
		buttonBar.setSpacing(15.0);

		// As the default button, Confirm fires on Enter. Mnemonic parsing is off on both buttons,
		// so underscores in their text show as typed.
		confirmButton.setDefaultButton(true);
		confirmButton.setMnemonicParsing(false);
		// Both handlers forward to the abstract methods below, so each subclass decides what
		// confirm and cancel do.
		confirmButton.setOnAction(this::btnConfirmPressed);
		confirmButton.setText("Confirm");
		cancelButton.setMnemonicParsing(false);
		cancelButton.setOnAction(this::btnCancelPressed);
		cancelButton.setText("Cancel");

		// Add the dialog's elements
		this.contentBox.getChildren().add(this.messageLabel);
		this.formGrid.getChildren().add(this.usernameField);
		this.formGrid.getChildren().add(this.passwordField);
		this.formGrid.getChildren().add(this.usernameLabel);
		this.formGrid.getChildren().add(this.passwordLabel);
		this.formGrid.getColumnConstraints().add(this.labelColumn);
		this.formGrid.getColumnConstraints().add(this.fieldColumn);
		this.formGrid.getRowConstraints().add(this.firstRow);
		this.formGrid.getRowConstraints().add(this.secondRow);
		this.gridWrapper.getChildren().add(this.formGrid);
		// The order of insertion into contentBox sets the vertical order: message, grid, then
		// button bar.
		this.contentBox.getChildren().add(this.gridWrapper);
		this.buttonBar.getChildren().add(this.confirmButton);
		this.buttonBar.getChildren().add(this.cancelButton);
		this.contentBox.getChildren().add(this.buttonBar);
		this.dialogPane.getChildren().add(this.contentBox);

		Scene scene = new Scene(this.dialogPane);
		setScene(scene);
	}

	protected abstract void btnConfirmPressed(ActionEvent event);

	protected abstract void btnCancelPressed(ActionEvent event);
	
}
