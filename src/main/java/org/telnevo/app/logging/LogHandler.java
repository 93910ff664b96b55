package org.telnevo.app.logging;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javafx.application.Platform;
import javafx.scene.control.ListView;

/**
 * Logging handler that adds each record as a line ("LEVEL: message", plus the exception if any)
 * to a list view, on the FX thread.
 */
public class LogHandler extends Handler {

    private final ListView<String> logList;

    public LogHandler(ListView<String> logList) {
        this.logList = logList;
        setFormatter(new SimpleFormatter());
    }

    @Override
    public void publish(LogRecord record) {
        if (record == null || !isLoggable(record)) {
            return;
        }
        String line = record.getLevel() + ": " + getFormatter().formatMessage(record);
        if (record.getThrown() != null) {
            line += " (" + record.getThrown() + ")";
        }
        final String text = line;
        Platform.runLater(() -> logList.getItems().add(text));
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
