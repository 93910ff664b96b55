/*
 * Lays out the filter-settings dialog: a "Filter" label beside two mutually exclusive radio
 * buttons, a check box row, a fixed spacer and a right-aligned Confirm/Cancel bar. All of these
 * sit in a VBox inset 25 pixels inside an anchor pane that becomes the scene root. The edited item
 * type is LinksFindBox.LinkFindFilterSetting, and both buttons forward to abstract handlers, so
 * subclasses supply the save and cancel behaviour.
 */
package org.telnevo.app.ui;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The controls are protected final fields so subclasses can read and set their state directly, as
 * LinkFindFilterSettingBox does with the radios and the check box.
 */
public abstract class LinkFindFilterSettingBoxBase extends EditorDialog<LinksFindBox.LinkFindFilterSetting> {

    public LinkFindFilterSettingBoxBase() {

        AnchorPane anchorPane = new AnchorPane();
        anchorPane.setId("AnchorPane");
        anchorPane.setPrefHeight(-1.0);
        anchorPane.setPrefWidth(-1.0);

        AnchorPane.setBottomAnchor(rootBox, 25.0);
        AnchorPane.setLeftAnchor(rootBox, 25.0);
        AnchorPane.setRightAnchor(rootBox, 25.0);
        AnchorPane.setTopAnchor(rootBox, 25.0);
        rootBox.setPrefHeight(-1.0);
        rootBox.setPrefWidth(-1.0);
        rootBox.setSpacing(15.0);

        filterRow.setPrefHeight(-1.0);
        filterRow.setPrefWidth(-1.0);
        filterRow.setSpacing(10.0);

        filterLabel.setText("Filter");

        radioBox.setPrefHeight(-1.0);
        radioBox.setPrefWidth(-1.0);
        radioBox.setSpacing(5.0);

        onlyUrlRadio.setId("rbOnlyUrl");
        onlyUrlRadio.setMnemonicParsing(false);
        onlyUrlRadio.setText("Use only the URL for filtering");
        // Both radios join radioGroup, so at most one is selected; neither is selected at
        // construction.
        onlyUrlRadio.setToggleGroup(radioGroup);

        urlAndPropertiesRadio.setId("rb");
        urlAndPropertiesRadio.setMnemonicParsing(false);
        urlAndPropertiesRadio.setText("Use URL and other properties such as file name, referring page, etc.");
        urlAndPropertiesRadio.setToggleGroup(radioGroup);

        checkBoxRow.setPrefHeight(-1.0);
        checkBoxRow.setPrefWidth(-1.0);

        showColumnsCheckBox.setMnemonicParsing(false);
        showColumnsCheckBox.setText("Show other link columns in table");

        // The empty spacer VBox keeps a 20-pixel preferred gap between the check box row and the
        // buttons.
        spacer.setPrefHeight(20.0);
        spacer.setPrefWidth(100.0);

        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        // The bar is never laid out narrower than 200 pixels.
        buttonBar.setMinWidth(200.0);
        buttonBar.setPrefHeight(-1.0);
        buttonBar.setPrefWidth(-1.0);
        buttonBar.setSpacing(8.0);

        // As the default button, Confirm fires on Enter when the focused node does not consume the
        // key; Cancel below, as the cancel button, fires on Escape.
        confirmButton.setDefaultButton(true);
        confirmButton.setId("btnOpen");
        confirmButton.setMnemonicParsing(false);
        confirmButton.setOnAction((event) -> {
            btnAcceptPressed(event);
        });
        confirmButton.setText("Confirm");

        cancelButton.setCancelButton(true);
        cancelButton.setId("btnClose");
        cancelButton.setMnemonicParsing(false);
        cancelButton.setOnAction((event) -> {
            btnCancelPressed(event);
        });
        cancelButton.setText("Cancel");

        // Children are added in top-to-bottom display order: filter row, check box row, spacer,
        // then buttons.
        filterRow.getChildren().add(filterLabel);
        radioBox.getChildren().add(onlyUrlRadio);
        radioBox.getChildren().add(urlAndPropertiesRadio);
        filterRow.getChildren().add(radioBox);
        rootBox.getChildren().add(filterRow);
        checkBoxRow.getChildren().add(showColumnsCheckBox);
        rootBox.getChildren().add(checkBoxRow);
        rootBox.getChildren().add(spacer);
        buttonBar.getChildren().add(confirmButton);
        buttonBar.getChildren().add(cancelButton);
        rootBox.getChildren().add(buttonBar);
        anchorPane.getChildren().add(rootBox);
        setScene(new Scene(anchorPane));
    }

    protected final VBox rootBox = new VBox();
    protected final HBox filterRow = new HBox();
    protected final Label filterLabel = new Label();
    protected final VBox radioBox = new VBox();
    protected final RadioButton onlyUrlRadio = new RadioButton();
    protected final ToggleGroup radioGroup = new ToggleGroup();
    protected final RadioButton urlAndPropertiesRadio = new RadioButton();
    protected final HBox checkBoxRow = new HBox();
    protected final CheckBox showColumnsCheckBox = new CheckBox();
    protected final VBox spacer = new VBox();
    protected final HBox buttonBar = new HBox();
    protected final Button confirmButton = new Button();
    protected final Button cancelButton = new Button();

    protected abstract void btnAcceptPressed(ActionEvent event);

    protected abstract void btnCancelPressed(ActionEvent event);

}
