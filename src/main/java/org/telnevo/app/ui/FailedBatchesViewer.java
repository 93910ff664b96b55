/*
 * Shows a BatchErrorReport in the dialog built by FailedBatchesViewerBase. loadItem hands the
 * report to showBatches, which fills the header labels and the table from the report's FailedBatch
 * list, and selecting a row puts that row's reason in the footer label. The copy handlers read the
 * same list back from the held editItem and put newline-separated text on the system clipboard.
 * saveItem only calls the empty onUnload hook, so the report itself is never changed here.
 */
package org.telnevo.app.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import org.telnevo.app.objects.BatchErrorReport;
import org.telnevo.app.objects.FailedBatch;
import org.telnevo.app.ui.misc.BatchQueueRunner;
import org.telnevo.app.ui.misc.WFUIConstants;
import org.telnevo.app.utils.FxUtils;

public class FailedBatchesViewer extends FailedBatchesViewerBase {
	
	public FailedBatchesViewer(){
		// The base class's instance initializer has built every node by the time super() returns,
		// so itemsTable and reasonLabel are already non-null here.
		super();
		
		setupColumns(itemsTable);
		FxUtils.addCopyAction(reasonLabel, WFUIConstants.COPY_ICON);
	}
	
	private void setupColumns(TableView<FailedBatch> table){
		List<TableColumn<FailedBatch, ?>> columns = new ArrayList<>();
		
		TableColumn<FailedBatch, Integer> colNo = FxUtils.createIndexColumn(table, "#");
		colNo.setMinWidth(30);
		colNo.setPrefWidth(40);
		columns.add(colNo);
		
		TableColumn<FailedBatch, String> colBatchName = FxUtils.createPropertyColumn("Batch", "batchName");
		colBatchName.setMinWidth(100);
		colBatchName.setPrefWidth(200);
		columns.add(colBatchName);
		
		TableColumn<FailedBatch, String> colFailReason = FxUtils.createPropertyColumn("Fail Reason", "reason");
		colFailReason.setPrefWidth(500);
		columns.add(colFailReason);
		
		// setAll replaces the two placeholder columns added by the base class, leaving exactly
		// these three.
		table.getColumns().setAll(columns);
		table.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		
		// A null selection, as when the rows are cleared, is ignored, so the footer keeps the last
		// reason until resetView overwrites it.
		table.getSelectionModel().selectedItemProperty().addListener((o, oldV, selItem) -> {
			if(selItem == null){
				return;
			}
			
			reasonLabel.setText(selItem.getReason());
		});
	}
	
	private void resetView(){
		titleLabel.setText("Failed batch summary");
		reasonLabel.setText("Select any of the items above to see why it failed");
		summaryLabel.setText(null);
		itemsTable.getItems().clear();
	}
	
	@Override
	protected void prepareForShow(){
		// Base preparation runs first; resetView then clears labels and rows left from an earlier
		// report.
		super.prepareForShow();
		
		resetView();
	}

	@Override
	protected void copyErrors(ActionEvent event) {
		// The main area of the split button copies batch names without reasons, the same as the
		// batches-only menu item.
		this.copyToClipboard(false);
	}

	@Override
	protected void copyBatchesOnly(ActionEvent event) {
		this.copyToClipboard(false);
	}

	@Override
	protected void copyBatchesWithErrors(ActionEvent event) {
		this.copyToClipboard(true);
	}

	@Override
	protected void btnClosePressed(ActionEvent actionEvent){
		cancelEdit();
	}
	
	@Override
	protected boolean canSave(){
		return true;
	}

	protected void showBatches(BatchErrorReport batchMessage){
		// Kept in editItem so the copy actions can read the same list later.
		this.editItem = batchMessage;
		
		titleLabel.setText(this.editItem.getDescription());
		
		List<FailedBatch> failedItems = this.editItem.getList();
		int size = failedItems.size();

		// For example, 3 failures in UPDATE mode give "3 batches failed to update successfully",
		// and 1 failure in any other mode gives "1 batch failed to complete successfully".
		String failedLabel = size == 1? "batch" : "batches";
		String completedLabel = this.editItem.getMode() == BatchQueueRunner.Mode.UPDATE? "update" : "complete";
		summaryLabel.setText(String.format("%d %s failed to %s successfully", size, failedLabel, completedLabel));
		
		ObservableList<FailedBatch> tableItems = itemsTable.getItems();
		tableItems.clear();
		tableItems.addAll(failedItems);
	}

	protected void onUnload(BatchErrorReport batchMessage){
	}
	
	private void copyToClipboard(boolean includeFailReason){
		List<FailedBatch> failedItems = this.editItem.getList();
		// A null or empty list only shows a message and leaves the clipboard untouched.
		if(failedItems == null || failedItems.isEmpty()){
			getMessageBox().showMessage("No failed items to copy", "There are no failed items to copy");
			return;
		}

		StringBuilder sbFailedLinks = new StringBuilder();
		// The explicit iterator lets the loop add a newline only between entries; batches A and B
		// with reasons x and y, copied with reasons, give A, tab, x, newline, B, tab, y, with no
		// trailing newline.
		for(Iterator<FailedBatch> itrItems = failedItems.iterator(); itrItems.hasNext();){
			FailedBatch item = itrItems.next();
			sbFailedLinks.append(item.getBatchName());
			
			if(includeFailReason){
				sbFailedLinks.append("\t").append(item.getReason());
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
	protected void saveItem(BatchErrorReport editObj) {
		// onUnload is an empty hook, so saving does nothing to the report unless a subclass
		// overrides it.
		this.onUnload(editObj);
	}

	@Override
	protected void loadItem(BatchErrorReport editObj) {
		this.showBatches(editObj);
	}
}
