/*
 * Drives a batch-run progress panel built from controls passed in from elsewhere. show and hide
 * put the titled pane into or out of the center of the border pane, and isOpen reports whether it
 * is there. reset restores the running layout with the cancel button and message label and clears
 * progress. updateProgressLater and updateMessage hand updates from any thread to the JavaFX
 * thread, and onRunFinished then swaps in a Close button and a link to the error report, so each
 * run expects reset first.
 */
package org.telnevo.app.ui.misc;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.objects.BatchErrorReport;
import org.telnevo.app.ui.WFMainUI;

public class QueuedBatchRunMonitor {
    private final WFMainUI mainUi;
    private final ProgressIndicator progressIndicator;

    private final Button cancelButton;
    private final Button closeButton;
    private final Label progressLabel;
    private final Label messageLabel;
    private final BorderPane monitorPane;
    private final TitledPane monitorTitledPane;

    private final Pane buttonContainer;
    private final Pane messageContainer;

    private final Hyperlink resultLink;

    /**
     * Report from the most recent finished run, read when the link is clicked; reset clears it, so
     * a click before the next finish does nothing.
     */
    private BatchErrorReport lastResult;

    public QueuedBatchRunMonitor(
            WFMainUI mainUi,
            ProgressIndicator progressIndicator,
            Button cancelButton,
            Label progressLabel,
            Label messageLabel,
            BorderPane monitorPane,
            TitledPane monitorTitledPane
    ) {
        this.mainUi = mainUi;
        this.progressIndicator = progressIndicator;
        this.cancelButton = cancelButton;
        this.progressLabel = progressLabel;
        this.messageLabel = messageLabel;
        this.monitorPane = monitorPane;
        this.monitorTitledPane = monitorTitledPane;

        // Both controls must already sit inside a Pane when this runs. Their parents are kept so
        // that onRunFinished and reset can replace their children later.
        buttonContainer = (Pane)cancelButton.getParent();
        messageContainer = (Pane)messageLabel.getParent();

        this.closeButton = new Button("Close");
        // Close only hides the panel; the finished layout stays until reset is called.
        this.closeButton.setOnAction(e -> hide());

        this.resultLink = new Hyperlink();
        resultLink.setOnAction(e -> {
            if(lastResult != null) {
                TelneVoApp.getMainUi().showFailedBatches(lastResult);
            }
        });
    }

    public boolean isOpen() {
        // A null center means hide ran last or show never ran.
        return monitorPane.getCenter() != null;
    }

    public void show() {
        monitorPane.setCenter(monitorTitledPane);
        monitorTitledPane.setExpanded(true);
    }

    public void hide() {
        monitorPane.setCenter(null);
    }

    public void onRunFinished(boolean canceled, BatchErrorReport result) {
        // The whole update is queued on the JavaFX thread, so this may be called from a worker
        // thread; result and its list are dereferenced there and must not be null.
        Platform.runLater(() -> {
            lastResult = result;
            ObservableList<Node> nodes = buttonContainer.getChildren();
            nodes.clear();
            nodes.add(closeButton);

            // Update message label content
            int errCount = result.getList().size();
            // Example: canceled with 3 errors gives "Canceled (3 errors)", one error gives
            // "Finished (1 error)", and zero errors leaves just "Canceled" or "Finished".
            String msg = canceled ? "Canceled" : "Finished";
            if(errCount > 0) {
                String extra = errCount == 1 ? " error)" : " errors)";
                msg = msg + " (" + errCount + extra;
            }

            messageLabel.setText(msg);

            resultLink.setText(msg);
            // The label is replaced by a link with the same text, so the summary becomes
            // clickable.
            messageContainer.getChildren().clear();
            messageContainer.getChildren().add(resultLink);
        });
    }

    /**
     * Touches controls directly without runLater, so it must run on the JavaFX thread; it undoes
     * both child swaps made by onRunFinished.
     */
    public void reset() {
        lastResult = null;
        progressIndicator.setProgress(0);
        progressLabel.setText(null);
        messageLabel.setText(null);

        ObservableList<Node> nodes = buttonContainer.getChildren();
        nodes.clear();
        nodes.add(cancelButton);

        nodes = messageContainer.getChildren();
        nodes.clear();
        nodes.add(messageLabel);
    }

    private void updateProgress(int done, int total) {
        // Note: invoked on fx app thread
        double progress = (double) done / (double) total;
        progressIndicator.setProgress(progress);
        progressLabel.setText("Progress: " + done + " of " + total);
    }

    public void setMessage(String message) {
        // Writes directly, so callers off the JavaFX thread use updateMessage instead.
        messageLabel.setText(message);
    }

    public void updateProgressLater(int remaining, int totalCount) {
        // The first argument becomes the done count in updateProgress.
        Platform.runLater(() -> updateProgress(remaining, totalCount));
    }

    public void updateMessage(String errMsg) {
        Platform.runLater(() -> setMessage(errMsg));
    }
}
