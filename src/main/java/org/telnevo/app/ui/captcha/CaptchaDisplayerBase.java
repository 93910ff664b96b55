/*
 * Builds the fixed layout of a captcha dialog in code and leaves all behaviour to subclasses. The
 * constructor configures each control, nests them into three rows anchored to the root AnchorPane,
 * and passes a new Scene wrapping that pane to setScene. The URL field's Enter key and the Retry,
 * Close and Abort buttons are wired to four abstract handlers. A subclass therefore supplies only
 * the actions, working through the shared protected controls such as urlField, instructionLabel,
 * captchaView and statusLabel.
 */
package org.telnevo.app.ui.captcha;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;

import org.telnevo.app.ui.EditorDialog;

/**
 * Editor dialog typed on CaptchaUrl; each control is a protected final field created before the
 * constructor body, so subclasses reach the same instances the layout holds.
 */
public abstract class CaptchaDisplayerBase extends EditorDialog<CaptchaUrl> {

	protected final HBox urlBox = new HBox();
    protected final Label urlLabel = new Label();
    protected final TextField urlField = new TextField();
    protected final HBox buttonBox = new HBox();
    protected final Button retryButton = new Button();
    protected final Tooltip retryTooltip = new Tooltip();
    protected final Button closeButton = new Button();
    protected final Tooltip closeTooltip = new Tooltip();
    protected final Button abortButton = new Button();
    protected final Tooltip abortTooltip = new Tooltip();
    protected final VBox contentBox = new VBox();
    protected final HBox instructionBox = new HBox();
    protected final Label instructionLabel = new Label();
    protected final StackPane captchaHolder = new StackPane();
    protected final WebView captchaView = new WebView();
    protected final HBox statusBox = new HBox();
    protected final Label statusLabel = new Label();
    protected final HBox statusButtons = new HBox();
	
    /**
     * Field initializers have already created the controls, so this only sets their properties and
     * assembles the tree; the registered handlers are method references on this, dispatched to
     * subclass overrides when events fire rather than during construction.
     */
    public CaptchaDisplayerBase() 
    {
        //initialization
        dialogPane = new AnchorPane();
        dialogPane.setId("AnchorPane");
        dialogPane.setPrefHeight(600.0);
        dialogPane.setPrefWidth(750.0);

        AnchorPane.setLeftAnchor(urlBox, 25.0);
        AnchorPane.setRightAnchor(urlBox, 25.0);
        AnchorPane.setTopAnchor(urlBox, 25.0);
        urlBox.setAlignment(Pos.CENTER_LEFT);
        urlBox.setId("HBox");
        urlBox.setSpacing(5.0);

        urlLabel.setText("URL:");

        // Letting the field grow takes all spare row width, which pushes the button group added
        // after it to the right edge.
        HBox.setHgrow(urlField, Priority.ALWAYS);
        urlField.setOnAction(this::onUrlEntered);
        urlField.setPrefWidth(200.0);

        buttonBox.setAlignment(Pos.CENTER);
        buttonBox.setId("HBox");
        buttonBox.setSpacing(6.0);

        retryButton.setId("btnGo");
        retryButton.setMnemonicParsing(false);
        retryButton.setOnAction(this::onRetry);
        retryButton.setText("Retry");
        
        retryTooltip.setText("Click to retry the captcha again if something goes wrong");
        retryButton.setTooltip(retryTooltip);

        closeButton.setId("btnClear");
        closeButton.setMnemonicParsing(false);
        closeButton.setOnAction(this::onClose);
        closeButton.setText("Close");
        
        closeTooltip.setText("Close this window or skip this captcha");
        closeButton.setTooltip(closeTooltip);

        abortButton.setId("btnClear");
        abortButton.setMnemonicParsing(false);
        abortButton.setOnAction(this::onAbort);
        abortButton.setText("Abort");
        
        abortTooltip.setText("Abort this operation so that the search is cancelled");
        abortButton.setTooltip(abortTooltip);

        // The content area is anchored 65 px from the top and 55 px from the bottom, filling the
        // gap between the URL row and the status row; at the preferred 600 px height that leaves
        // 600 - 65 - 55 = 480 px.
        AnchorPane.setBottomAnchor(contentBox, 55.0);
        AnchorPane.setLeftAnchor(contentBox, 25.0);
        AnchorPane.setRightAnchor(contentBox, 25.0);
        AnchorPane.setTopAnchor(contentBox, 65.0);
        contentBox.setAlignment(Pos.CENTER);
        contentBox.setId("VBox");
        contentBox.setSpacing(10.0);

        instructionBox.setAlignment(Pos.CENTER_LEFT);
        instructionBox.setId("HBox");
        instructionBox.setSpacing(5.0);

        // Growing the label and lifting its max width lets wrapped instruction text use the whole
        // row, while the 300 px max height keeps room for the captcha area.
        HBox.setHgrow(instructionLabel, Priority.ALWAYS);
        instructionLabel.setMaxHeight(300.0);
        instructionLabel.setMaxWidth(Double.MAX_VALUE);
        instructionLabel.setText("Instruction");
        instructionLabel.setWrapText(true);

        VBox.setVgrow(captchaHolder, Priority.ALWAYS);
        captchaHolder.setId("StackPane");
        captchaHolder.setStyle("-fx-border-color: grey;");

        captchaView.setPrefHeight(200.0);
        captchaView.setPrefWidth(200.0);

        // Only bottom, left and right are anchored, so the status row sits 15 px above the
        // dialog's bottom edge at its own height.
        AnchorPane.setBottomAnchor(statusBox, 15.0);
        AnchorPane.setLeftAnchor(statusBox, 25.0);
        AnchorPane.setRightAnchor(statusBox, 25.0);
        statusBox.setAlignment(Pos.CENTER_LEFT);
        statusBox.setId("HBox");
        statusBox.setPrefWidth(607.0);
        statusBox.setSpacing(5.0);

        statusLabel.setId("lbstatus");
        statusLabel.setText("Status:");

        statusButtons.setAlignment(Pos.CENTER);
        statusButtons.setId("HBox");
        statusButtons.setSpacing(15.0);

        //build
        urlBox.getChildren().add(urlLabel);
        urlBox.getChildren().add(urlField);

        buttonBox.getChildren().add(retryButton);
        buttonBox.getChildren().add(closeButton);
        buttonBox.getChildren().add(abortButton);

        // The button group goes inside the URL row after the label and field, so Retry, Close and
        // Abort share one line with the URL.
        urlBox.getChildren().add(buttonBox);

        dialogPane.getChildren().add(urlBox);

        instructionBox.getChildren().add(instructionLabel);

        contentBox.getChildren().add(instructionBox);

        captchaHolder.getChildren().add(captchaView);

        contentBox.getChildren().add(captchaHolder);

        dialogPane.getChildren().add(contentBox);

        statusBox.getChildren().add(statusLabel);
        statusBox.getChildren().add(statusButtons);

        dialogPane.getChildren().add(statusBox);
        
        setScene(new Scene(dialogPane));
    }
    
    /**
     * Runs when Enter is pressed in urlField; the three below run on the Retry, Close and Abort
     * button actions respectively.
     */
    protected abstract void onUrlEntered(ActionEvent event);
    protected abstract void onRetry(ActionEvent event);
    protected abstract void onClose(ActionEvent event);
    protected abstract void onAbort(ActionEvent event);
}
