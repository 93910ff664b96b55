/*
 * Presents a FetchConfig's settings as rows that can be edited, then writes the user's choices
 * back into it. loadItem adds one radio-button row per parameter and one range row per filter. It
 * then adds the page-crawl mode row and the pages range row when the config has them, or a
 * "Nothing to set" label when nothing applies. canSave checks every range text with RangeParser
 * before saveItem copies each row's value back into the config. The mode and pages rows are
 * created once and reused across loads, while the other rows are rebuilt; prepareForShow empties
 * the container and loadItem only appends to it.
 */
package org.telnevo.app.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.config.PLFSiteConfig;
import org.telnevo.lib.linkfetcher.plf.FetchConfig;
import org.telnevo.lib.linkfetcher.plf.FetchConfigBase.NextPagesMode;
import org.telnevo.lib.linkfetcher.plf.params.LFDParameter;
import org.telnevo.lib.linkfetcher.fetch.params.RangeParser;

public class PLFConfigEditBox extends EditorDialog<FetchConfig> {
	private VBox rowContainer;
	private Label statusLabel;
	private Label emptyLabel;
	private Button acceptButton;
	private Button cancelButton;
	/**
	 * Set once loadItem adds any row. While it is false, saveItem writes nothing and canSave skips
	 * the FilterRow checks.
	 */
	private boolean hasRows;
	/**
	 * Created for the first config that has a crawl mode and kept for later loads. It can hold a
	 * mode without being in the container when the mode is not editable.
	 */
	private NextPagesModeRow nextPagesModeRow;
	/**
	 * Created lazily like the mode row. When a later config has no pages filter, loadItem clears
	 * it and turns its range off rather than dropping it, so canSave and saveItem still reach it.
	 */
	private NextPagesFilterRow nextPagesFilterRow;
	private CheckBox rememberChoices;
	private boolean nextPagesModeEditable;
	
	
	/**
	 * Shows one parameter as a label plus radio buttons, one per expected value, in a single
	 * toggle group so at most one value is chosen.
	 */
	private static class OptionRow extends HBox {
		
		/**
		 * Stays null when the parameter has no expected values; getSelectedValue then returns null
		 * and selectValue does nothing.
		 */
		private List<RadioButton> radioButtons;
		private final ToggleGroup group;
		private final Label nameLabel;
		
		private final LFDParameter option;
		
		private OptionRow(LFDParameter option) {
			super();
			this.nameLabel = new Label(option.getName());
			this.option = option;
			this.group = new ToggleGroup();
			this.buildRadioButtons(option.getExpectedValues());
			this.buildLayout();
		}
		
		private void buildRadioButtons(List<String> values) {
			if (values == null || values.isEmpty())
				return;
			this.radioButtons = new ArrayList<>();
			values.forEach(v -> {
				RadioButton rb = new RadioButton(v);
				rb.setToggleGroup(group);
				radioButtons.add(rb);
			});
			// The first value is preselected so a parameter always yields a choice. For values
			// [low, high] with no saved value, saving gives low.
			radioButtons.get(0).setSelected(true);
		}
		
		private void buildLayout() {
			setSpacing(10.0);
			FlowPane valuesPane = new FlowPane();
			valuesPane.setHgap(12.0);
			valuesPane.setVgap(12.0);
			valuesPane.setPrefWrapLength(420.0);
			if (radioButtons != null)
				valuesPane.getChildren().addAll(radioButtons);
			getChildren().addAll(nameLabel, valuesPane);
		}
		
		/**
		 * The button text is the expected value string itself, so the chosen value is read
		 * straight off the selected toggle.
		 */
		private String getSelectedValue() {
			Toggle toggle = group.getSelectedToggle();
			if (toggle != null)
				return ((RadioButton) toggle).getText();
			return null;
		}
		
		public LFDParameter getOption() {
			return option;
		}
		
		/**
		 * Matching is exact and case-sensitive. A saved value that matches no button leaves the
		 * first value selected.
		 */
		private void selectValue(String optionValue) {
			if (optionValue == null || radioButtons == null)
				return;
			Optional<RadioButton> r = radioButtons.stream().filter(rb -> rb.getText().equals(optionValue)).findFirst();
			if (r.isPresent())
				r.get().setSelected(true);
		}
		
	}
	
	
	/**
	 * Edits one named range filter. Ticking "All" means no restriction and disables the text
	 * field.
	 */
	private static class FilterRow extends HBox {
		
		private PLFConfigEditBox owner;
		private final String name;
		private final TextField valueField;
		private final Label nameLabel;
		private final CheckBox allCheckBox;
		
		/**
		 * The %units% marker is replaced with the lowercased row name, so a row named Chapters
		 * shows "1-5 will fetch chapters 1 to 5".
		 */
		private static final String HINT_TEXT = "Either leave it blank or specify the ones you want. For example:\n" +
				"1-5 will fetch %units% 1 to 5\n" +
				"3, 7, 9 will fetch only %units% 3, 7 and 9\n" + 
				"8+ will fetch only %units% 8 and above.\n" + "" +
				"You can also combine them e.g. 1-5, 10, 25+";
		
		private static final String UNITS_PLACEHOLDER = "%units%";
		
		private FilterRow(PLFConfigEditBox owner, String name, String currentValue) {
			super();
			this.owner = owner;
			this.name = name;
			this.nameLabel = new Label(name);
			this.valueField = new TextField(currentValue);
			this.allCheckBox = new CheckBox("All");
			buildLayout();
		}
		
		private void buildLayout() {
			this.allCheckBox.setOnAction(e -> {
				valueField.setDisable(allCheckBox.isSelected());
			});
			setSpacing(10.0);
			setAlignment(Pos.CENTER_LEFT);
			getChildren().addAll(nameLabel, valueField, allCheckBox);
			String val = valueField.getText();
			// A null or empty saved value opens the row in "All" mode. setSelected here does not
			// fire the action handler, so the field is disabled directly.
			if (val == null || val.isEmpty()) {
				allCheckBox.setSelected(true);
				valueField.setDisable(true);
			}
			
			valueField.setPromptText("eg. 1-5, 8, 9, 11+");
			valueField.setTooltip(new Tooltip(HINT_TEXT.replace(UNITS_PLACEHOLDER, name.toLowerCase())));
		}
		
		private String getName() {
			return name;
		}
		
		/**
		 * Returns null for "All" or for text that is blank after trimming, so "  " gives null.
		 * Otherwise the text is returned untrimmed: " 1-5" stays " 1-5".
		 */
		private String getValue() {
			if (allCheckBox.isSelected())
				return null;
			String value = valueField.getText();
			if (value != null && value.trim().equals(""))
				value = null;
			return value;
		}
		
		/**
		 * Only non-blank text with "All" unticked is parsed. On an IllegalArgumentException the
		 * user sees an error, the text is selected and focused for correction, and
		 * InvalidInputException makes canSave refuse the save.
		 */
		private void validate() throws InvalidInputException {
			if (!allCheckBox.isSelected()) {
				String value = valueField.getText();
				if (value != null && value.trim().equals(""))
					value = null;
				if (value != null) {
					try {
						RangeParser.parse(value);
					}
					catch (IllegalArgumentException e) {
						owner.getMessageBox().showMessage("Error value for " + name, 
								"The value you put for "+ name + " is not acceptable.\n" + HINT_TEXT.replace(UNITS_PLACEHOLDER, name.toLowerCase()));
						valueField.selectAll();
						valueField.requestFocus();
						throw new InvalidInputException();
					}
				}
			}
		}
	}
	
	/**
	 * Edits the pages range. Unlike FilterRow, its box turns the custom range on, and turning it
	 * on disables the linked crawl-mode row.
	 */
	@SuppressWarnings("java:S110")
	private static class NextPagesFilterRow extends HBox {
		
		private PLFConfigEditBox owner;
		private final String name;
		private final TextField valueField;
		private final Label nameLabel;
		private final CheckBox rangeCheckBox;
		
		private static final String HINT_TEXT = "Either leave it blank or specify the ones you want. For example:\n" +
				"1-5 will fetch %units% 1 to 5\n" +
				"3, 7, 9 will fetch only %units% 3, 7 and 9\n" + 
				"8+ will fetch only %units% 8 and above.\n" + "" +
				"You can also combine them e.g. 1-5, 10, 25+";
		
		private static final String UNITS_PLACEHOLDER = "%units%";
		
		/**
		 * Null until setValueAndMode links it; the listener skips the mode row while it is null.
		 */
		private NextPagesModeRow modeRow;
		
		private NextPagesFilterRow(PLFConfigEditBox owner, String name) {
			super();
			this.owner = owner;
			this.name = name;
			this.nameLabel = new Label(name);
			this.valueField = new TextField();
			this.rangeCheckBox = new CheckBox("Enable custom range");
			buildLayout();
		}
		
		/**
		 * The mode row is linked before the box is set, so a non-empty value fires the listener
		 * with the link in place and disables the mode row. A null or empty value leaves the range
		 * off.
		 */
		private void setValueAndMode(String currentValue, NextPagesModeRow modeRow) {
			this.valueField.setText(currentValue);
			this.modeRow = modeRow;
			this.rangeCheckBox.setSelected(currentValue != null && !currentValue.isEmpty());
		}
		
		private void buildLayout() {
			// Range on enables the field and its label and disables the mode row; range off does
			// the reverse.
			rangeCheckBox.selectedProperty().addListener((ob, old, isselected) -> {
				valueField.setDisable(!isselected);
				nameLabel.setDisable(!isselected);
				if (modeRow != null)
					modeRow.setDisable(isselected);
			});
			// The box starts unselected, so setting false alone would not fire the listener.
			// Toggling true then false forces it to run and leaves the field and label disabled
			// from the start.
			rangeCheckBox.setSelected(true);
			rangeCheckBox.setSelected(false);
			setSpacing(10.0);
			setAlignment(Pos.CENTER_LEFT);
			getChildren().addAll(nameLabel, valueField, rangeCheckBox);
			String val = valueField.getText();
			if (val == null || val.isEmpty())
				rangeCheckBox.setSelected(false);
			
			valueField.setPromptText("eg. 1-5, 8, 9, 11+");
			valueField.setTooltip(new Tooltip(HINT_TEXT.replace(UNITS_PLACEHOLDER, name.toLowerCase())));
		}
		
		private void setRangeEnabled(boolean rangeState) {
			rangeCheckBox.setSelected(rangeState);
		}
		
		private void clearValue() {
			valueField.clear();
		}
		
		private String getName() {
			return name;
		}
		
		/**
		 * Returns null while the custom range is off or the text is blank after trimming;
		 * otherwise returns the untrimmed text.
		 */
		private String getValue() {
			if (!rangeCheckBox.isSelected())
				return null;
			String value = valueField.getText();
			if (value != null && value.trim().equals(""))
				value = null;
			return value;
		}
		
		/**
		 * Same check and error handling as FilterRow.validate, run only while the custom range is
		 * on.
		 */
		private void validate() throws InvalidInputException {
			if (rangeCheckBox.isSelected()) {
				String value = valueField.getText();
				if (value != null && value.trim().equals(""))
					value = null;
				if (value != null) {
					try {
						RangeParser.parse(value);
					}
					catch (IllegalArgumentException e) {
						owner.getMessageBox().showMessage("Error value for " + name, 
								"The value you put for "+ name + " is not acceptable.\n" + HINT_TEXT.replace(UNITS_PLACEHOLDER, name.toLowerCase()));
						valueField.selectAll();
						valueField.requestFocus();
						throw new InvalidInputException();
					}
				}
			}
		}
	}
	
	/**
	 * Offers the three crawl modes as radio buttons in one group, listed from narrowest to widest,
	 * with all pages selected at first.
	 */
	@SuppressWarnings("java:S110")
	private static class NextPagesModeRow extends HBox {
		
		private Label titleLabel;
		private RadioButton bothRadio;
		private RadioButton directLinksRadio;
		private RadioButton currentPageRadio;
		private ToggleGroup modeGroup;
		
		private NextPagesModeRow() {
			super();
			buildLayout();
		}
		
		private void buildLayout() {
			setSpacing(10.0);
			titleLabel = new Label("Page Crawl");
			bothRadio = new RadioButton("Current page and all next-pages");
			directLinksRadio = new RadioButton("Current page and directly linked next-pages only");
			currentPageRadio = new RadioButton("Current page only");
			modeGroup = new ToggleGroup();
			bothRadio.setToggleGroup(modeGroup);
			directLinksRadio.setToggleGroup(modeGroup);
			currentPageRadio.setToggleGroup(modeGroup);
			modeGroup.selectToggle(bothRadio);
			VBox vbox = new VBox();
			vbox.getChildren().addAll(currentPageRadio, directLinksRadio, bothRadio);
			vbox.setSpacing(10);
			getChildren().addAll(titleLabel, vbox);
		}
		
		/**
		 * Null counts as all pages. Any other unrecognized mode is logged as a warning and also
		 * falls back to all pages.
		 */
		private void selectMode(NextPagesMode mode) {
			if (mode == null || NextPagesMode.ALL_PAGES.equals(mode))
				modeGroup.selectToggle(bothRadio);
			else if (NextPagesMode.DIRECT_LINKS.equals(mode)) 
				modeGroup.selectToggle(directLinksRadio);
			else if (NextPagesMode.CURRENT_PAGE.equals(mode))
				modeGroup.selectToggle(currentPageRadio);
			else {
				Logger.getLogger(PLFConfigEditBox.class.getName()).log(Level.WARNING, "Unsupported mode {0}. Will default to All pages.", mode);
				modeGroup.selectToggle(bothRadio);
			}
		}
		
		/**
		 * Maps the selected button back to its mode by identity. With nothing selected it logs a
		 * warning and returns ALL_PAGES, so every path returns a mode.
		 */
		private NextPagesMode getMode() {
			Toggle selected = modeGroup.getSelectedToggle();
			if (selected == bothRadio)
				return NextPagesMode.ALL_PAGES;
			if (selected == directLinksRadio)
				return NextPagesMode.DIRECT_LINKS;
			if (selected == currentPageRadio)
				return NextPagesMode.CURRENT_PAGE;
			Logger.getLogger(PLFConfigEditBox.class.getName()).log(Level.WARNING, "Illegal state, no value set.");
			return NextPagesMode.ALL_PAGES;
		}
	}

	public PLFConfigEditBox() {
		setTitle("Links Preference Box");
        buildUi();
     }

	private void buildUi() {
		dialogPane = new VBox();
		VBox vbox = (VBox) dialogPane;
		vbox.setSpacing(12.0);
		vbox.setPadding(new Insets(20, 20, 20, 20));
		vbox.setMinHeight(150.0);
		vbox.setMinWidth(500.0);
		vbox.setMaxWidth(650.0);
		this.statusLabel = new Label();
		this.emptyLabel = new Label("Nothing to set");
		this.acceptButton = new Button("Accept");
		this.cancelButton = new Button("Cancel");
		acceptButton.setOnAction(e -> saveAndClose());
		cancelButton.setOnAction(e -> cancelEdit());
		rememberChoices = new CheckBox("Remember choices for next time");
		// This first HBox is an empty spacer. With Hgrow ALWAYS and placed between the check box
		// and the buttons, it takes the spare width and pushes Accept and Cancel to the right. The
		// variable is then reused for the real bar.
		HBox btnBar = new HBox();
		HBox.setHgrow(btnBar, Priority.ALWAYS);
		btnBar = new HBox(rememberChoices, btnBar, acceptButton, cancelButton);
		btnBar.setSpacing(8.0);
		rowContainer = new VBox();
		rowContainer.setSpacing(10.0);
		VBox.setVgrow(rowContainer, Priority.ALWAYS);
		VBox topBox = new VBox();
		topBox.setSpacing(4.0);
		topBox.getChildren().addAll(statusLabel, new Separator(Orientation.HORIZONTAL));
		dialogPane.getChildren().addAll(topBox, rowContainer, new Separator(Orientation.HORIZONTAL), btnBar);
		setScene(new Scene(dialogPane));
	}
	
	/**
	 * The reused mode and pages rows are not reset here; loadItem handles them.
	 */
	@Override
	protected void prepareForShow() {
		hasRows = false;
		statusLabel.setText(null);
		rowContainer.getChildren().clear();
		rememberChoices.setSelected(false);
	}
	
	@Override
	protected boolean canSave() {
		// Stops at the first invalid range. FilterRows are checked in container order, then the
		// pages row, and the first failure shows its own message and makes this return false.
		List<Node> children = rowContainer.getChildren();
		if (children != null && hasRows) {
			for (Node n : children) {
				if (n instanceof FilterRow)
					try {
						((FilterRow) n).validate();
					}
					catch (InvalidInputException e) {
						return false;
					}
			}
		}
		
		// Checked even when the row is not shown for this item; loadItem has then cleared it and
		// turned its range off, so it passes.
		if (nextPagesFilterRow != null) {
			try {
				nextPagesFilterRow.validate();
			}
			catch (InvalidInputException e) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Rows are appended in a fixed order: parameters, filters, crawl mode, then pages range.
	 */
	protected void loadItem(FetchConfig item) {
		this.editItem = item;
		hasRows = false;
		// Falls back to the site id when the config has no display name.
		String itemName = editItem.getDisplayName() != null ? editItem.getDisplayName() : editItem.getSiteId();
		statusLabel.setText("Set preference for " + itemName);
		List<LFDParameter> options = editItem.getParameters();
		if (options != null && !options.isEmpty()) {
			options.forEach(o -> {
				OptionRow row = new OptionRow(o);
				row.selectValue(editItem.getOptionValue(o));
				rowContainer.getChildren().add(row);
			});
			hasRows = true;
		}
		
		Map<String, String> filterValues = editItem.getFilterValuesMap();
		if (filterValues != null && !filterValues.isEmpty()) {
			// Rows follow the map's own iteration order, and each starts from its stored value.
			filterValues.entrySet().forEach(e -> {
				String filterName = e.getKey();
				String currentValue = e.getValue();
				FilterRow row = new FilterRow(this, filterName, currentValue);
				rowContainer.getChildren().add(row);
			});
			hasRows = true;
		}
		
		NextPagesMode currentMode = editItem.getNextPagesMode();
		nextPagesModeEditable = editItem.isNextPagesModeEditable();
		
		// A mode that is not editable still sets hasRows and leaves the row on the current mode
		// without showing it, so saveItem writes that same mode back.
		if (currentMode != null) {
			nextPagesModeRow = ensureNextPagesModeRow();
			nextPagesModeRow.selectMode(currentMode);
			if (nextPagesModeEditable)
				rowContainer.getChildren().add(nextPagesModeRow);
			hasRows = true;
		}
		
		String nextPagesVal = editItem.getNextPagesFilterRegex();
		// The row appears only for a non-blank filter regex. Its starting text comes from
		// getNextPagesFilterRegexVal, which is a separate value.
		if (nextPagesVal != null && !nextPagesVal.trim().isEmpty()) {
			nextPagesFilterRow = ensureNextPagesFilterRow();
			nextPagesFilterRow.setValueAndMode(editItem.getNextPagesFilterRegexVal(), nextPagesModeRow);
			rowContainer.getChildren().add(nextPagesFilterRow);
			hasRows = true;
		}
		else { // the reused row is not shown for this item, so reset its earlier value
			if (nextPagesFilterRow != null) {
				nextPagesFilterRow.clearValue();
				nextPagesFilterRow.setRangeEnabled(false);
			}
		}
		
		if (!hasRows)
			rowContainer.getChildren().add(emptyLabel);
	}
	
	private NextPagesModeRow ensureNextPagesModeRow() {
		if (nextPagesModeRow == null)
			nextPagesModeRow = new NextPagesModeRow();
		return nextPagesModeRow;
	}
	
	private NextPagesFilterRow ensureNextPagesFilterRow() {
		if (nextPagesFilterRow == null)
			nextPagesFilterRow = new NextPagesFilterRow(this, "Pages");
		return nextPagesFilterRow;
	}
	
	/**
	 * Values are read from the rows in the container, so only rows shown for this item are saved.
	 * The mode and pages rows are the exception: they are read through their fields.
	 */
	protected void saveItem(FetchConfig item) {
		if (hasRows) {
			List<Node> children = rowContainer.getChildren();
			if (children != null) {
				children.forEach(n -> {
					if (n instanceof OptionRow) {
						OptionRow row = (OptionRow) n;
						item.setParameterValue(row.getOption(), row.getSelectedValue());
					}
					else if (n instanceof FilterRow) {
						FilterRow row = (FilterRow) n;
						// Puts null into the filter map for a filter left on "All" or blank.
						item.getFilterValuesMap().put(row.getName(), row.getValue());
					}
				});
			}
			// The check uses editItem, not the item passed in, so the mode is written only when
			// the loaded config had one.
			if (nextPagesModeRow != null && editItem.getNextPagesMode() != null)
				item.setNextPagesMode(nextPagesModeRow.getMode());
			// For an item that does not show the pages row, the reset in loadItem makes this write
			// null.
			if (nextPagesFilterRow != null)
				item.setNextPagesFilterRegexVal(nextPagesFilterRow.getValue());
		}
	}
	
	private boolean isRememberChecked() {
		return rememberChoices.isSelected();
	}
	
	@Override
	protected boolean saveAndClose() {
		boolean result = super.saveAndClose();
		// Stores the config only after the inherited save step reports success. The map is created
		// and attached to the app config when absent, and an entry with the same site id is
		// replaced.
		if (result && isRememberChecked()) {
			Map<String, PLFSiteConfig> siteConfigMap = TelneVoApp.getAppConfig().getSiteConfigMap();
			if (siteConfigMap == null) {
				siteConfigMap = new HashMap<>();
				TelneVoApp.getAppConfig().setSiteConfigMap(siteConfigMap);
			}
			siteConfigMap.put(editItem.getSiteId(), PLFSiteConfig.convert(editItem));
		}
		return result;
	}
	
}
