/*
 * Renames many download batches at once by matching their source URLs against patterns and
 * applying rename expressions. loadItem hands the batch list to loadBatches, which builds preview
 * rows sorted by URL. The nested RenameConfigBox holds the pattern, expression and case of the
 * rule being edited, and any edit to it calls applyPreview, which has the renamer fill in new
 * names in the table. "Add another" stores the current inputs as a pending rule, and getRules
 * returns the pending rules plus the one still in the inputs. Accept checks that some rule has an
 * expression, applies the rules to the real batches and closes.
 */
package org.telnevo.app.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.telnevo.app.renamer.ManualRenamerSetting;
import org.telnevo.app.objects.BatchNamingPreviewObject;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.utils.CaseChange;
import org.telnevo.app.utils.FxUtils;
import org.telnevo.lib.utils.StringComparator;

/**
 * Relies on the inherited item field holding the batch list given to loadItem; Reset and Accept
 * both read it back from there.
 */
public class MultipleBatchRenameByUrlBox extends DataDialog {

    private Label descriptionLabel;
    private TableView<BatchNamingPreviewObject> previewTable;
    private RenameConfigBox renameConfig;

    private Button addAnotherButton;
    private Button resetButton;
    private Button acceptButton;
    private Button cancelButton;

    private Button quickHelpButton;
    private CheckBox excludeNamedCheckBox;

    private List<BatchNamingPreviewObject> batches;
    /**
     * One renamer serves both preview and commit; its exclude-named flag is copied from the
     * checkbox before every use.
     */
    private ManualRenamerSetting renamer;

    /**
     * Set to true only by the Accept path, and cleared again whenever the dialog is reset.
     */
    private boolean accepted;

    /**
     * renamer and pendingRules are assigned after the layout is built, and applyPreview reads
     * both, so nothing may fire the config box listeners before these two lines.
     */
    public MultipleBatchRenameByUrlBox() {
        buildLayout();
        bindActions();

        this.renamer = new ManualRenamerSetting();
        this.pendingRules = new ArrayList<>();
    }

    private void buildLayout() {

        String description = "Rename batches based on their URLs. Provide a pattern to match specific URLs along with a corresponding rename expression. Click \"Add another\" to add more pairs. Once you are okay with the new names as shown in the table below, click \"Accept\" to make the changes permanent.";
        this.descriptionLabel = new Label(description);
        // A very large max height lets the wrapped description take as many lines as it needs.
        this.descriptionLabel.setMaxHeight(Integer.MAX_VALUE);
        this.descriptionLabel.setWrapText(true);

        excludeNamedCheckBox = new CheckBox("Exclude batches that you've already named");

        quickHelpButton = new Button("Quick help");
        HBox quickHelpBox = new HBox(20);
        quickHelpBox.setAlignment(Pos.CENTER_LEFT);
        quickHelpBox.getChildren().addAll(excludeNamedCheckBox, quickHelpButton);

        previewTable = createPreviewTable();
        previewTable.setPrefSize(740, 300);

        VBox previewBox = new VBox(10);
        Label l = new Label("Batch names preview table");
        previewBox.getChildren().addAll(l, previewTable);

        renameConfig = new RenameConfigBox(this);

        addAnotherButton = new Button("Add another");
        // Both side buttons get an unbounded max width so they stretch to the same width in their
        // column.
        addAnotherButton.setMaxWidth(Integer.MAX_VALUE);
        resetButton = new Button("Reset");
        resetButton.setMaxWidth(Integer.MAX_VALUE);
        acceptButton = new Button("Accept");
        cancelButton = new Button("Cancel");

        VBox quickBox1 = new VBox(10);
        quickBox1.getChildren().addAll(addAnotherButton, resetButton);

        VBox quickBox2 = new VBox(10);
        // A JavaFX node has only one parent, so adding the help button here takes it out of
        // quickHelpBox and places it beside the config inputs.
        quickBox2.getChildren().addAll(quickHelpButton);

        HBox.setHgrow(new Label(), Priority.ALWAYS);
        HBox configBox = new HBox(20);
        configBox.setAlignment(Pos.CENTER_LEFT);
        configBox.getChildren().addAll(renameConfig, quickBox1, quickBox2);

        VBox configSection = new VBox(10);
        configSection.getChildren().addAll(configBox, quickHelpBox);

        HBox buttonBox = new HBox(10);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        buttonBox.getChildren().addAll(acceptButton, cancelButton);

        // compile all of the above
        VBox box = new VBox(25);
        box.setPadding(new Insets(25));
        box.getChildren().addAll(descriptionLabel, configSection, previewBox, buttonBox);
        box.setMaxWidth(800);

        // Stores the root in the inherited dialogPane field and builds the window scene around it.
        this.dialogPane = box;
        this.setScene(new Scene(this.dialogPane));
    }

    private void bindActions() {
        // The pattern must first compile as a regex. A rule is stored, and the inputs cleared,
        // only when its pattern is not blank; with a blank pattern the inputs stay as they are.
        // The preview is redrawn either way.
        addAnotherButton.setOnAction(event -> {
            if (renameConfig.validatePattern()) {
                ManualRenamerSetting.Rule rule = this.renameConfig.buildRule();
                if (rule.getUrlPattern() != null && !rule.getUrlPattern().trim().isEmpty()) {
                    this.pendingRules.add(rule);
                    this.renameConfig.clearInputs();
                }
                applyPreview();
            }
        });
        // resetDialog empties the table, so the rows are rebuilt from the batch list kept in item.
        resetButton.setOnAction(event -> {
            resetDialog();
            loadBatches((List) item);
        });
        // On a failed check the dialog stays open with its rules as they were; on success the
        // changes are applied before the flag is set and the window closed.
        acceptButton.setOnAction(event -> {
            if (validateRules()) {
                commitRenames();
                this.setAccepted(true);
                this.close();
            }
        });
        quickHelpButton.setOnAction(event -> {
            showQuickHelp();
        });

        cancelButton.setOnAction(event -> {
            this.close();
        });

        // Ticking or unticking the box redraws the preview right away under the new exclusion
        // setting.
        excludeNamedCheckBox.setOnAction(event -> {
            applyPreview();
        });
    }

    /**
     * Clears the table rows, pending rules and inputs. The exclude checkbox ends up ticked
     * whenever it is enabled and unticked when it is disabled.
     */
    private void resetDialog() {
        this.previewTable.getItems().clear();
        this.pendingRules.clear();
        this.renameConfig.clearInputs();
        this.setAccepted(false);
        this.excludeNamedCheckBox.setSelected(!isExcludeDisabled());

        this.addAnotherButton.requestFocus();
    }

    private boolean validateRules() {
        List<ManualRenamerSetting.Rule> rules = this.getRules();

        // valid as soon as at least one rule has a rename expression
        boolean invalid = true;

        // Only the expression is checked; a blank pattern does not fail it. getRules includes the
        // rule still in the inputs, so typing one expression without clicking "Add another" is
        // enough: rules [pattern "a", expression ""] and [pattern "", expression "{urlhost}"]
        // pass.
        for (ManualRenamerSetting.Rule rule : rules) {
            String expr = rule.getRenameExpression();
            if (expr != null && !expr.trim().isEmpty()) {
                invalid = false;
                break;
            }
        }

        if (invalid) {
            this.getMessageBox().showMessage("No rename expression set", "You haven't set any rename expression. You can use \"Quick help\" if you don't know what to do, or just click \"Cancel\" to cancel.");
        }

        return !invalid;
    }

    /**
     * Adds this dialog's own reset of table, rules, inputs and flag on top of the inherited reset.
     */
    @Override
    protected void resetState() {
        super.resetState();

        this.resetDialog();
    }

    public boolean isExcludeNamed() {
        return this.excludeNamedCheckBox.isSelected();
    }

    /**
     * Disabling also unticks the box, so a disabled box never makes the renamer exclude named
     * batches.
     */
    public void setExcludeNamedDisabled(boolean b) {
        this.excludeNamedCheckBox.setDisable(b);
        if (b) {
            this.excludeNamedCheckBox.setSelected(false);
        }
    }

    private boolean isExcludeDisabled() {
        return this.excludeNamedCheckBox.isDisabled();
    }

    /**
     * Clears every new name first, so rows no rule matches now show blank rather than a name from
     * an earlier preview. The renamer then fills in names from all current rules, and refresh
     * redraws the rows.
     */
    private void applyPreview() {
        this.previewTable.getItems().forEach(object -> object.setNewName(null));
        this.renamer.setExcludeNamed(this.excludeNamedCheckBox.isSelected());
        this.renamer.previewRenames(this.previewTable.getItems(), getRules());
        this.previewTable.refresh();
    }

    /**
     * Clears the preview names, then applies the rules to the real batch list in item rather than
     * to the preview rows; the same exclude flag as the preview is used.
     */
    private void commitRenames() {
        this.previewTable.getItems().forEach(object -> object.setNewName(null));
        this.renamer.setExcludeNamed(this.excludeNamedCheckBox.isSelected());
        this.renamer.applyRenames((List) this.item, getRules());
    }

    /**
     * Holds rules in the order "Add another" stored them; the rule still being edited is never in
     * here.
     */
    final List<ManualRenamerSetting.Rule> pendingRules;

    /**
     * Returns a new list, pending rules first and the current input rule last, even if that rule
     * is blank: two added rules plus the inputs give three rules. Changing the returned list does
     * not touch pendingRules.
     */
    public List<ManualRenamerSetting.Rule> getRules() {
        List<ManualRenamerSetting.Rule> rules = new ArrayList<>(pendingRules);
        rules.add(this.renameConfig.buildRule());
        return rules;
    }

    private TableView<BatchNamingPreviewObject> createPreviewTable() {

        TableView<BatchNamingPreviewObject> table = new TableView<>();
        table.setEditable(true);

        List<TableColumn<BatchNamingPreviewObject, ?>> columns = new ArrayList<>();

        TableColumn<BatchNamingPreviewObject, String> colIndex = FxUtils.createIndexColumn(table, "#");
        colIndex.setMinWidth(30);
        colIndex.setPrefWidth(40);
        columns.add(colIndex);

        TableColumn<BatchNamingPreviewObject, String> colCurName = FxUtils.createPropertyColumn("Current name", "currentName");
        colCurName.setPrefWidth(200);
        columns.add(colCurName);

        TableColumn<BatchNamingPreviewObject, String> colSourceUrl = FxUtils.createPropertyColumn("Source URL", "sourceUrl");
        colSourceUrl.setPrefWidth(300);
        columns.add(colSourceUrl);

        TableColumn<BatchNamingPreviewObject, String> colNewName = FxUtils.createPropertyColumn("New name", "newName");
        colNewName.setPrefWidth(200);
        columns.add(colNewName);

        table.getColumns().setAll(columns);

        return table;
    }

    /**
     * Keeps the list as item, then builds one preview row per batch from its name and source page
     * URL, with no new name yet. The table contents are then replaced.
     */
    protected void loadBatches(List<WFDownloadBatch> batches) {
        this.item = batches;

        StringComparator urlComparator = new StringComparator();

        List<BatchNamingPreviewObject> list = ((List<WFDownloadBatch>) this.item).stream()
                .map(b -> new BatchNamingPreviewObject(b.getBatchName(), b.getSourcePageUrl(), null))
                .sorted((bo1, bo2) -> {
                    // Rows with a non-blank URL come first, ordered by StringComparator; null or
                    // blank URLs go last. Stream sorting is stable, so those last rows keep their
                    // input order.
                    int compare = 0;
                    // first, move nulls to the back
                    // second, if both are non-null then compare
                    // if both are null, then it's equal
                    String u1 = nullIfBlank(bo1.getSourceUrl());
                    String u2 = nullIfBlank(bo2.getSourceUrl());

                    if (u1 == null && u2 == null) {
                        compare = 0;
                    }
                    else {
                        // Only u2 is null or blank here: "a" against "  " returns -1, putting "a"
                        // first.
                        if (u1 != null && u2 == null) {
                            compare = -1;
                        }
                        else if (u1 == null && u2 != null) {
                            compare = 1;
                        }
                        else {
                            compare = urlComparator.compareStrings(u1, u2);
                        }
                    }
                    return compare;
                })
                .collect(Collectors.toList());

        this.previewTable.getItems().clear();
        this.previewTable.getItems().addAll(list);
    }

    /**
     * Turns null, "" and "   " into null and returns any other string unchanged, so blank URLs
     * sort the same as missing ones.
     */
    private String nullIfBlank(String s) {
        if (s != null && s.trim().isEmpty()) {
            s = null;
        }
        return s;
    }

    private void showQuickHelp() {
        getMessageBox().showMessage("Quick help", "This menu can only help to rename batches if the name is part of the the URL. For example, given a batch that was created by downloading from https://www.instagram.com/sampleuser/. If I want to rename the batch sampleuser, which is in the URL or link, then it will be possible to do so here.\n\n"
                + "In the above example, I can use the following pair of values for Instagram websites.\nSource URL Pattern: instagram.com\nRename expression:  {urlsegment:2}\n\n"
                + "The above will go through all instagram batches and replace {urlsegment:2} with the 2nd segment of the url. For https://www.instagram.com/sampleuser/, the second segement is sampleuser.\n\n"
                + "Other values you can use in the rename expression using the example URL \nhttps://www.instagram.com/sampleuser/?hl=en&ref=internal\n{urlhost} => www.instagram.com\n{urlpath} => sampleuser/\n{urlparams} => hl=en&ref=internal\n{urlparam_name:n} where n is the parameter's index/number e.g.\n    {urlparam_name:1} => hl and {urlparam_name:2} => ref\n{urlparam_val:n} where n is the parameter's index/number e.g.\n    {urlparam_name:1} => en and {urlparam_val:2} => internal\n{urlsegment:n} where n is the segment of the URL you want e.g.\n    {urlsegment:1} => www.instagram.com while {urlsegment:2} => sampleuser\n\n"
                + "So, an example of a complex rename combining multiple of the above is shown next:\n{urlsegment:2}_{urlparam_val:2} => sampleuser_internal\n\n"
                + "For more info, visit the ExampleApp website https://www.vendor.example/");
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean b) {
        this.accepted = b;
    }

    @Override
    protected void loadItem(Object item) {
        // The raw cast expects a list whose elements are WFDownloadBatch; any other element type
        // fails once loadBatches reads it.
        loadBatches((List) item);
    }

    /**
     * Holds the inputs of the one rule being edited and sends every change to the owning dialog so
     * its preview stays current.
     */
    private static class RenameConfigBox extends Pane {

        private Label patternLabel;
        private Label expressionLabel;
        private TextField urlPatternField;
        private TextField renameExpressionField;

        private Label caseLabel;
        private RadioButton upperFirstRadio;
        private RadioButton upperAllRadio;
        private RadioButton lowerAllRadio;
        private RadioButton noChangeRadio;

        private MultipleBatchRenameByUrlBox owner;

        public RenameConfigBox(MultipleBatchRenameByUrlBox owner) {
            this.owner = owner;
            buildLayout();
            bindListeners();
        }

        private void buildLayout() {
            this.patternLabel = new Label("Source URL pattern");
            this.expressionLabel = new Label("Rename expression");

            this.urlPatternField = new TextField();
            this.renameExpressionField = new TextField();

            this.urlPatternField.setPromptText("e.g. instagram.com");
            this.renameExpressionField.setPromptText("e.g. {urlsegment:2}");

            GridPane gridPane = new GridPane();
            gridPane.setHgap(10);
            gridPane.setVgap(10);

            gridPane.add(patternLabel, 0, 0);
            gridPane.add(this.urlPatternField, 1, 0);

            gridPane.add(expressionLabel, 0, 1);
            gridPane.add(this.renameExpressionField, 1, 1);

            GridPane.setHgrow(this.urlPatternField, Priority.ALWAYS);
            GridPane.setHgrow(this.renameExpressionField, Priority.ALWAYS);

            // case
            this.caseLabel = new Label("Case");

            this.noChangeRadio = new RadioButton("No case change");
            this.upperFirstRadio = new RadioButton("Uppercase first letter");
            this.upperAllRadio = new RadioButton("Uppercase all letters");
            this.lowerAllRadio = new RadioButton("Lowercase all letters");

            // The group lets only one case option be selected. At first none is, and buildRule
            // then falls back to no case change.
            ToggleGroup group = new ToggleGroup();
            this.upperFirstRadio.setToggleGroup(group);
            this.upperAllRadio.setToggleGroup(group);
            this.lowerAllRadio.setToggleGroup(group);
            this.noChangeRadio.setToggleGroup(group);

            HBox caseBox = new HBox(5);
            caseBox.getChildren().addAll(caseLabel, this.noChangeRadio, this.upperFirstRadio, this.upperAllRadio, this.lowerAllRadio);

            VBox container = new VBox(10);
            container.getChildren().addAll(gridPane, caseBox);

            getChildren().add(container);
        }

        private void bindListeners() {
            // Text listeners fire on every keystroke and on programmatic clears, so the preview is
            // recomputed that often.
            this.renameExpressionField.textProperty().addListener((observable, oldValue, newValue) -> {
                notifyChanged();
            });
            this.urlPatternField.textProperty().addListener((observable, oldValue, newValue) -> {
                notifyChanged();
            });
            this.noChangeRadio.setOnAction(event -> {
                notifyChanged();
            });
            this.lowerAllRadio.setOnAction(event -> {
                notifyChanged();
            });
            this.upperAllRadio.setOnAction(event -> {
                notifyChanged();
            });
            this.upperFirstRadio.setOnAction(event -> {
                notifyChanged();
            });
        }

        private void notifyChanged() {
            owner.applyPreview();
        }

        /**
         * Emptying the fields fires the text listeners and so redraws the preview. Selecting the
         * radio here sends no action event.
         */
        private void clearInputs() {
            this.renameExpressionField.clear();
            this.urlPatternField.clear();
            this.noChangeRadio.setSelected(true);
        }

        /**
         * A null or empty pattern counts as valid and is not compiled. For a pattern that fails to
         * compile, such as "[abc", the field text is selected and focused and a message explains
         * the problem.
         */
        private boolean validatePattern() {
            boolean valid = true;

            String pattern = this.urlPatternField.getText();
            if (pattern != null && !pattern.isEmpty()) {
                try {
                    Pattern.compile(pattern);
                }
                catch (Exception ex) {
                    valid = false;
                }
            }

            if (!valid) {
                this.urlPatternField.selectAll();
                this.urlPatternField.requestFocus();
                this.owner.getMessageBox().showMessage("Invalid pattern given", "You have entered an invalid pattern (ie. regex). Use the website home url if you do not understand how to use regular expressions.");
            }

            return valid;
        }

        /**
         * Field text is copied as typed, without trimming, so callers that need non-blank values
         * trim it themselves.
         */
        private ManualRenamerSetting.Rule buildRule() {
            ManualRenamerSetting.Rule rule = new ManualRenamerSetting.Rule();
            rule.setUrlPattern(this.urlPatternField.getText());
            rule.setRenameExpression(this.renameExpressionField.getText());

            if (this.upperAllRadio.isSelected()) {
                rule.setCaseChange(CaseChange.ALL_UPPERCASE);
            }
            else if (this.upperFirstRadio.isSelected()) {
                rule.setCaseChange(CaseChange.FIRST_LETTER_UPPERCASE);
            }
            else if (this.lowerAllRadio.isSelected()) {
                rule.setCaseChange(CaseChange.ALL_LOWERCASE);
            }
            else {
                rule.setCaseChange(CaseChange.NO_CASE_CHANGE);
            }
            return rule;
        }
    }
}
