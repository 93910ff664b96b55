/*
 * Runs the moves prepared in a BatchGroup's location-change list on a background thread and shows
 * their progress in a dialog. Loading an item starts a run at once. A Runner worker walks the
 * changes, hands each batch its new location, and passes a Listener that receives per-file
 * callbacks from the batch. The Listener posts its UI changes through Platform.runLater, so the
 * worker does not touch controls directly. The errors it records stay in its list after the run,
 * where the Resolve errors button reads them once the Runner's running flag is cleared.
 */
package org.telnevo.app.ui;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.objects.BatchLocationChange;
import org.telnevo.app.objects.BatchGroup;
import org.telnevo.app.objects.FileMoveError;
import org.telnevo.app.ui.misc.WFUIConstants;
import org.telnevo.lib.linkfetcher.OperationAbortedException;
import org.telnevo.lib.linkfetcher.CrawlState;

public class BatchLocationChangeRunBox extends DataDialog {

    private static final Logger LOGGER = Logger.getLogger(BatchLocationChangeRunBox.class.getName());

    /**
     * Batch-level progress: the fraction of location changes processed, set by showMoveProgress,
     * with progressLabel overlaid on it.
     */
    private ProgressBar progressBar;
    /**
     * File-level progress inside the current batch, fed by onFileProgress and set to full by
     * onComplete.
     */
    private ProgressIndicator progressIndicator;

    private Label progressLabel;

    private Label currentBatchCaption;
    private Label currentBatchLabel;
    /**
     * Shows "current/total" file counts for the batch being moved, and is cleared whenever a new
     * batch starts.
     */
    private Label batchCountLabel;

    private Label errorCountCaption;
    private Label errorCountLabel;

    private Button cancelButton;
    private Button closeButton;
    private Button startButton;
    private Button resolveErrorsButton;

    /**
     * Holds one of the start, cancel or close buttons at a time, swapped by setActionButton.
     */
    private HBox actionBox;

    /**
     * The run most recently started; each startRun replaces it, and the cancel and resolve
     * handlers read it.
     */
    private BatchLocationChangeRunBox.Runner runner;

    private FileMoveErrorsActionBox moveErrorsBox;

    public BatchLocationChangeRunBox() {
        buildUi();
        bindActions();
    }

    private void buildUi() {

        moveErrorsBox = new FileMoveErrorsActionBox();

        VBox box = new VBox(15);

        box.setMinWidth(500d);
        box.setPadding(new Insets(25));

        progressIndicator = new ProgressIndicator();

        currentBatchCaption = new Label("Current batch:");
        currentBatchLabel = new Label();
        currentBatchLabel.setStyle("-fx-font-size: 18;");
        HBox currentBatchBox = new HBox(10d);
        currentBatchBox.getChildren()
                       .addAll(currentBatchLabel);

        batchCountLabel = new Label("10/50");

        VBox batchFlowBox = new VBox(5d);
        batchFlowBox.getChildren()
                    .addAll(currentBatchBox, batchCountLabel);

        HBox infoFlowBox = new HBox(15d);
        infoFlowBox.getChildren()
                   .addAll(progressIndicator, batchFlowBox);

        closeButton = new Button("Close");
        closeButton.setGraphic(new ImageView(WFUIConstants.DELETE_ICON_SMALL));
        closeButton.setContentDisplay(ContentDisplay.TOP);
        closeButton.setMinSize(60, 60);
        closeButton.setMaxSize(60, 60);

        cancelButton = new Button("Cancel");
        cancelButton.setGraphic(new ImageView(WFUIConstants.CANCEL_ICON_SMALL));
        cancelButton.setContentDisplay(ContentDisplay.TOP);
        cancelButton.setMinSize(60, 60);
        cancelButton.setMaxSize(60, 60);

        startButton = new Button("Start");
        startButton.setGraphic(new ImageView(WFUIConstants.PLAY_ICON));
        startButton.setContentDisplay(ContentDisplay.TOP);
        startButton.setMinSize(60, 60);
        startButton.setMaxSize(60, 60);

        actionBox = new HBox();
        actionBox.getChildren()
                 .add(startButton);

        HBox backgroundFlowBox = new HBox(20d);

        // The spacer grows to take all spare width, which pushes actionBox to the right edge of
        // the row.
        Label spacer = new Label();
        spacer.setMinHeight(10);
        spacer.setMaxWidth(5000);
        HBox.setHgrow(spacer, Priority.ALWAYS);

        backgroundFlowBox.getChildren()
                         .addAll(infoFlowBox, spacer, actionBox);
        backgroundFlowBox.setMaxWidth(5000);

        //resolve errors
        errorCountCaption = new Label("Error count:");
        errorCountLabel = new Label();
        resolveErrorsButton = new Button("Resolve errors");

        errorCountCaption.setStyle("-fx-font-size: 16");
        errorCountLabel.setStyle("-fx-font-size: 16");

        HBox errorFlowBox = new HBox(10d);
        errorFlowBox.setAlignment(Pos.CENTER_LEFT);
        errorFlowBox.getChildren().addAll(errorCountCaption, errorCountLabel, resolveErrorsButton);

        //progress
        progressLabel = new Label();
        progressLabel.setAlignment(Pos.CENTER);

        progressBar = new ProgressBar();
        progressBar.setMinHeight(32);

        HBox.setHgrow(progressLabel, Priority.ALWAYS);
        HBox.setHgrow(progressBar, Priority.ALWAYS);

        HBox containerProgressBox = new HBox();
        containerProgressBox.setMaxWidth(5000);
        containerProgressBox.getChildren()
                            .add(progressBar);
        progressBar.setMaxWidth(Integer.MAX_VALUE);
        progressLabel.setMaxWidth(Integer.MAX_VALUE);

        // Stacking the label over the bar centers the "done/total done" text on top of the
        // progress bar.
        StackPane progressStack = new StackPane();
        progressStack.getChildren().addAll(containerProgressBox, progressLabel);

        box.getChildren().addAll(backgroundFlowBox, errorFlowBox, progressStack);

        dialogPane = box;
        setScene(new Scene(dialogPane));
    }

    private void bindActions() {

        // Starting again creates a fresh Listener and Runner, so progress and the error count
        // start over from the next resetView.
        startButton.setOnAction((t) -> {
            startRun((BatchGroup) item);
            setActionButton(cancelButton);
        });

        // Cancel does nothing unless a run exists. It proceeds only when the confirm call returns
        // -1, then aborts the run and waits for the worker before restoring the Start button.
        cancelButton.setOnAction((t) -> {

            if (runner != null) {
                boolean killIt = getMessageBox()
                        .showConfirm("Warning!",
                           "Warning! Canceling this operation now will cause TelneVo App to be out of sync with the files you've downloaded. Still cancel?")
                        == -1;
                if (killIt) {
                    if (runner != null) {
                        // cancel joins the worker thread, so this handler blocks the FX thread
                        // until moveFiles returns. UI updates the worker posted through runLater
                        // run only after this handler returns.
                        runner.cancel();
                    }
                    setActionButton(startButton);
                }
            }
        });

        closeButton.setOnAction((t) -> {
            close();
        });

        resolveErrorsButton.setOnAction((t) -> {

            // Errors are offered only once a run has existed and its worker has cleared the
            // running flag, so the list is no longer being appended to.
            if (runner == null) {
                return;
            }

            if (runner.isRunning()) {
                getMessageBox().showMessage("Move operation in progress", "Please wait until the move operation is completed.");
                return;
            }
            // The Listener's own list is passed to the modal and to moveNonConflicting and is
            // rechecked after each call, so any entries those calls remove from it decide whether
            // the dialog closes.
            List<FileMoveError> errors = runner.getErrors();
            moveErrorsBox.showModalForOwnerItem(this, "Handle file move erros", errors);
            errorCountLabel.setText(String.valueOf(errors.size()));

            if (errors.isEmpty()) {
                close();
            } else if (!moveErrorsBox.isCancelled()) {
                moveErrorsBox.moveNonConflicting(errors);
                if (errors.isEmpty()) {
                    close();
                } else {
                    //show error
                    getMessageBox().showMessage("Error", "Unfortunately, the remaining errors cannot be resolved here. Check that you have enough space in the destination storage and ensure that TelneVo App isn't restricted from writing there.");
                }
            }
        });

    }

    private void setActionButton(Button button) {
        // Clearing before adding keeps the box to a single button.
        actionBox.getChildren().clear();
        actionBox.getChildren().add(button);
    }

    /**
     * Stores the group as the dialog's item and starts moving at once; the Start button later
     * reruns the same group.
     */
    protected void loadConfig(BatchGroup g) {
        item = g;
        startRun((BatchGroup) item);
    }

    @Override
    protected void loadItem(Object data) {
        // The data must be a BatchGroup; any other type fails the cast.
        loadConfig((BatchGroup) data);
    }

    /**
     * Receives callbacks from WFDownloadBatch.addItem on the worker thread, and calls from Runner
     * directly, and turns each into a Platform.runLater update on the owner's controls. Its errors
     * list holds the failed file moves for its run.
     */
    private static class Listener implements WFDownloadBatch.BatchDownloadObserver {

        private final BatchLocationChangeRunBox owner;
        private final List<FileMoveError> errors;
        private int totalCount = 0;

        private Listener(BatchLocationChangeRunBox owner) {
            this.owner = owner;
            this.errors = new ArrayList<>();
        }

        @Override
        public void onStart(int totalFileCount, boolean flag, boolean isRestart) {
            // Only resetView reads this count.
            this.totalCount = totalFileCount;
        }

        @Override
        public void onMessage(String m, String msg2) {
        }

        @Override
        public void onFileProgress(int current, int total) {
            // For current 3 and total 12 the label reads "3/12" and the indicator is set to 0.25.
            final String s = String.valueOf(current) + "/" + String.valueOf(total);
            Platform.runLater(() -> {
                owner.batchCountLabel.setText(s);
                owner.progressIndicator.setProgress(((double) current) / total);
            });
        }

        @Override
        public void onFileError(Path p, Path p1, IOException ioe) {
            // The error is added on the calling thread, and the count is captured as text first,
            // so the posted update shows the size at this moment. The third error shows "3".
            errors.add(new FileMoveError(p, p1, ioe));
            final String s = String.valueOf(errors.size());
            Platform.runLater(() -> owner.errorCountLabel.setText(s));
        }

        @Override
        public void onComplete(boolean canceled) {
            Platform.runLater(() -> {
                // Marks the current batch's file progress as complete whether or not the batch was
                // canceled.
                owner.progressIndicator.setProgress(1);
            });
        }

        private void showCurrentBatch(String s) {
            Platform.runLater(() -> {
                // Clearing the count label keeps the previous batch's "current/total" from showing
                // until the new batch reports its first file.
                owner.currentBatchLabel.setText(s);
                owner.batchCountLabel.setText(null);
            });
        }

        /**
         * Posted at the start of every run so that a rerun starts from zero. The progress label
         * text set here is replaced by the showMoveProgress task posted right after it, because
         * runLater tasks run in the order they are posted.
         */
        private void resetView() {
            Platform.runLater(() -> {
                owner.setActionButton(owner.cancelButton);
                owner.batchCountLabel.setText(null);
                owner.progressIndicator.setProgress(0);
                owner.progressBar.setProgress(0);
                owner.progressLabel.setText("0/" + totalCount + " done");
                owner.errorCountLabel.setText("0");
            });
        }

        private void showOutcome(boolean canceled) {
            Platform.runLater(() -> {
                // The close button replaces Cancel in every outcome. On a clean run the dialog
                // closes after the message; with errors it stays open so Resolve errors can be
                // used. For 3 errors the message reads "Operation completed. Please resolve 3
                // errors that occurred during moving the files."
                owner.setActionButton(owner.closeButton);
                if (canceled) {
                    owner.getMessageBox().showMessage("Operation canceled", "Operation canceled");
                    owner.close();
                } else {
                    boolean hasErrors = !errors.isEmpty();
                    String extraMsg = hasErrors
                            ? ". Please resolve " + errors.size() + " errors that occurred during moving the files."
                            : "";

                    owner.getMessageBox().showMessage("Operation completed", "Operation completed" + extraMsg);
                    if (!hasErrors) {
                        owner.close();
                    }
                }
            });
        }

        private void showMoveProgress(int done, int total) {
            Platform.runLater(() -> {
                // With 2 of 5 changes done, the bar sits at 0.4 and the label reads "2/5 done".
                owner.progressBar.setProgress(((double) done) / total);
                owner.progressLabel.setText(done + "/" + total + " done");
            });
        }
    }

    private void startRun(BatchGroup g) {
        // Each run gets its own Listener, so errors from an earlier run are not carried into the
        // new one.
        Listener listener = new Listener(this);
        runner = new Runner(g, listener);
        runner.start();
    }

    /**
     * Owns the worker thread and the cancellation token for one run over the group's location
     * changes.
     */
    private static class Runner {

        private BatchGroup config;

        private Thread worker;
        private boolean canceled;
        /**
         * Volatile because the FX thread reads it through isRunning while the worker writes it.
         */
        private volatile boolean running;
        /**
         * Passed to each addItem call and polled between batches by throwIfCancelled; cancel
         * aborts it.
         */
        private CrawlState cancelToken;

        //batch file observer
        private Listener listener;

        public Runner(BatchGroup config, Listener listener) {
            this.cancelToken = new CrawlState();
            this.config = config;
            this.listener = listener;
        }

        private List<FileMoveError> getErrors() {
            return listener.errors;
        }

        /**
         * Processes the changes in list order. Each change's batch gets its new location with the
         * move and replace flags, and progress advances by one change after each. numFilesMoved
         * counts changes, not files.
         */
        private void moveFiles() {
            running = true;
            canceled = false;

            List<BatchLocationChange> changes = config.getLocationChanges();
            int size = changes.size();
            int numFilesMoved = 0;
            boolean failed = false;

            try {
                listener.resetView();
                listener.showMoveProgress(numFilesMoved, size);
                for (BatchLocationChange loc : changes) {
                    // Checked before and after each addItem, so an abort during a batch is noticed
                    // even when addItem returns normally, and it is noticed before the count
                    // advances.
                    throwIfCancelled();
                    final WFDownloadBatch batch = loc.getBatch();
                    listener.showCurrentBatch(batch.getBatchName());
                    batch.addItem(loc.getNewLocation(), loc.isMoveFiles(), loc.isReplaceExisting(), cancelToken, listener);
                    throwIfCancelled();
                    numFilesMoved++;
                    listener.showMoveProgress(numFilesMoved, size);
                }
                canceled = false; //successful
            } catch (OperationAbortedException la) {
                LOGGER.log(Level.SEVERE, "Operation aborted", la);
                canceled = true; //probably canceled
            } catch (RuntimeException e) {
                LOGGER.log(Level.SEVERE, "Location change failed", e);
                failed = true;
                // A failure posts its own error message and close button here instead of going
                // through showOutcome.
                Platform.runLater(() -> {
                    listener.owner.setActionButton(listener.owner.closeButton);
                    listener.owner.getMessageBox().showMessage("Error", "Operation failed");
                });
            } finally {
                // Runs on every exit, so running is cleared and an outcome is posted unless the run failed.
                running = false;
                if (!failed) {
                    listener.showOutcome(canceled);
                }
            }
        }

        private void start() {
            Runnable r = () -> {
                moveFiles();
            };
            Thread t = new Thread(r);
            // Set before the thread starts, so isRunning reports true as soon as start returns,
            // even before moveFiles sets it itself.
            running = true;
            t.start();
            this.worker = t;
        }

        private void throwIfCancelled() {
            if (cancelToken.isCanceled()) {
                throw new OperationAbortedException();
            }
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Sets the flag and aborts the token, then blocks until the worker's moveFiles returns. An
         * interrupt while waiting is logged and the wait is given up. worker is cleared either
         * way, so a second cancel does not join.
         */
        private void cancel() {
            canceled = true;
            cancelToken.abort();
            if (worker != null) {
                try {
                    worker.join();
                } catch (InterruptedException ex) {
                    LOGGER.log(Level.SEVERE, "Wait for loc change thread interrupted", ex);
                }
            }
            worker = null;
        }
    }

}
