/*
 * These tests exercise the filter bar over the downloads table. A batch of three links is run
 * where b.png is never served, which leaves one failed row and two completed rows. The tests type
 * filters into the bar's field, toggle regex mode and drive the settings EditorDialog through
 * DialogDriver, comparing the file names of the visible rows. rows sets the filter and reads the
 * table in one FX call, so each check sees the rows right after setText.
 */
package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.telnevo.app.ui.DialogDriver.press;
import static org.telnevo.app.ui.MainWindowSupport.fx;
import static org.telnevo.app.ui.MainWindowSupport.mainUi;
import static org.telnevo.app.ui.TreeMenuTest.d;
import static org.telnevo.app.ui.TreeMenuTest.run;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.ui.misc.TableFilterControl;
import org.telnevo.app.FxTestSupport;

/** The filter bar over the main window's downloads table, with the program's filter settings box. */
class DownloadsTableFilterTest {

    /** Ticks Link/URL and Filename as given, picks the status and presses Accept in the settings box. */
    private static void settings(Window w, boolean link, boolean filename, String status) {
        // A check box whose text starts with "Link" gets link; any other check box gets filename.
        w.getScene().getRoot().lookupAll(".check-box").forEach(n -> ((CheckBox) n).setSelected(
                ((CheckBox) n).getText().startsWith("Link") ? link : filename));
        // The step fails if no radio button carries the status text.
        w.getScene().getRoot().lookupAll(".radio-button").stream().map(n -> (RadioButton) n)
                .filter(r -> status.equals(r.getText())).findFirst().orElseThrow().setSelected(true);
        press(w, "Accept");
    }

    private static List<String> rows(WFMainUI ui, String filter, TextField field) throws Exception {
        return fx(() -> {
            field.setText(filter);
            // The address is cut after its last slash, e.g. ".../b6/a.jpg" becomes "a.jpg", and
            // sorted so that row order does not matter.
            return ui.getItemTable().getItems().stream().map(i -> i.getDownloadLink().getAddress().replaceAll(".*/", "")).sorted().toList();
        });
    }

    /**
     * The filter narrows the shown batch's rows by link text (any case) and by regex on the file name; its
     * settings box limits the rows to failed or completed items and refuses neither link nor file name; an
     * invalid regex shows no rows and marks the text red.
     */
    @Test
    void filterByTextRegexAndSettings() throws Exception {
        WFMainUI ui = mainUi();
        // /b6/b.png is not put, so that download fails.
        MainWindowSupport.server().put("/b6/a.jpg", "image/jpeg", "a".getBytes()).put("/b6/c.gif", "image/gif", "c".getBytes());
        WFDownloadBatch batch = TreeMenuTest.batch("b6", "/b6/a.jpg", "/b6/b.png", "/b6/c.gif");
        fx(() -> ui.btnStartPressed(null));
        // The wait lasts until every task has a result and has stopped, so the status filters
        // below see final states.
        FxTestSupport.await("all tried", () -> batch.getDownloader().getDownloadTasks().stream()
                .allMatch(i -> i.getDownloadResult() != null && !i.isRunning()));
        // The bar's children are taken by position: settings button, text field, regex toggle.
        HBox bar = fx(() -> (HBox) ((TableFilterControl<?>) ui.lookupAll("*").stream()
                .filter(n -> n instanceof TableFilterControl).findFirst().orElseThrow()).getChildren().get(0));
        Button settingsButton = (Button) bar.getChildren().get(0);
        TextField field = (TextField) bar.getChildren().get(1);
        ToggleButton regex = (ToggleButton) bar.getChildren().get(2);
        // In plain mode "JPG" matches ".jpg" in any case.
        assertEquals(List.of("a.jpg"), rows(ui, "JPG", field));

        fx(() -> field.setText(""));
        StringBuilder msg = new StringBuilder();
        // The first Accept with neither box ticked is refused with a message. The message step
        // then queues a second fill of the still-open dialog, with Link ticked, which is accepted.
        run(d().then(EditorDialog.class, w -> settings(w, false, false, "Failed only")).thenMessage(m -> {
            msg.append(m);
            Platform.runLater(() -> settings(Window.getWindows().stream().filter(w -> w instanceof EditorDialog && w.isShowing())
                    .findFirst().orElseThrow(), true, false, "Failed only"));
        }), settingsButton::fire);
        assertTrue(msg.toString().contains("at least one property"), msg.toString());
        FxTestSupport.await("failed rows only", () -> ui.getItemTable().getItems().size() == 1);
        assertEquals(List.of("b.png"), rows(ui, "", field));

        run(d().then(EditorDialog.class, w -> settings(w, false, true, "Completed only")), settingsButton::fire);
        assertEquals(List.of("a.jpg", "c.gif"), rows(ui, "", field));
        fx(() -> regex.setSelected(true));
        // In regex mode with only Filename ticked, "^c\\." matches c.gif alone.
        assertEquals(List.of("c.gif"), rows(ui, "^c\\.", field));
        // "b6" occurs only in the link path and not in any file name, so no row shows.
        assertEquals(List.of(), rows(ui, "b6", field));
        assertEquals(List.of(), rows(ui, "([", field));
        assertTrue(field.getStyle().contains("red"));
        fx(() -> regex.setSelected(false));
        run(d().then(EditorDialog.class, w -> settings(w, true, true, "All items")), settingsButton::fire);
        assertEquals(List.of("a.jpg", "b.png", "c.gif"), rows(ui, "", field));
    }
}
