/*
 * Filter bar for a table: a settings button, a text field and a regex toggle. Items go into an
 * internal source list from getItems, which feeds a FilteredList and then a SortedList that
 * becomes the table's item list, with its comparator bound to the table's so column sorting still
 * works. Each text change replaces the predicate, which delegates per item to the pluggable
 * TableFilterImplementation with the text and the toggle state. With no implementation set, every
 * item passes.
 */
package org.telnevo.app.ui.misc;

import java.util.logging.Logger;
import java.util.regex.PatternSyntaxException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class TableFilterControl<T> extends VBox {

    private static final Logger LOGGER = Logger.getLogger(TableFilterControl.class.getName());

    private HBox filterBar;
    private Button filterSettingsButton;
    private ToggleButton regexToggle;
    private TextField filterField;

    /**
     * List the table ultimately displays; callers fill it through getItems rather than through the
     * table, whose items are the sorted view.
     */
    private final ObservableList<T> sourceItems;
    private final TableView<T> table;
    private TableFilterImplementation<T> filterImplementation;

    private FilteredList<T> filteredItems;

    private String defaultPrompt;
    private String regexPrompt;

    public TableFilterControl(TableView<T> table) {
        sourceItems = FXCollections.observableArrayList();
        this.table = table;

        buildControls();
        initFiltering();
    }

    private void buildControls() {
        filterSettingsButton = new Button();
        filterSettingsButton.setGraphic(new ImageView(WFUIConstants.SETTINGS_ICON));
        filterSettingsButton.setTooltip(new Tooltip("Filter setting"));
        filterSettingsButton.setMaxHeight(Double.MAX_VALUE);
        filterSettingsButton.setMnemonicParsing(false);
        filterSettingsButton.setOnAction(event -> onFilterSettingsAction(event));
        filterSettingsButton.setStyle("-fx-background-radius: 4 0 0 4;");
        filterSettingsButton.setText("");
        // The -2 side margins make the button and toggle overlap the field, and the outer-only
        // corner radii make the three pieces read as one rounded control.
        HBox.setMargin(filterSettingsButton, new Insets(0, -2, 0, 0));

        regexToggle = new ToggleButton();
        regexToggle.setGraphic(new ImageView(WFUIConstants.FAVORITE_ICON));
        regexToggle.setTooltip(new Tooltip("Select this to put filter search in regular expression mode"));
        regexToggle.setMaxHeight(Double.MAX_VALUE);
        regexToggle.setMnemonicParsing(false);
        regexToggle.setStyle("-fx-background-radius: 0 4 4 0;");
        HBox.setMargin(regexToggle, new Insets(0, 0, 0, -2));

        filterField = new TextField();
        filterField.setMaxHeight(Double.MAX_VALUE);
        filterField.setPrefWidth(180);
        filterField.setPromptText("type here to filter result");
        filterField.setStyle("-fx-background-radius: 0;");
        HBox.setMargin(filterField, new Insets(0));

        filterBar = new HBox(0d);
        filterBar.getChildren().addAll(filterSettingsButton, filterField, regexToggle);
        VBox.setVgrow(filterBar, Priority.ALWAYS);

        getChildren().add(filterBar);
    }

    private void initFiltering() {
        // Starts with an accept-all predicate so every item shows before any text is typed.
        filteredItems = new FilteredList<>(getItems(), p -> true);
        filterField.textProperty().addListener((observable, oldValue, newValue) -> applyFilter(newValue));

        SortedList<T> sortedData = new SortedList<>(filteredItems);
        // Binding keeps the table's column sort order applied on top of the filtered items.
        sortedData.comparatorProperty().bind(getTable().comparatorProperty());
        getTable().setItems(sortedData);

        setDefaultPrompt("type here to filter");
        setRegexPrompt("type here to filter (REGEX ON)");
        regexToggle.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                filterField.setPromptText(getRegexPrompt());
            } else {
                filterField.setPromptText(getDefaultPrompt());
            }
        });

        // The listener fires only on a change, so flipping the toggle on and off runs it, leaving
        // regex mode off and the prompt set to the default text.
        regexToggle.setSelected(true);
        regexToggle.setSelected(false);
    }

    private void applyFilter(String filterText) {
        // The predicate runs per item and again whenever it is replaced. Each call clears the
        // field style, and a PatternSyntaxException from a bad expression turns the text red and
        // hides that item.
        filteredItems.setPredicate(task -> {
            // Try to get matches
            TableFilterImplementation<T> impl = getImplementation();

            if (impl != null) {
                try {
                    filterField.setStyle("");
                    return impl.matches(task, filterText, regexToggle.isSelected());
                } catch (PatternSyntaxException ex) {
                    filterField.setStyle("-fx-text-inner-color: red;");
                    return false;
                }
            }

            return true;
        });
    }

    private void onFilterSettingsAction(ActionEvent actionEvent) {
        TableFilterImplementation<T> impl = getImplementation();
        // Reapplies the current text only when an implementation is set and reports itself
        // enabled; otherwise the button does nothing.
        if (impl != null && impl.isFilterEnabled()) {
            applyFilter(filterField.getText());
        }
    }

    public ObservableList<T> getItems() {
        return sourceItems;
    }

    public TableView<T> getTable() {
        return table;
    }

    public TableFilterImplementation<T> getImplementation() {
        return filterImplementation;
    }

    public void setImplementation(TableFilterImplementation<T> impl) {
        filterImplementation = impl;
    }

    public String getDefaultPrompt() {
        return defaultPrompt;
    }

    public void setDefaultPrompt(String defaultPrompt) {
        this.defaultPrompt = defaultPrompt;
    }

    public String getRegexPrompt() {
        return regexPrompt;
    }

    public void setRegexPrompt(String regexPrompt) {
        this.regexPrompt = regexPrompt;
    }

    /**
     * matches decides one item for the given text and mode and may throw PatternSyntaxException,
     * which the control catches; isFilterEnabled gates the settings button's reapply.
     */
    public interface TableFilterImplementation<T> {
        boolean matches(T item, String filterText, boolean regexOn);

        boolean isFilterEnabled();
    }
}
