/*
 * Exercises the table filter bar with a filter that uses String.contains, or String.matches when
 * the regex toggle is on. The test fills the control's items, types into the bar's field, flips
 * its toggle and reads the rows the TableView shows, with no wait in between.
 */
package org.telnevo.app.ui.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.Test;
import org.telnevo.app.FxTestSupport;

/** The downloads-table filter narrows rows by text and by regex, and refuses an invalid regex. */
class TableFilterControlTest {

    private static final TableFilterControl.TableFilterImplementation<String> CONTAINS =
            new TableFilterControl.TableFilterImplementation<>() {
                @Override
                public boolean matches(String item, String text, boolean regexOn) {
                    // matches needs the whole item to fit the pattern, so b\..* keeps b.png, while
                    // a bare b would keep nothing.
                    return regexOn ? item.matches(text) : item.contains(text);
                }

                @Override
                public boolean isFilterEnabled() {
                    return true;
                }
            };

    @Test
    void filtersByTextAndRegexAndMarksInvalidRegex() throws Exception {
        FxTestSupport.onFx(() -> {
            TableView<String> table = new TableView<>();
            TableFilterControl<String> control = new TableFilterControl<>(table);
            control.setImplementation(CONTAINS);
            control.getItems().addAll("a.jpg", "b.png", "c.jpg");
            HBoxParts parts = new HBoxParts(control);

            parts.field.setText("jpg");
            // Only a.jpg and c.jpg contain jpg, and they stay in insertion order.
            assertEquals(List.of("a.jpg", "c.jpg"), List.copyOf(table.getItems()));

            parts.regex.setSelected(true);
            parts.field.setText("b\\..*");
            assertEquals(List.of("b.png"), List.copyOf(table.getItems()));

            // ([ is not a valid pattern, so String.matches would throw; the test requires the
            // control to show no rows and style the field red instead.
            parts.field.setText("([");
            assertTrue(table.getItems().isEmpty());
            assertTrue(parts.field.getStyle().contains("red"));
            return null;
        });
    }

    /** The filter bar's text field and regex toggle, found in the control's children. */
    private static final class HBoxParts {
        final TextField field;
        final ToggleButton regex;

        HBoxParts(TableFilterControl<?> control) {
            // The positions are fixed: the bar has to be the control's first child, with the field
            // at index 1 and the toggle at index 2, or these casts fail.
            javafx.scene.layout.HBox bar = (javafx.scene.layout.HBox) control.getChildren().get(0);
            field = (TextField) bar.getChildren().get(1);
            regex = (ToggleButton) bar.getChildren().get(2);
        }
    }
}
