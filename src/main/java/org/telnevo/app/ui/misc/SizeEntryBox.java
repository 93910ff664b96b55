/*
 * Text field plus unit combo box for entering a byte size. getBytes reads both and multiplies by
 * powers of 1024, returning -1 for empty, unparsable or negative input. setBytes goes the other
 * way, splitting a formatted size into number and unit and selecting the unit whose name starts
 * with the same letter.
 */
package org.telnevo.app.ui.misc;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import org.telnevo.app.utils.FxUtils;

public class SizeEntryBox extends HBox {
    private static final Logger LOGGER = Logger.getLogger(SizeEntryBox.class.getName());

    /**
     * Order matters: reset and non-positive sizes select the first entry, and unit matching takes
     * the first name with a given initial.
     */
    private static final String[] UNITS = {"Bytes", "KB", "MB", "GB"};

    private final TextField valueField;
    private final ComboBox<String> unitBox;

    public SizeEntryBox() {
        this.valueField = new TextField();
        this.valueField.setPrefColumnCount(5);

        this.unitBox = new ComboBox<>();
        this.unitBox.getItems().addAll(UNITS);
        this.unitBox.setMinWidth(5);
        // -1 is USE_COMPUTED_SIZE, so the box takes its preferred width from its content.
        this.unitBox.setPrefWidth(-1);
        this.unitBox.getSelectionModel().selectFirst();

        setSpacing(5);
        getChildren().addAll(this.valueField, this.unitBox);
    }

    public void selectAllText() {
        this.valueField.selectAll();
    }

    @Override
    public void requestFocus() {
        super.requestFocus();
        // Focus goes to the box and is then moved to the text field, so typing lands in the
        // number.
        this.valueField.requestFocus();
    }

    public void reset() {
        this.valueField.setText(null);
        this.unitBox.getSelectionModel().selectFirst();
    }

    private long computeBytes() {
        try {
            String units = this.unitBox.getSelectionModel().getSelectedItem();
            double value = parseNumber(this.valueField.getText());

            if (value < 0) {
                return -1;
            }

            long size = -1;

            // Only the first letter is checked. Example: 1.5 with MB gives 1.5 * 1024 * 1024 =
            // 1572864; 2.7 Bytes truncates to 2.
            if (units.startsWith("B")) {    // Bytes
                size = (long) value;
            } else if (units.startsWith("K")) { // KB
                size = (long) (value * 1024);
            } else if (units.startsWith("M")) { // MB
                size = (long) (value * 1024 * 1024);
            } else if (units.startsWith("G")) { // GB
                size = (long) (value * 1024 * 1024 * 1024);
            }

            return size;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error getting size value ", e);
            return -1;
        }
    }

    private double parseNumber(String text) {
        if (text == null) {
            return -1;
        }

        double size;
        try {
            size = Double.parseDouble(text);
        } catch (NumberFormatException e) {
            size = -1;
        }

        return size;
    }

    private void displaySize(long size) {
        if (size > 0) {
            try {
                // Expects text of the form "number unit"; text without a space makes sizeParts[1]
                // throw, which is logged after the number is already shown.
                String[] sizeParts = FxUtils.getInstance().formatSize(size).split(" ");
                String sizeValue = sizeParts[0];
                valueField.setText(sizeValue.trim());

                // Uppercased first letter of the unit, e.g. "MB" gives "M", matched by prefix
                // against the units; no match leaves the current selection.
                String unitValue = sizeParts[1].trim().toUpperCase().substring(0, 1);
                Optional<String> matchingUnit = unitBox.getItems().stream()
                    .filter(unit -> unit.startsWith(unitValue))
                    .findFirst();

                if (matchingUnit.isPresent()) {
                    unitBox.getSelectionModel().select(matchingUnit.get());
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error occurred value", e);
            }
        } else {
            // Zero or negative sizes clear the field, the same state reset produces.
            valueField.setText(null);
            unitBox.getSelectionModel().selectFirst();
        }
    }

    public void setBytes(long size) {
        this.displaySize(size);
    }

    public long getBytes() {
        return this.computeBytes();
    }
}
