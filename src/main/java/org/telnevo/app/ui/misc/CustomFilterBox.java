/*
 * Builds an editor for a link filter: a title, two radio buttons that choose whether matching
 * links are kept or excluded, a regex-mode toggle, and a multi-line text area with one pattern per
 * line. The constructor lays out the controls and adds tooltips. A listener on the toggle switches
 * the text area's prompt between a plain form and a regex form, and the prompt setters reuse that
 * listener. loadFilter fills the controls from a CustomUrlFilter, and buildFilter reads them back
 * into a new one; newline joining and splitting lets a loaded filter round-trip. validatePatterns
 * is a separate check that compiles the lines only when regex mode is on.
 */
package org.telnevo.app.ui.misc;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.telnevo.app.config.CustomUrlFilter;

public class CustomFilterBox extends VBox {

    private static final String defaultTitle = "Custom filter";

    private static final String onlyMatchingLabel = "Only links matching";

    private static final String excludeMatchingLabel = "Exclude links matching";

    private static final String promptText = "Enter multiple patterns or keywords to be matched on each line";

    private static final String regexPromptText = "Enter multiple patterns or keywords to be matched on each line (Regex mode ON)";

    /**
     * These are the current prompt strings. The toggle listener reads them on each change, so a
     * new value shows only when the listener next runs.
     */
    private String plainPrompt;
    private String regexPrompt;

    /**
     * This is read once while the controls are built, so changing it later affects only boxes
     * constructed afterwards.
     */
    public static int prefColumnCount = 35;

    private Label titleLabel;
    private RadioButton onlyMatchingRadio;
    private RadioButton excludeMatchingRadio;

    private TextArea patternArea;
    private ToggleButton regexToggle;

    public CustomFilterBox() {
        buildControls();
        buildTooltips();
    }

    private void buildControls() {
        int gap = 5;

        regexToggle = new ToggleButton();
        regexToggle.setPrefSize(24, 24);
        // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE value, so these four calls pin the button to
        // its 24 by 24 preferred size.
        regexToggle.setMaxHeight(Double.NEGATIVE_INFINITY);
        regexToggle.setMaxWidth(Double.NEGATIVE_INFINITY);
        regexToggle.setMinHeight(Double.NEGATIVE_INFINITY);
        regexToggle.setMinWidth(Double.NEGATIVE_INFINITY);
        regexToggle.setGraphic(new ImageView(WFUIConstants.FAVORITE_ICON));

        titleLabel = new Label(defaultTitle);
        onlyMatchingRadio = new RadioButton(onlyMatchingLabel);
        excludeMatchingRadio = new RadioButton(excludeMatchingLabel);

        // One shared group makes the two radios mutually exclusive. Neither is selected until
        // reset or loadFilter selects one.
        ToggleGroup tg = new ToggleGroup();
        onlyMatchingRadio.setToggleGroup(tg);
        excludeMatchingRadio.setToggleGroup(tg);

        patternArea = new TextArea();
        patternArea.setPrefColumnCount(prefColumnCount);
        patternArea.setPrefRowCount(3);

        // This empty HBox grows to fill all spare width, which pushes the regex toggle to the
        // right end of the first row.
        HBox spacing = new HBox();
        HBox.setHgrow(spacing, Priority.ALWAYS);

        HBox box1 = new HBox(gap);
        box1.setAlignment(Pos.BOTTOM_LEFT);
        box1.getChildren().addAll(new Node[]{titleLabel, onlyMatchingRadio, excludeMatchingRadio, spacing, regexToggle});

        HBox box2 = new HBox(gap);
        box2.getChildren().add(patternArea);
        HBox.setHgrow(patternArea, Priority.ALWAYS);

        this.setSpacing(gap);
        this.getChildren().addAll(new Node[]{box1, box2});

        plainPrompt = promptText;
        regexPrompt = regexPromptText;

        patternArea.setPromptText(plainPrompt);

        // The listener fires only when the selection actually changes, which is why the prompt
        // setters toggle twice.
        regexToggle.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue) {
                patternArea.setPromptText(regexPrompt);
            } else {
                patternArea.setPromptText(plainPrompt);
            }
        });
    }

    private void buildTooltips() {
        titleLabel.setTooltip(new Tooltip("Filter the URLs/links by matching to the keywords/patterns entered below"));
        onlyMatchingRadio.setTooltip(new Tooltip("Only accept links matching any line below and skip the rest"));
        excludeMatchingRadio.setTooltip(new Tooltip("Only exclude links matching any line below and accept the rest"));
        regexToggle.setTooltip(new Tooltip("Toggle regular expressions mode for the keywords (Use only if you know Regex)"));
    }

    /**
     * Restores the defaults of keep-matching mode, empty text and regex off; turning regex off
     * also brings back the plain prompt through the listener.
     */
    public void reset() {
        onlyMatchingRadio.setSelected(true);
        patternArea.setText(null);
        regexToggle.setSelected(false);
    }

    /**
     * A null title falls back to the default, but an empty string is shown as is, unlike in
     * setLabels.
     */
    public void setTitle(String etitle) {
        titleLabel.setText(etitle == null ? defaultTitle : etitle);
    }

    public void setTitleTooltip(String tip) {
        titleLabel.setTooltip(new Tooltip(tip));
    }

    /**
     * Null becomes an empty prompt, so the regex prompt is then just the suffix " (Regex mode
     * ON)", including its leading space.
     */
    public void setPatternPrompt(String text) {
        if(text == null) {
            text = "";
        }

        plainPrompt = text;
        regexPrompt = plainPrompt + " (Regex mode ON)";

        // toggling twice refreshes the prompt text through the listener
        regexToggle.fire();
        regexToggle.fire();
    }

    /**
     * Sets both prompts directly, without the suffix rule of setPatternPrompt, and refreshes the
     * visible prompt the same way.
     */
    public void setPatternTexts(String promptText, String regexPromptText) {
        this.plainPrompt = promptText;
        this.regexPrompt = regexPromptText;

        regexToggle.fire();
        regexToggle.fire();
    }

    public void setLabels(String title, String onlyLabel, String exclLabel) {
        // Null or empty values fall back to the built-in texts, so passing null leaves that
        // control on its default.
        titleLabel.setText((title == null || title.isEmpty()) ? defaultTitle : title);
        onlyMatchingRadio.setText((onlyLabel == null || onlyLabel.isEmpty()) ? onlyMatchingLabel : onlyLabel);
        excludeMatchingRadio.setText((exclLabel == null || exclLabel.isEmpty()) ? excludeMatchingLabel : exclLabel);
    }

    public void loadFilter(CustomUrlFilter filter) {
        // Resetting first means that a null filter, or a filter with no pattern list, leaves the
        // box in its default state instead of keeping old values.
        reset();
        if(filter == null) {
            return;
        }

        if(filter.isExclusionMode()) {
            excludeMatchingRadio.setSelected(true);
        } else {
            onlyMatchingRadio.setSelected(true);
        }

        List<String> patterns = filter.getPatternsList();

        if(patterns != null) {
            // The lines are joined with a newline, which buildFilter's split accepts, so loading
            // and then building gives back the same lines.
            String text = String.join("\n", patterns);
            patternArea.setText(text);
        }

        regexToggle.setSelected(filter.isRegexMode());
    }

    public CustomUrlFilter buildFilter() {
        String patterns = patternArea.getText();

        // Blank input yields no filter at all, and clearing the area lets the prompt show again.
        if(patterns == null || patterns.trim().isEmpty()) {
            patternArea.setText(null);
            return null;
        }

        // Trimming drops outer whitespace, and the split also absorbs trailing spaces and blank
        // lines before each newline; for example "a  \r\n\n b" gives ["a", " b"], and leading
        // spaces on later lines stay.
        String[] patternLines = patterns.trim().split("\\s*\\r?\\n");

        // Arrays.asList gives a fixed-size list backed by the array.
        List<String> patternsList = Arrays.asList(patternLines);

        CustomUrlFilter filter = new CustomUrlFilter();
        filter.setPatternsList(patternsList);
        filter.setExclusionMode(excludeMatchingRadio.isSelected());
        filter.setRegexMode(regexToggle.isSelected());

        return filter;
    }

    /**
     * When regex mode is on, compiles each line in turn. At the first line that fails, it selects
     * that line's text, focuses the area and rethrows the exception to the caller.
     */
    public void validatePatterns() {
        if(!regexToggle.isSelected()) {
            return;
        }

        String patterns = patternArea.getText();

        if(patterns == null || patterns.trim().isEmpty()) {
            return;
        }

        // Unlike buildFilter, this splits without trimming so each piece can still be found in the
        // raw text; a leading newline gives an empty first line, which compiles.
        String[] patternLines = patterns.split("\\s*\\r?\\n");

        // Searching from the end of the previous line finds the right occurrence when lines
        // repeat; for "a\na" the second line is located at offset 2, not 0.
        int from = 0;
        for(String p : patternLines) {
            int i = patterns.indexOf(p, from);
            try {
                Pattern.compile(p);
            } catch(Exception ex) {
                // highlight the invalid pattern before rethrowing
                patternArea.selectRange(i, i+p.length());
                patternArea.requestFocus();
                throw ex;
            }
            from = i + p.length();
        }
    }
}
