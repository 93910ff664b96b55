/*
 * Shows a modal test window where the user types an m3u8 link and a save folder, runs one HLS
 * download on a background thread, and can cancel it or close the window. The downloader field
 * doubles as the busy flag: startDownload sets it, and either the Cancel branch of the shared
 * action handler or the finish callback clears it. The finish callback moves onto the JavaFX
 * thread with Platform.runLater before it touches that field or shows the report.
 */
package org.telnevo.app.ui;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.telnevo.app.utils.FxUtils;
import org.telnevo.lib.hls.HLSDownloader;
import org.telnevo.lib.hls.Result;
import org.telnevo.lib.linkfetcher.WebLink;

public class HLSDownloadTestBox {

    private final Button startButton;
    private final Button cancelButton;
    private final Button closeButton;
    private final Button browseButton;
    private final Label messageLabel;
    private final Label linkLabel;
    private final Label folderLabel;
    private final Stage stage;
    private TextField linkField;
    private TextField folderField;
    /**
     * Non-null while a download started here is registered; startDownload refuses to begin another
     * until it is cleared.
     */
    private HLSDownloader downloader;

    MessageDialogBox messageDialog;

    /**
     * One handler serves Start, Cancel and Close by comparing the event source by identity; Browse
     * has its own lambda. Because it is a field initializer, it exists before the constructor body
     * registers it. Cancel with no registered download does nothing and shows no message.
     */
    private final EventHandler<ActionEvent> actionHandler = new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
            if (event.getSource() == startButton) {
                startDownload();
            } else if (event.getSource() == cancelButton) {
                if (downloader != null) {
                    downloader.cancel();
                    // The reference is dropped right after cancel, so Start works again at once
                    // without waiting for the finish callback.
                    downloader = null;
                    messageDialog.showMessage("Download canceled", "Download canceled");
                }
            } else if (event.getSource() == closeButton) {
                stage.hide();
            }
        }
    };

    public HLSDownloadTestBox(Stage parentStage) {
        stage = new Stage();
        stage.setTitle("HLS Download test");
        stage.setResizable(false);
        stage.initStyle(StageStyle.UTILITY);
        stage.initModality(Modality.APPLICATION_MODAL);
        // A null parentStage just leaves the modal window unowned.
        if (parentStage != null) {
            stage.initOwner(parentStage);
        }
        stage.setOnShown((event) -> {
            stage.requestFocus();
        });

        messageDialog = new MessageDialogBox(stage);
        startButton = new Button("Start");
        cancelButton = new Button("Cancel");
        closeButton = new Button("Close");

        startButton.setOnAction(actionHandler);
        cancelButton.setOnAction(actionHandler);
        closeButton.setOnAction(actionHandler);

        HBox buttonsBox = new HBox(10);
        buttonsBox.setAlignment(Pos.CENTER_RIGHT);
        buttonsBox.getChildren().addAll(startButton, cancelButton, closeButton);

        messageLabel = new Label("Enter m3u8 link and save folder below");
        messageLabel.setWrapText(true);
        messageLabel.setMaxWidth(600);

        linkLabel = new Label("M3U8 link");
        linkField = new TextField();
        linkField.setMinWidth(650);
        HBox linkBox = new HBox(10);
        linkBox.setAlignment(Pos.CENTER_LEFT);
        linkBox.getChildren().addAll(linkLabel, linkField);

        folderLabel = new Label("Save in");
        folderField = new TextField();

        browseButton = new Button("Browse");
        HBox folderBox = new HBox(10);
        folderBox.setAlignment(Pos.CENTER_LEFT);
        folderBox.getChildren().addAll(folderLabel, folderField, browseButton);

        HBox.setHgrow(folderField, Priority.ALWAYS);
        HBox.setHgrow(linkField, Priority.ALWAYS);

        VBox entryVBox = new VBox(10);
        entryVBox.getChildren().addAll(linkBox, folderBox);

        VBox vBox = new VBox(20);
        vBox.setPadding(new Insets(25));
        vBox.getChildren().addAll(messageLabel, entryVBox, buttonsBox);

        Scene scene = new Scene(vBox);
        stage.setScene(scene);
        browseButton.setOnAction((event) -> {
            FxUtils.chooseFolder(stage, "Select folder to save download in", folderField, "wf.folder.website_batch");
        });

    }

    /**
     * Blocks in showAndWait until the window is hidden, for example by Close.
     */
    public void showWithTitle(String title) {
        stage.setTitle(title);
        stage.showAndWait();
    }

    /**
     * The new downloader is fully configured and stored in the field before its thread starts, so
     * a Cancel pressed right after Start already finds it. The link and folder text are used as
     * typed, with no checks here.
     */
    private void startDownload() {
        if (downloader != null) {
            messageDialog.showMessage("Error", "A download is in progress");
        } else {
            WebLink link = new WebLink(linkField.getText());
            String saveFolder = folderField.getText();
            HLSDownloader newDownloader = new HLSDownloader(link, saveFolder);
            newDownloader.setCombineAllSegments(true);
            newDownloader.setListener(createDownloadListener());
            downloader = newDownloader;
            // The lambda captures newDownloader rather than the field, so clearing the field on
            // cancel does not change which object the running thread uses.
            Runnable run = () -> {
                newDownloader.download();
            };
            new Thread(run).start();
        }
    }

    private HLSDownloader.DownloadListener createDownloadListener() {
        // Only onFinished reacts; every other callback has an empty body, so the window shows no
        // progress during a download.
        return new HLSDownloader.DownloadListener() {

            @Override
            public void onStarted() {

            }

            @Override
            public void onSpeedChanged(int currentSpeed, int downloaded) {

            }

            @Override
            public void onStopped() {

            }

            @Override
            public void onDownloadProgress(int downloaded, int percentage, int averageSpeed) {

            }

            @Override
            public void onCombineProgress(int downloaded, int percentage, int averageSpeed) {

            }

            @Override
            public void onCombineStarted() {

            }

            @Override
            public void onCombineFinished() {

            }

            @Override
            public void onFinished(Result result) {

                // Built on the download thread. Example: a failed result with reason "timeout"
                // gives "Download status: false. Reason: timeout"; a null or empty reason adds
                // nothing, so a completed one reads "Download status: true".
                String failReason = result.getFailReason();
                String msgReason = (failReason != null && !failReason.isEmpty()) ? ". Reason: " + failReason : "";

                Platform.runLater(() -> {
                    downloader = null;
                    messageDialog.showMessage("Report", "Download status: " + result.isCompleted() + msgReason);
                });

            }

        };
    }
}
