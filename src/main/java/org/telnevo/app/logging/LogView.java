package org.telnevo.app.logging;

import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.telnevo.app.ui.LogViewerBox;

/**
 * A log window for a dialog: while shown it captures the app's log records into its list, until
 * capture is stopped.
 */
public class LogView {

    private final LogViewerBox viewer;
    private final LogHandler handler;

    public LogView(Stage parent) {
        this.viewer = new LogViewerBox(parent);
        this.handler = new LogHandler(viewer.getLogList());
    }

    /**
     * Showing also starts capturing log records.
     */
    public void setShowing(boolean showing) {
        if (showing) {
            startCapture();
            viewer.show();
        } else {
            viewer.hide();
        }
    }

    private void startCapture() {
        Logger root = Logger.getLogger("");
        root.removeHandler(handler);
        root.addHandler(handler);
    }

    public void stopCapture() {
        Logger.getLogger("").removeHandler(handler);
    }

    /**
     * Clears the lines shown so far; records being added are queued on the FX thread, so this
     * runs there too.
     */
    public void clear() {
        Platform.runLater(() -> viewer.getLogList().getItems().clear());
    }

    public void flush() {
        handler.flush();
    }
}
