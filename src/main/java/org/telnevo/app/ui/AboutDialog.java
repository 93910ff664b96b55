/*
 * Shows application information in one shared panel hosted by an auto-hiding popup. getInstance
 * builds the panel on its first call, styles it, fills in the licence text and version labels,
 * then adds it to the popup's content. Later calls return the same panel. Pressing Close hides the
 * popup, and the popup can be shown again unchanged.
 */
package org.telnevo.app.ui;

import javafx.event.ActionEvent;
import javafx.scene.control.ContextMenu;
import javafx.scene.layout.Pane;
import javafx.stage.Popup;

import org.telnevo.app.utils.TextUtils;

public class AboutDialog extends AboutDialogBase {

    private Popup popup;
    /**
     * Created lazily by getInstance and never replaced, so setupContent runs only once.
     */
    private static AboutDialog instance;

    private void setupContent() {
        popup = new Popup();
        popup.setAutoHide(true);
        this.licensesArea.setContextMenu(new ContextMenu()); //no context menu for the licences text

        try {
            String licences = TextUtils.readText("/licenses/Licenses.txt");

            this.licensesArea.setText(licences);

            int patchNum = 5;
            // With patchNum 5 the build label ends in " Patch 5"; a value of zero or less adds
            // nothing.
            String extPatch = patchNum > 0 ? " Patch " + patchNum : "";

            this.buildVersionLabel.setText("App Build Version: " + "Beta-0.89" + extPatch);
            this.osVersionLabel.setText("Operating System: " + System.getProperty("os.name"));
            this.javaVersionLabel.setText("Java: " + System.getProperty("java.version") + " (" + System.getProperty("os.arch") + ")");
        } catch (Exception e) {

        }
    }

    public static AboutDialog getInstance() {
        if (instance == null) {
            instance = new AboutDialog();
            instance.setStyle("-fx-background-color: white; -fx-border-color: black;");
            instance.setupContent();
            instance.getPopup().getContent().add(instance);
        }
        return instance;
    }

    @Override
    protected void onClose(ActionEvent event) {
        this.popup.hide();
    }

    public Popup getPopup() {
        return popup;
    }

}
