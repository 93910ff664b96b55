/*
 * Sets up a JavaFX tree of WFDownloadBatch values. One shared root batch named "All Batches" is
 * created when the class loads. configure() installs the given context menu, that root, a cell
 * factory that builds a BatchItemTreeCell for each cell, and the selection listener. Each call to
 * configure() adds the listener again, so it belongs once per tree.
 */
package org.telnevo.app.ui.treeview;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.telnevo.app.objects.WFDownloadBatch;

public class WFTreeInitializer {
	/**
	 * Static, so every tree configured here shows this same batch object under a fresh TreeItem.
	 */
	public static final WFDownloadBatch rootBatch = createRootBatch();
	
	private final TreeView<WFDownloadBatch> treeView;
	private final ContextMenu contextMenu;
	private final ChangeListener<TreeItem<WFDownloadBatch>> selectListener;
	
	public WFTreeInitializer(TreeView<WFDownloadBatch> wftree, ContextMenu contextMenu, ChangeListener<TreeItem<WFDownloadBatch>> selectListener) {
		this.treeView = wftree;
		this.contextMenu = contextMenu;
		this.selectListener = selectListener;
	}
	
	public void configure() {
		treeView.setContextMenu(contextMenu);
		treeView.setRoot(new TreeItem<WFDownloadBatch>(rootBatch));
		treeView.setEditable(false);
		treeView.setShowRoot(true);
		treeView.setEditable(true);
		treeView.setCellFactory((tree) -> new BatchItemTreeCell());
		treeView.getSelectionModel().selectedItemProperty().addListener(selectListener);
	}

	private static WFDownloadBatch createRootBatch() {
		WFDownloadBatch batch = new WFDownloadBatch();
		batch.setBatchName("All Batches");
		return batch;
	}
}
