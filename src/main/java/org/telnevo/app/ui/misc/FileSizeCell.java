/*
 * Table cell that shows a Long byte count as formatted size text, and stays blank when the row is
 * empty.
 */
package org.telnevo.app.ui.misc;

import javafx.scene.control.TableCell;

import org.telnevo.app.objects.WFDownloadItem;
import org.telnevo.lib.utils.ByteSizeFormatter;

public class FileSizeCell<S> extends TableCell<S, Long> {

    /**
     * One formatter is shared by every cell of every table that uses this class.
     */
    private static final ByteSizeFormatter sizeFormatter = new ByteSizeFormatter();

    protected void updateText(Long item, boolean empty) {
        super.updateItem(item, empty);

        if(empty || item == null) {
            setText(null);
        } else {
            String sizeFormat = sizeFormatter.format(item);
            setText(sizeFormat);
        }
    }

    @Override
    protected void updateItem(Long item, boolean empty) {
        // Delegates to updateText, which first calls super.updateItem as TableCell requires, then
        // clears the text for empty or null rows so reused cells show no stale size.
        updateText(item, empty);
    }

}
