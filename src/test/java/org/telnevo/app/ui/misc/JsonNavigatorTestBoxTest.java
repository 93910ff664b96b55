/*
 * Drives the JSON path navigator window only through its own controls. A task is queued with
 * runLater before open() is called; it finds the window, fills the input tab, types four paths,
 * records the status and output after each one, and closes the stage.
 */
package org.telnevo.app.ui.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.telnevo.app.FxTestSupport;

class JsonNavigatorTestBoxTest {

    /** Paths by key, index (also from the end), wildcard and any depth; a bad path shows its error. */
    @Test
    void navigatesPathsAndReportsBadOnes() throws Exception {
        List<String> seen = new ArrayList<>();
        FxTestSupport.onFx(() -> {
            JsonNavigatorTestBox box = new JsonNavigatorTestBox(null);
            Platform.runLater(() -> {
                // The window is picked by its title from all open windows; orElseThrow fails if no
                // such window is open.
                Stage stage = (Stage) Window.getWindows().stream()
                        .filter(w -> "JSON Path navigator".equals(((Stage) w).getTitle())).findFirst().orElseThrow();
                Parent root = stage.getScene().getRoot();
                TabPane tabs = (TabPane) root.lookup(".tab-pane");
                ((TextArea) ((BorderPane) tabs.getTabs().get(0).getContent()).getCenter()).setText("{\"posts\":[{\"t\":\"a\","
                        + "\"m\":{\"url\":\"h/1\"}},{\"t\":\"b\",\"m\":{\"url\":\"h/2\"}}],\"next\":{\"url\":\"h/p2\"}}");
                TextArea output = (TextArea) ((BorderPane) tabs.getTabs().get(1).getContent()).getCenter();
                // The status label is the first label whose text is still null before any path is
                // typed.
                Label status = (Label) root.lookupAll(".label").stream().filter(n -> ((Label) n).getText() == null).findFirst().orElseThrow();
                // Each path is typed and both fields are read at once, so the navigator has to
                // update them while it handles the text change.
                for (String path : new String[]{"$.posts[*].m.url", "posts[-1].t", "$..url", "$.posts[x]"}) {
                    ((TextField) root.lookup(".text-field")).setText(path);
                    seen.add(status.getText() + " | " + output.getText());
                }
                stage.close();
            });
            box.open();
            return null;
        });
        // Traced on the input: the two posts give two urls; index -1 is the last post, b; $..url
        // also finds next.url, three in all; a bad index leaves the output text null.
        assertEquals(List.of("2 items found | h/1\nh/2", "1 items found | b", "3 items found | h/1\nh/2\nh/p2",
                "Error: Bad index [x] in path $.posts[x] | null"), seen);
    }
}
