/*
 * Builds the cookie import dialog's layout in code: a description header, a content area with the
 * cookie text area and user-agent field, and a bottom bar of buttons around a status label. Each
 * button forwards its action to one of four abstract handlers, which ImportCookiesBox supplies.
 * The fields are protected and final so that subclass can rearrange them after this constructor
 * runs.
 */
package org.telnevo.app.ui;

import javafx.event.ActionEvent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.telnevo.app.objects.CookieImportSettings;

public abstract class ImportCookiesBoxBase extends EditorDialog<CookieImportSettings> {

    protected final VBox root = new VBox();
    protected final HBox headerBox = new HBox();
    protected final Label descriptionLabel = new Label();
    protected final VBox contentBox = new VBox();
    protected final VBox cookieInputBox = new VBox();
    protected final Label cookieLabel = new Label();
    protected final TextArea cookiesArea = new TextArea();
    protected final VBox userAgentBox = new VBox();
    protected final Label userAgentLabel = new Label();
    protected final TextField userAgentField = new TextField();
    protected final HBox buttonBar = new HBox();
    protected final Button grabFromFileButton = new Button();
    protected final Button clearCookiesButton = new Button();
    protected final Label statusLabel = new Label();
    protected final Button confirmButton = new Button();
    protected final Button cancelButton = new Button();

    public ImportCookiesBoxBase() {

        super();
        // dialogPane is an inherited field; it is replaced with a fresh AnchorPane that becomes
        // the scene root at the end.
        dialogPane = new AnchorPane();

        dialogPane.setId("AnchorPane");
        // -1.0 is JavaFX's USE_COMPUTED_SIZE, so the pane and its children size themselves from
        // their content.
        dialogPane.setPrefHeight(-1.0);
        dialogPane.setPrefWidth(-1.0);

        // Anchoring the root 25 pixels in from every edge acts as the dialog's padding.
        AnchorPane.setBottomAnchor(root, 25.0);
        AnchorPane.setLeftAnchor(root, 25.0);
        AnchorPane.setRightAnchor(root, 25.0);
        AnchorPane.setTopAnchor(root, 25.0);
        root.setPrefHeight(-1.0);
        root.setPrefWidth(-1.0);
        root.setSpacing(20.0);

        headerBox.setAlignment(javafx.geometry.Pos.TOP_LEFT);
        headerBox.setId("HBox");
        // 1.7976931348623157E308 is Double.MAX_VALUE, letting the header grow vertically without
        // limit.
        headerBox.setMaxHeight(1.7976931348623157E308);
        headerBox.setSpacing(5.0);

        descriptionLabel.setMaxHeight(Double.MAX_VALUE);
        descriptionLabel.setMinWidth(-1.0);
        descriptionLabel.setPrefWidth(650.0);
        descriptionLabel.setText("Import cookies from your web browser to enable TelneVo App use the same session. You can use the following chrome extensions for this - EditThisCookie or cookies.txt. Although supplying the user agent of the browser you used is optional, you should also enter it as some sites require it to match the cookies or you will be denied access.");
        descriptionLabel.setWrapText(true);

        contentBox.setAlignment(javafx.geometry.Pos.CENTER);
        contentBox.setId("VBox");
        contentBox.setSpacing(15);

        cookieInputBox.setPrefHeight(-1);
        cookieInputBox.setPrefWidth(-1);
        cookieInputBox.setSpacing(8);

        cookieLabel.setText("Copy and paste cookies text in the text area below:");

        cookiesArea.setPrefWidth(450.0);
        cookiesArea.setWrapText(true);

        VBox.setVgrow(userAgentBox, javafx.scene.layout.Priority.ALWAYS);
        userAgentBox.setPrefHeight(-1);
        userAgentBox.setPrefWidth(-1);
        userAgentBox.setSpacing(8);

        userAgentLabel.setText("Enter User-Agent of the browser you used. To get it, you can google search - my user agent");

        userAgentField.setPrefWidth(200.0);

        buttonBar.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        buttonBar.setId("lbBottom");
        // Pinning the bar at exactly 650 wide matches the description label's preferred width.
        buttonBar.setMaxWidth(650.0);
        buttonBar.setMinWidth(650.0);
        buttonBar.setPrefHeight(-1.0);
        buttonBar.setPrefWidth(-1.0);
        buttonBar.setSpacing(8.0);

        // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so buttons never shrink below their text
        // width; mnemonic parsing off shows underscores in labels as typed.
        grabFromFileButton.setMinWidth(Double.NEGATIVE_INFINITY);
        grabFromFileButton.setMnemonicParsing(false);
        grabFromFileButton.setOnAction(event -> onGrabFromFile(event));
        grabFromFileButton.setText("Grab from file");

        clearCookiesButton.setId("btnGrabFromFile");
        clearCookiesButton.setMinWidth(Double.NEGATIVE_INFINITY);
        clearCookiesButton.setMnemonicParsing(false);
        clearCookiesButton.setOnAction(event -> onClearCookies(event));
        clearCookiesButton.setText("Clear existing cookies");

        // The status label takes all spare width, pushing Confirm and Cancel to the right edge,
        // and trims long text with a word-boundary ellipsis in the middle.
        HBox.setHgrow(statusLabel, javafx.scene.layout.Priority.ALWAYS);
        statusLabel.setId("lb");
        statusLabel.setMaxWidth(1.7976931348623157E308);
        statusLabel.setText("");
        statusLabel.setTextOverrun(javafx.scene.control.OverrunStyle.CENTER_WORD_ELLIPSIS);

        // Confirm also fires on Enter and Cancel on Escape, through the same handlers as a click.
        confirmButton.setDefaultButton(true);
        confirmButton.setId("btnOpen");
        confirmButton.setMinWidth(Double.NEGATIVE_INFINITY);
        confirmButton.setMnemonicParsing(false);
        confirmButton.setOnAction(event -> btnAcceptPressed(event));
        confirmButton.setText("Confirm");

        cancelButton.setCancelButton(true);
        cancelButton.setId("btnClose");
        cancelButton.setMinWidth(Double.NEGATIVE_INFINITY);
        cancelButton.setMnemonicParsing(false);
        cancelButton.setOnAction(event -> btnCancelPressed(event));
        cancelButton.setText("Cancel");

        // Children are added in display order: header, content, button bar. cookieInputBox holds
        // the label then the text area, which ImportCookiesBox later rebuilds.
        headerBox.getChildren().add(descriptionLabel);

        root.getChildren().add(headerBox);

        cookieInputBox.getChildren().add(cookieLabel);

        cookieInputBox.getChildren().add(cookiesArea);
        contentBox.getChildren().add(cookieInputBox);

        userAgentBox.getChildren().add(userAgentLabel);

        userAgentBox.getChildren().add(userAgentField);
        contentBox.getChildren().add(userAgentBox);

        root.getChildren().add(contentBox);

        buttonBar.getChildren().add(grabFromFileButton);

        buttonBar.getChildren().add(clearCookiesButton);

        buttonBar.getChildren().add(statusLabel);

        buttonBar.getChildren().add(confirmButton);
        buttonBar.getChildren().add(cancelButton);

        root.getChildren().add(buttonBar);

        dialogPane.getChildren().add(root);
        setScene(new Scene(dialogPane));

    }

    protected abstract void onGrabFromFile(ActionEvent event);

    protected abstract void onClearCookies(ActionEvent event);

    protected abstract void btnAcceptPressed(ActionEvent event);

    protected abstract void btnCancelPressed(ActionEvent event);

}
