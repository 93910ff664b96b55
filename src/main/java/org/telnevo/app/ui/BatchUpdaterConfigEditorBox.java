/*
 * An editor dialog for a batch's UpdaterConfig, with a whole-number threshold field and three
 * mutually exclusive update-mode radio buttons. loadItem hands the config to populateFields, which
 * stores it as editItem and copies its threshold and mode into the widgets. saveItem hands a
 * config to applyToConfig, which parses the threshold and writes both the mode enum and the
 * matching links-only flag back. canSave checks that the threshold text is a whole number, which
 * is the same text applyToConfig later parses. Accept goes through the inherited saveAndClose, and
 * Cancel goes through cancelEdit.
 */
package org.telnevo.app.ui;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.telnevo.app.objects.WFDownloadBatch.UpdaterConfig;
import org.telnevo.app.objects.WFDownloadBatch.UpdaterConfig.UpdaterMode;

public class BatchUpdaterConfigEditorBox extends EditorDialog
   {
      private Button acceptButton;
      
      private Button cancelButton;
      
      private Label descriptionLabel;
      
      private TextField thresholdField;
      
      private RadioButton linksOnlyRadio;
      
      private RadioButton downloadWithFileCheckRadio;
      
      private RadioButton downloadWithLinkCheckRadio;
      
      public BatchUpdaterConfigEditorBox()
      {
         buildLayout();
         bindActions();
      }
      
      private void buildLayout()
      {
         descriptionLabel = new Label("Stop updating after encountering the following number of already downloaded or existing items/files");
         descriptionLabel.setWrapText(true);
         
         thresholdField = new TextField();
         
         // The description sits directly above the field it explains, and both are spaced 8 pixels
         // apart.
         VBox textBox = new VBox(8, descriptionLabel, thresholdField);
         
         downloadWithFileCheckRadio = new RadioButton("Fetch new links and download them");
         linksOnlyRadio = new RadioButton("Fetch new links without downloading them");
         downloadWithLinkCheckRadio = new RadioButton("Fetch new links and download them (but use link check to stop)");
         
         downloadWithFileCheckRadio.setTooltip(new Tooltip("Update will fetch new links, download them and stop when a previously downloaded file is detected."));
         linksOnlyRadio.setTooltip(new Tooltip("Update will fetch new links and stop when a previously fetched link is detected. No downloads occur here."));
         
         Tooltip tp = new Tooltip("Update will fetch new links, download them and only stop when a previously fetched link is detected."
               + " Useful when you don't want it to re-download old files that might have been moved or deleted by you.");
         tp.setMaxWidth(600);
         tp.setWrapText(true);
         downloadWithLinkCheckRadio.setTooltip(tp);
         
         // The shared ToggleGroup lets at most one mode be selected, and none is selected until
         // populateFields picks one.
         ToggleGroup group = new ToggleGroup();
         downloadWithFileCheckRadio.setToggleGroup(group);
         linksOnlyRadio.setToggleGroup(group);
         downloadWithLinkCheckRadio.setToggleGroup(group);
         
         VBox radioBox = new VBox(8, downloadWithFileCheckRadio, linksOnlyRadio, downloadWithLinkCheckRadio);
         
         // buttons
         
         acceptButton = new Button("Accept");
         cancelButton = new Button("Cancel");
         
         HBox buttonBox = new HBox(8, acceptButton, cancelButton);
         buttonBox.setAlignment(Pos.CENTER_RIGHT);
         
         VBox mainBox = new VBox(18);
         mainBox.setPadding(new Insets(20));
         
         // The 400 by 350 maximum and 200 minimum height keep the dialog compact however long the
         // wrapped description is.
         mainBox.setMaxSize(400, 350);
         mainBox.setMinHeight(200);
         
         VBox filler = new VBox();
         // The empty filler takes all spare vertical space, which pushes the button row to the
         // bottom of the dialog.
         VBox.setVgrow(filler, Priority.ALWAYS);
         
         mainBox.getChildren().addAll(textBox, radioBox, filler, buttonBox);
         
         dialogPane = mainBox;
         Scene scene = new Scene(dialogPane);
         setScene(scene);
      }
      
      private void bindActions()
      {
         acceptButton.setOnAction(e -> saveAndClose());
         
         cancelButton.setOnAction(e -> cancelEdit());
      }
      
      @Override
      protected boolean canSave()
      {
         try
         {
            // validateInteger signals bad text by throwing InvalidInputException, which is turned
            // into a false result below.
            validateInteger(thresholdField, "Enter a valid whole number");
            return true;
         }
         catch (InvalidInputException e)
         {
            return false;
         }
      }
      
      protected void populateFields(UpdaterConfig config)
      {
         // The config is kept as editItem, the same object the parameter refers to, so the casts
         // below read the same values.
         editItem = config;
         
         thresholdField.setText(String.valueOf(((UpdaterConfig) editItem).getItemAlreadyExistsThreshold()));
         
         UpdaterMode updMode = config.getMode();
         
         // With no mode set, the boolean links-only flag decides between the links-only radio and
         // the file-check radio.
         if (updMode != null)
         {
            // Each known mode selects exactly one radio, and the toggle group clears whichever was
            // selected by an earlier load.
            if (updMode == UpdaterMode.LINK)
               linksOnlyRadio.setSelected(true);
            else
            if (updMode == UpdaterMode.DOWNLOAD_WITH_FILE_CHECK)
               downloadWithFileCheckRadio.setSelected(true);
            else
            if (updMode == UpdaterMode.DOWNLOAD_WITH_LINK_CHECK)
               downloadWithLinkCheckRadio.setSelected(true);
         }
         else
         {
            if (((UpdaterConfig) editItem).isLinksOnlyMode())
               linksOnlyRadio.setSelected(true);
            else
               downloadWithFileCheckRadio.setSelected(true);   // defaults to this mode
         }
      }
      
      protected void applyToConfig(UpdaterConfig config)
      {
         // parseInt throws NumberFormatException on text that is not an integer, so this depends
         // on the text having passed canSave.
         config.setItemAlreadyExistsThreshold(Integer.parseInt(thresholdField.getText()));
         // The flag is true only when the LINK mode is chosen below, so the boolean and the enum
         // stay consistent.
         config.setLinksOnlyMode(linksOnlyRadio.isSelected());
         
         UpdaterMode m;
         // If no radio is selected, the chain falls through to DOWNLOAD_WITH_FILE_CHECK, the same
         // default populateFields uses.
         if (linksOnlyRadio.isSelected())
            m = UpdaterMode.LINK;
         else
         if (downloadWithLinkCheckRadio.isSelected())
            m = UpdaterMode.DOWNLOAD_WITH_LINK_CHECK;
         else
            m = UpdaterMode.DOWNLOAD_WITH_FILE_CHECK;
         
         config.setMode(m);
      }

      @Override
      protected void saveItem(Object item)
      {
         applyToConfig((UpdaterConfig)item);
      }
      
      @Override
      protected void loadItem(Object item)
      {
         populateFields((UpdaterConfig)item);
      }
   }
