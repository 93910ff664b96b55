// Stand-in for the outside library mikosh.ui (not served by any registry): an editable two-column
// key/value table (e.g. custom HTTP headers) with Add and Remove buttons.
package mikosh.ui.controls.table;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

public class KeyValueTable extends BorderPane {

    private static final class Row {
        final StringProperty key = new SimpleStringProperty("");
        final StringProperty value = new SimpleStringProperty("");

        Row(String key, String value) {
            this.key.set(key);
            this.value.set(value);
        }
    }

    private final TableView<Row> table = new TableView<>();
    private final TableColumn<Row, String> keyColumn = new TableColumn<>("Key");
    private final TableColumn<Row, String> valueColumn = new TableColumn<>("Value");
    private final Label placeholder = new Label();

    public KeyValueTable() {
        keyColumn.setCellValueFactory(data -> data.getValue().key);
        keyColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        keyColumn.setOnEditCommit(e -> e.getRowValue().key.set(e.getNewValue()));
        valueColumn.setCellValueFactory(data -> data.getValue().value);
        valueColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        valueColumn.setOnEditCommit(e -> e.getRowValue().value.set(e.getNewValue()));
        // The value column takes the width the key column leaves.
        valueColumn.prefWidthProperty().bind(table.widthProperty().subtract(keyColumn.widthProperty()).subtract(4));

        table.getColumns().add(keyColumn);
        table.getColumns().add(valueColumn);
        table.setEditable(true);
        table.setPlaceholder(placeholder);

        Button addButton = new Button("Add");
        addButton.setOnAction(e -> {
            table.getItems().add(new Row("", ""));
            int last = table.getItems().size() - 1;
            table.getSelectionModel().select(last);
            table.layout();
            table.edit(last, keyColumn);
        });
        Button removeButton = new Button("Remove");
        removeButton.disableProperty().bind(table.getSelectionModel().selectedItemProperty().isNull());
        removeButton.setOnAction(e -> table.getItems().removeAll(table.getSelectionModel().getSelectedItems()));

        HBox buttons = new HBox(6, addButton, removeButton);
        buttons.setPadding(new Insets(4, 0, 0, 0));
        setCenter(table);
        setBottom(buttons);
    }

    public void setPlaceholderText(String text) {
        placeholder.setText(text);
    }

    public void setColumnTitles(String keyTitle, String valueTitle) {
        keyColumn.setText(keyTitle);
        valueColumn.setText(valueTitle);
    }

    public void setKeyColumnWidth(double width) {
        keyColumn.setPrefWidth(width);
    }

    /** Replaces the rows by the map's entries; null gives an empty table. */
    public void setMap(Map<String, String> map) {
        table.getItems().clear();
        if (map != null) {
            map.forEach((key, value) -> table.getItems().add(new Row(key, value)));
        }
    }

    /** The rows as a map (keys trimmed, rows with a blank key left out); empty, never null. */
    public Map<String, String> getMap() {
        Map<String, String> map = new LinkedHashMap<>();
        for (Row row : table.getItems()) {
            String key = row.key.get() == null ? "" : row.key.get().trim();
            if (!key.isEmpty()) {
                map.put(key, row.value.get() == null ? "" : row.value.get());
            }
        }
        return map;
    }

    @Override
    public void requestFocus() {
        table.requestFocus();
    }
}
