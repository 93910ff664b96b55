/*
 * Lays out the about panel in code as a padded column: a header row (icon, title with description,
 * Close button), a warranty notice, three version labels, a read-only licence area and a contact
 * line. Every control is a protected final field, so a subclass can fill in text after
 * construction. The Close button's action is routed to the abstract onClose, which leaves it to
 * the subclass to decide what closing means.
 */
package org.telnevo.app.ui;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/** Base class for AboutDialog. Protected fields are the components of the interface. */
public abstract class AboutDialogBase extends AnchorPane
{

    /**
     * Anchored 25 px from all four edges, so it stretches with the pane and keeps a fixed margin.
     */
    protected final VBox mainBox = new VBox();
    protected final HBox headerBox = new HBox();
    protected final ImageView iconView = new ImageView();
    protected final VBox titleBox = new VBox();
    protected final Text titleText = new Text();
    protected final DropShadow titleShadow = new DropShadow();
    protected final Label descriptionLabel = new Label();
    protected final HBox buttonBox = new HBox();
    protected final Button closeButton = new Button();
    protected final Label licenseLabel = new Label();
    protected final VBox infoBox = new VBox();
    protected final Label buildVersionLabel = new Label();
    protected final Label osVersionLabel = new Label();
    protected final Label javaVersionLabel = new Label();
    protected final TextArea licensesArea = new TextArea();
    protected final Label contactLabel = new Label();

    public AboutDialogBase()
    {

        setId("AnchorPane");
        // -1 is the computed-size value, so the pane sizes itself from its content.
        setPrefHeight(-1.0);
        setPrefWidth(-1.0);

        AnchorPane.setBottomAnchor(mainBox, 25.0);
        AnchorPane.setLeftAnchor(mainBox, 25.0);
        AnchorPane.setRightAnchor(mainBox, 25.0);
        AnchorPane.setTopAnchor(mainBox, 25.0);
        mainBox.setAlignment(javafx.geometry.Pos.CENTER);
        mainBox.setId("VBox");
        mainBox.setSpacing(20.0);

        headerBox.setAlignment(javafx.geometry.Pos.CENTER);
        headerBox.setId("HBox");
        headerBox.setPrefWidth(500.0);
        headerBox.setSpacing(8.0);

        // A fit size of zero means no scaling, so the icon is drawn at the image's intrinsic size.
        iconView.setFitHeight(0.0);
        iconView.setFitWidth(0.0);
        iconView.setId("imgView");
        iconView.setOpacity(1.0);
        iconView.setPickOnBounds(true);
        iconView.setPreserveRatio(true);
        // The icon must be on the classpath: if getResource finds nothing it returns null and
        // toExternalForm throws, so construction fails.
        iconView.setImage(new Image(getClass().getResource("/app_icons/wfdloader_icon-48x48.png").toExternalForm()));

        titleBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        titleBox.setId("VBox");
        titleBox.setSpacing(0.0);

        titleText.setFill(javafx.scene.paint.Color.BLACK);
        titleText.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        titleText.setStrokeWidth(0.0);
        titleText.setText("TelneVo App (Beta)");

        // A small 3x3 shadow offset 1 px right and down gives the bold title a soft edge.
        titleShadow.setHeight(3.0);
        titleShadow.setOffsetX(1.0);
        titleShadow.setOffsetY(1.0);
        titleShadow.setRadius(1.0);
        titleShadow.setWidth(3.0);

        titleText.setEffect(titleShadow);
        titleText.setFont(new Font("System Bold", 22.0));

        // Wraps within 351 px and is centred under the title.
        descriptionLabel.setPrefWidth(351.0);
        descriptionLabel.setText("A smart batch downloading application.");
        descriptionLabel.setTextAlignment(javafx.scene.text.TextAlignment.CENTER);
        descriptionLabel.setWrapText(true);
        descriptionLabel.setFont(new Font(15.0));

        buttonBox.setAlignment(javafx.geometry.Pos.TOP_CENTER);
        buttonBox.setId("HBox");
        buttonBox.setSpacing(8.0);

        // Mnemonic parsing is off, so an underscore in the text is shown as typed.
        closeButton.setMnemonicParsing(false);
        closeButton.setOnAction((ActionEvent event) ->
        {
            onClose(event);
        });
        closeButton.setPrefHeight(30.0);
        closeButton.setPrefWidth(79.0);
        closeButton.setText("Close");

        // Capped at 500 px so the long notice wraps to the header's width instead of widening the
        // panel.
        licenseLabel.setMaxWidth(500.0);
        licenseLabel.setPrefHeight(-1.0);
        licenseLabel.setPrefWidth(-1.0);
        licenseLabel.setText("This software is provided to you freely with no charge. It is distributed in the hope that it will be useful, but WITHOUT ANY WARRANTY; without even the implied warranty of MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE.  See the Licenses for more details. ");
        licenseLabel.setTextAlignment(javafx.scene.text.TextAlignment.CENTER);
        licenseLabel.setWrapText(true);
        licenseLabel.setFont(new Font(14.0));

        infoBox.setAlignment(javafx.geometry.Pos.CENTER);
        infoBox.setPrefHeight(-1.0);
        infoBox.setPrefWidth(-1.0);

        buildVersionLabel.setAlignment(javafx.geometry.Pos.CENTER);
        buildVersionLabel.setId("lbOSVersion");
        buildVersionLabel.setMaxWidth(500.0);
        // AboutDialog.setupContent overwrites this label and the next two with the build string
        // and the os.name, java.version and os.arch properties.
        buildVersionLabel.setText("App Build Version: 0.00");
        buildVersionLabel.setWrapText(true);

        osVersionLabel.setAlignment(javafx.geometry.Pos.CENTER);
        osVersionLabel.setMaxWidth(500.0);
        osVersionLabel.setText("OS Version: Windows 98");
        osVersionLabel.setWrapText(true);

        javaVersionLabel.setAlignment(javafx.geometry.Pos.CENTER);
        javaVersionLabel.setMaxWidth(500.0);
        javaVersionLabel.setText("Java version: jdk 1.7.67");
        javaVersionLabel.setWrapText(true);

        // Kept enabled but not editable, so the licence text can still be scrolled and selected
        // but not changed. The 10 px top margin adds to mainBox's 20 px spacing, giving 30 px
        // above the area.
        licensesArea.setDisable(false);
        licensesArea.setEditable(false);
        licensesArea.setMaxWidth(500.0);
        licensesArea.setPrefHeight(231.0);
        licensesArea.setPrefWidth(500.0);
        licensesArea.setWrapText(true);
        VBox.setMargin(licensesArea, new Insets(10.0, 0.0, 0.0, 0.0));

        contactLabel.setText("Contact e-mail: support@app.example");
        contactLabel.setFont(new Font("System Italic", 13.0));

        // Children are added in display order: the header parts first, then the notice, the
        // version labels, the licence area and the contact line, each stacked top to bottom in
        // mainBox.
        headerBox.getChildren().add(iconView);
        titleBox.getChildren().add(titleText);
        titleBox.getChildren().add(descriptionLabel);
        headerBox.getChildren().add(titleBox);
        buttonBox.getChildren().add(closeButton);
        headerBox.getChildren().add(buttonBox);
        mainBox.getChildren().add(headerBox);
        mainBox.getChildren().add(licenseLabel);
        infoBox.getChildren().add(buildVersionLabel);
        infoBox.getChildren().add(osVersionLabel);
        infoBox.getChildren().add(javaVersionLabel);
        mainBox.getChildren().add(infoBox);
        mainBox.getChildren().add(licensesArea);
        mainBox.getChildren().add(contactLabel);
        getChildren().add(mainBox);

    }
    
    
    /**
     * Called with the Close button's event; the implementation decides how the panel is dismissed.
     */
    protected abstract void onClose(ActionEvent event);
}
