/*
 * Shows the failed items of a WFDownloadBatch in the dialog built by
 * FailedDownloadItemsViewerBase. loadItem hands the batch to showBatch, which stores it in
 * editItem and fills the table with the items whose isFailed is true; selecting a failed row shows
 * its reason in the footer. A context-menu Edit entry opens the shared properties editor for the
 * selected row and, once the edit is settled, writes the properties back, refreshes the table from
 * the held batch and marks the main UI dirty. The copy handlers recompute the failed list and put
 * the links, optionally with reasons, on the system clipboard.
 */
package org.telnevo.app.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.objects.DownloadItemProperties;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.objects.WFDownloadItem;
import org.telnevo.app.ui.misc.WFUIConstants;
import org.telnevo.app.utils.FxUtils;

public class FailedDownloadItemsViewer extends FailedDownloadItemsViewerBase {
	public static final Logger LOGGER = Logger.getLogger(FailedDownloadItemsViewer.class.getName());
	
	public FailedDownloadItemsViewer(){
		super();
		
		setupColumns(itemsTable);
		FxUtils.addCopyAction(reasonLabel, WFUIConstants.COPY_ICON);
	}
	
	private void setupColumns(TableView<WFDownloadItem> table){
		List<TableColumn<WFDownloadItem, ?>> columns = new ArrayList<>();
		
		TableColumn<WFDownloadItem, Integer> colNo = FxUtils.createIndexColumn(table, "#");
		colNo.setMinWidth(30);
		colNo.setPrefWidth(40);
		columns.add(colNo);
		
		TableColumn<WFDownloadItem, String> colDownLink = FxUtils.createPropertyColumn("Download Url", "downloadLink");
		colDownLink.setMinWidth(350);
		colDownLink.setPrefWidth(450);
		columns.add(colDownLink);
		
		TableColumn<WFDownloadItem, String> colFailReason = FxUtils.createPropertyColumn("Fail Reason", "failReason");
		colFailReason.setPrefWidth(250);
		columns.add(colFailReason);
		
		table.getColumns().setAll(columns);
		table.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		
		// A null selection or an item that is not failed leaves the footer text unchanged.
		table.getSelectionModel().selectedItemProperty().addListener((o, oldV, selItem) -> {
			if(selItem == null ||  !selItem.isFailed()){
				return;
			}
			
			reasonLabel.setText(selItem.getFailReason());
		});
		
		table.setContextMenu(createContextMenu(table));
	}
	
	private ContextMenu createContextMenu(TableView<WFDownloadItem> table){
		ContextMenu cm = new ContextMenu();
		
		MenuItem editItem = new MenuItem("Edit");
		cm.getItems().add(editItem);
		
		editItem.setOnAction((e) -> {
			ObservableList<WFDownloadItem> selectedItems = table.getSelectionModel().getSelectedItems();
			
			// With no selected row Edit does nothing; single selection mode means at most one row
			// is selected, so the first one is it.
			if(selectedItems == null || selectedItems.isEmpty()){
				return;
			}
			
			final WFDownloadItem selectedItem = selectedItems.get(0);
			
			// The edit is queued on the JavaFX application thread to run after this menu action
			// handler has returned.
			Platform.runLater(() -> {
				editItem(selectedItem);
			});
		});
		
		return cm;
	}

	// Opens the properties editor for a download item that is not running
	private void editItem(WFDownloadItem selectedItem) {
		// A running item is refused with a message and left unedited.
		if(selectedItem.isRunning()){
			getMessageBox().showMessage("Error", "Error occured. You cannot edit an item that is currently running. First stop it.");
			return;
		}
		
		try{
			DownloadItemProperties properties = selectedItem.getProperties();
			if(properties == null){
				return;
			}
			
			DownloadItemPropertiesEditBox ib = TelneVoApp.getMainUi().getPropertiesEditBox();
			// The editor stays above other windows only for this edit; the finally block clears
			// the flag even if editItem throws.
			ib.setAlwaysOnTop(true);
			try{
				ib.editItem(TelneVoApp.getPrimaryWindow(), "Edit Download Item", properties);
				// Properties are written back only when the editor reports it was settled;
				// otherwise the item keeps what it had.
				if(ib.isSettled()){
					selectedItem.setProperties(properties);
					
					// Here editItem is the held batch field, not this method; showBatch rebuilds
					// the rows and summary from it, so they reflect each item's current failed
					// state.
					this.showBatch(editItem);
					
					TelneVoApp.getMainUi().setDirty(true);
				}
			}finally{
				ib.setAlwaysOnTop(false);
			}
		}catch(IllegalStateException ise){
			LOGGER.log(Level.SEVERE, "Error editing download-item's properties", ise);
			getMessageBox().showMessage("Error occured", "An error occurred. Reason: " + ise.getMessage());
		}
	}
	
	@Override
	protected void btnClosePressed(ActionEvent actionEvent){
		cancelEdit();
	}
	
	@Override
	protected boolean canSave(){
		return true;
	}
	
	@Override
	protected void prepareForShow(){
		super.prepareForShow();
		
		resetView();
	}
	
	protected void showBatch(WFDownloadBatch batchItem){
		this.editItem = batchItem;
		
		batchNameLabel.setText("Batch Name: " + this.editItem.getBatchName());
		
		List<WFDownloadItem> failedItems = failedItemsOf(this.editItem);
		
		// For example, a batch of five items with two failed reads "2 download items failed"; an
		// empty batch reads "0 download items failed".
		summaryLabel.setText(failedItems.size() + " download items failed");
		
		ObservableList<WFDownloadItem> tableItems = itemsTable.getItems();
		tableItems.clear();
		tableItems.addAll(failedItems);
	}

	protected void onUnload(WFDownloadBatch batchItem){
	}
	
	private void resetView(){
		batchNameLabel.setText(null);
		reasonLabel.setText("Select any of the items above to see why it failed");
		summaryLabel.setText(null);
		itemsTable.getItems().clear();
	}
	
	private List<WFDownloadItem> failedItemsOf(WFDownloadBatch batch){
		// Builds a new list on each call, in the batch's item order, so the table and each copy
		// see the failed state at the moment they run.
		return batch.getItems().stream()
			.filter(x -> x.isFailed())
			.collect(Collectors.toList());
	}

	@Override
	protected void copyLinks(ActionEvent event) {
		this.copyToClipboard(false);
	}

	@Override
	protected void copyLinksOnly(ActionEvent event) {
		this.copyToClipboard(false);
	}

	@Override
	protected void copyLinksWithErrors(ActionEvent event) {
		this.copyToClipboard(true);
	}
	
	private void copyToClipboard(boolean includeFailReason){
		// Recomputed from the batch rather than read from the table rows.
		List<WFDownloadItem> failedItems = this.failedItemsOf(this.editItem);
		if(failedItems == null || failedItems.isEmpty()){
			getMessageBox().showMessage("No failed items to copy", "There are no failed items to copy");
			return;
		}

		StringBuilder sbFailedLinks = new StringBuilder();
		// Newlines go only between entries; links L1 and L2 with reasons r1 and r2, copied with
		// reasons, give L1, tab, r1, newline, L2, tab, r2.
		for(Iterator<WFDownloadItem> itrItems = failedItems.iterator(); itrItems.hasNext();){
			WFDownloadItem item = itrItems.next();
			sbFailedLinks.append(item.getDownloadLink());
			
			if(includeFailReason){
				sbFailedLinks.append("\t").append(item.getFailReason());
			}
			if(itrItems.hasNext()){
				sbFailedLinks.append("\n");
			}
		}
		
		ClipboardContent content = new ClipboardContent();
		content.putString(sbFailedLinks.toString());
		Clipboard.getSystemClipboard().setContent(content);
		
		getMessageBox().showMessage("Items copied to cliboard", "Failed items copied to clipboard");
	}

	@Override
	protected void saveItem(WFDownloadBatch editObj) {
		this.onUnload(editObj);
	}

	@Override
	protected void loadItem(WFDownloadBatch editObj) {
		this.showBatch(editObj);
	}
}
