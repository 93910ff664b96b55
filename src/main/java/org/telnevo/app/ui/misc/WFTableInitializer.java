/*
 * Sets up the download items table. The constructor installs the empty-table placeholder and
 * stores both placeholder labels in the table's properties map. configure then adds the columns,
 * enables multi-row selection and attaches the given context menu. The constructor alone leaves
 * the table without columns, so configure must be called afterwards.
 */
package org.telnevo.app.ui.misc;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.telnevo.app.objects.WFDownloadItem;
import org.telnevo.app.utils.FxUtils;

public class WFTableInitializer {
    
    private final TableView<WFDownloadItem> table;
    private final ContextMenu contextMenu;

    public WFTableInitializer(TableView<WFDownloadItem> wfTable, ContextMenu contextMenu) {
        
        this.table = wfTable;
        this.contextMenu = contextMenu;
        
        Label emptyPH = new Label("No download items added");
        Label loadingPH = new Label("Link search in progress...",
                new ImageView(new Image("/app_icons/loading-16x16.gif")));
        
        table.setPlaceholder(emptyPH);
        
        // Both labels are stored under fixed keys, so either one can be fetched from the table
        // later without a reference to this object.
        table.getProperties().put("wf.placeholder.empty", emptyPH);
        table.getProperties().put("wf.placeholder.loading", loadingPH);
    }
    
    public void configure(){
        addColumns(table);
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        table.setContextMenu(contextMenu);
    }
    
    private void addColumns(TableView<WFDownloadItem> wfTable) {

        List<TableColumn<WFDownloadItem, ?>> columnList = new ArrayList<>();
        
        // The index column comes first and File Name second; the row copy action inserts the
        // download link just before the second column's value.
        TableColumn<WFDownloadItem, ?> srlCol = FxUtils.createIndexColumn(wfTable, "#");
        srlCol.setMinWidth(30d);
        srlCol.setPrefWidth(40d);
        columnList.add(srlCol);

        TableColumn<WFDownloadItem, String> nameCol = FxUtils.createPropertyColumn("File Name", "fileName");        
        nameCol.setMinWidth(350d);
        columnList.add(nameCol);

        TableColumn<WFDownloadItem, Long> sizeCol = FxUtils.createPropertyColumn("Size", "size");
        // Size values are shown through FileSizeCell instead of the raw long value.
        sizeCol.setCellFactory(c -> new FileSizeCell());
        columnList.add(sizeCol);

        TableColumn<WFDownloadItem, Integer> progressCol = FxUtils.createPropertyColumn("Progress", "progress");
        columnList.add(progressCol);

        TableColumn<WFDownloadItem, String> transferRateCol = FxUtils.createPropertyColumn("Transfer Rate", "transferRate");
        columnList.add(transferRateCol);

        TableColumn<WFDownloadItem, String> timeLeftCol = FxUtils.createPropertyColumn("Time Left", "timeLeft");
        columnList.add(timeLeftCol);

        // setAll replaces any existing columns, so calling configure again does not duplicate
        // them.
        wfTable.getColumns().setAll(columnList);
    }
    
}
