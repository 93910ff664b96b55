package org.telnevo.app.utils;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;

/**
 * Small JavaFX helpers for the dialogs.
 */
public class UiUtils {

    private UiUtils() {
    }

    /**
     * Scrolls the pane vertically so that node, which lies inside its content, comes into view.
     */
    public static void scrollIntoView(ScrollPane scrollPane, Node node) {
        Node content = scrollPane.getContent();
        if (content == null) {
            return;
        }
        Bounds nodeBounds = content.sceneToLocal(node.localToScene(node.getBoundsInLocal()));
        double contentHeight = content.getBoundsInLocal().getHeight();
        double viewportHeight = scrollPane.getViewportBounds().getHeight();
        if (nodeBounds == null || contentHeight <= viewportHeight) {
            return;
        }
        double fraction = Math.min(1, Math.max(0, nodeBounds.getMinY() / (contentHeight - viewportHeight)));
        scrollPane.setVvalue(scrollPane.getVmin() + fraction * (scrollPane.getVmax() - scrollPane.getVmin()));
    }
}
