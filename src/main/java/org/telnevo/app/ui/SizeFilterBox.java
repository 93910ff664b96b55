/*
 * Edits a SizeConstraint's lower and upper byte limits, each switched on by its own checkbox. On
 * each show, prepareForShow clears both checkboxes and sets both entries to -1; loadItem then
 * copies the constraint's min and max into the entries and ticks the option for any value above
 * -1. canSave rejects a ticked option whose entry reads below zero, and saveItem writes the form
 * back, storing -1 for any unticked option. An info line appears above the grid only while
 * setInfoText holds non-empty text.
 */
package org.telnevo.app.ui;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.telnevo.app.config.SizeConstraint;
import org.telnevo.app.ui.misc.SizeEntryBox;

public class SizeFilterBox extends EditorDialog {
	private CheckBox lessThanCheckBox;
	private CheckBox moreThanCheckBox;
	private SizeEntryBox lessThanEntryBox;
	private SizeEntryBox moreThanEntryBox;
	private Button acceptButton, cancelButton;
	private VBox contentBox;
	private HBox infoBox;
	private Label infoLabel;

	/**
	 * Holds the text last passed to setInfoText and is read only there.
	 */
	private String infoText;

	/**
	 * These are the default captions, which setCheckBoxLabels restores whenever either argument is
	 * null.
	 */
	final static String LESS_THAN_LABEL = "Remove files less than",
			MORE_THAN_LABEL = "Remove files more than";

	public SizeFilterBox() {
		buildUi();
	}

	private void buildUi() {
		infoBox = new HBox();
		infoLabel = new Label();
		infoLabel.setWrapText(true);
		infoBox.getChildren().add(infoLabel);
		
		lessThanCheckBox = new CheckBox(LESS_THAN_LABEL);
		moreThanCheckBox = new CheckBox(MORE_THAN_LABEL);
		lessThanEntryBox = new SizeEntryBox();
		moreThanEntryBox = new SizeEntryBox();
		// Column 0 holds the checkboxes and column 1 their entries. Row 0 is the "less than"
		// option, which maps to the constraint's min value, and row 1 is the "more than" option,
		// which maps to its max.
		GridPane gridPane = new GridPane();
		gridPane.add(lessThanCheckBox, 0, 0);
		gridPane.add(moreThanCheckBox, 0, 1);
		gridPane.add(lessThanEntryBox, 1, 0);
		gridPane.add(moreThanEntryBox, 1, 1);
		gridPane.setHgap(15);
		gridPane.setVgap(8);

		acceptButton = new Button("Accept");
		cancelButton = new Button("Cancel");
		HBox buttonBox = new HBox();
		buttonBox.setAlignment(Pos.CENTER_RIGHT);
		buttonBox.setSpacing(10);
		buttonBox.getChildren().addAll(acceptButton, cancelButton);

		contentBox = new VBox();
		contentBox.setPadding(new Insets(20));
		contentBox.setSpacing(20);
		contentBox.getChildren().addAll(gridPane, buttonBox);
		// dialogPane is inherited from EditorDialog and must be assigned before the Scene is built
		// around it.
		dialogPane = contentBox;
		setScene(new Scene(dialogPane));

		acceptButton.setOnAction(event -> saveAndClose());
		cancelButton.setOnAction(event -> cancelEdit());
		// the size inputs are only editable while their option is ticked
		lessThanEntryBox.disableProperty().bind(
				lessThanCheckBox.selectedProperty().not());
		moreThanEntryBox.disableProperty().bind(
				moreThanCheckBox.selectedProperty().not());
	}

	/**
	 * Returns the form to "no limits": -1 is the value that readValue writes and applyConstraint
	 * reads as "not set".
	 */
	private void resetFields() {
		lessThanCheckBox.setSelected(false);
		moreThanCheckBox.setSelected(false);

		lessThanEntryBox.setBytes(-1);
		moreThanEntryBox.setBytes(-1);
	}

	/**
	 * Both captions are replaced together, so a single null argument puts both back to their
	 * defaults rather than leaving a mixed pair.
	 */
	public void setCheckBoxLabels(String lessThanLabel, String moreThanLabel) {
		if (lessThanLabel == null || moreThanLabel == null) {
			lessThanCheckBox.setText(LESS_THAN_LABEL);
			moreThanCheckBox.setText(MORE_THAN_LABEL);
			return;
		}

		lessThanCheckBox.setText(lessThanLabel);
		moreThanCheckBox.setText(moreThanLabel);
	}

	/**
	 * Removing infoBox first means repeated calls never add it twice, and a null or empty text
	 * leaves it hidden. Index 0 places it above the grid.
	 */
	public void setInfoText(String text) {
		contentBox.getChildren().remove(infoBox);
		infoText = text;
		if (infoText == null || infoText.isEmpty()) {
			return;
		}
		infoLabel.setText(infoText);
		contentBox.getChildren().add(0, infoBox);
	}

	@Override
	protected void prepareForShow() {
		super.prepareForShow();
		resetFields();
	}

	@Override
	protected boolean canSave() {
		if (lessThanCheckBox.isSelected()
				&& lessThanEntryBox.getBytes() < 0) {
			getMessageBox().showMessage("Input Validation Error", "Please provide a valid numeric value or else unselect this option.");
			lessThanEntryBox.requestFocus();
			return false;
		}

		if (moreThanCheckBox.isSelected()
				&& moreThanEntryBox.getBytes() < 0) {
			getMessageBox().showMessage("Input Validation Error",
					"Please provide a valid numeric value or else unselect the option.");
			moreThanEntryBox.requestFocus();
			return false;
		}

		return true;
	}

	/**
	 * Checkboxes are only ever ticked here, never unticked, so this relies on resetFields having
	 * cleared them. For example, min 1024 and max -1 fills the lower entry with 1024 and ticks it,
	 * while the upper entry gets -1 and stays unticked.
	 */
	protected void applyConstraint(SizeConstraint c) {
		editItem = c;
		long min = ((SizeConstraint)editItem).getMinValue();
		long max = ((SizeConstraint)editItem).getMaxValue();
		lessThanEntryBox.setBytes(min);
		moreThanEntryBox.setBytes(max);

		if (min > -1) {
			lessThanCheckBox.setSelected(true);
		}

		if (max > -1) {
			moreThanCheckBox.setSelected(true);
		}
	}

	/**
	 * An unticked option stores -1 even when its entry still holds a number.
	 */
	protected void updateConstraint(SizeConstraint c) {
		c.setMinValue(readValue(lessThanCheckBox, lessThanEntryBox));
		c.setMaxValue(readValue(moreThanCheckBox, moreThanEntryBox));
	}

	// -1 means the limit is not set
	private long readValue(CheckBox cb, SizeEntryBox box) {
		if (cb.isSelected()) {
			return box.getBytes();
		}
		return -1;
	}

    /**
     * The item must be a SizeConstraint, or the cast throws ClassCastException.
     */
    @Override
    protected  void saveItem(Object item) {
	    updateConstraint((SizeConstraint)item);
    }

    @Override
    protected void loadItem(Object item) {
		applyConstraint((SizeConstraint)item);
    }
}
