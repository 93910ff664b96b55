/*
 * Builds a JavaFX tree of WFTreeNode values: a hidden root item whose only child is a "Batch
 * download jobs" parent item. createHandle() sets the root, installs WFTreeCell cells that share
 * one context-menu creator, hooks the selection listener and turns on multiple selection. It then
 * returns a WFTreeHandle holding both items so callers can attach children under them. The two
 * node values are static and created once. Each call still makes new TreeItems, replaces the
 * tree's root and adds the listener again.
 */
package org.telnevo.app.ui.treeview;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

public class WFTreeInitializer2 {
	/**
	 * Both are assigned in the static block below, so every tree built by this class shares these
	 * two node values.
	 */
	private static final WFTreeNode rootNode;
	private static final WFTreeNode parentBatchNode;
	static {
		rootNode = createRootNode();
		parentBatchNode = createParentBatchNode();
	}
	
	private final TreeView<WFTreeNode> treeView;
	private final WFTreeContextMenuCreator contextMenuCreator;
	private final ChangeListener<TreeItem<WFTreeNode>> selectListener;
	
	public WFTreeInitializer2(TreeView<WFTreeNode> wftree, WFTreeContextMenuCreator contextMenuCreator, ChangeListener<TreeItem<WFTreeNode>> selectListener) {
		this.treeView = wftree;
		this.contextMenuCreator = contextMenuCreator;
		this.selectListener = selectListener;
	}
	
	public WFTreeHandle createHandle() {
		final TreeItem<WFTreeNode> rootItem = new TreeItem<>(rootNode);
		final TreeItem<WFTreeNode> parentBatchItem = new TreeItem<>(parentBatchNode);
		
		treeView.setRoot(rootItem);
		treeView.getRoot().getChildren().add(parentBatchItem);
		treeView.setEditable(false);
		// The root only groups the parent item, so hiding it makes the parent item the visible top
		// level.
		treeView.setShowRoot(false);
		treeView.setEditable(true);
		treeView.setCellFactory((tree) -> new WFTreeCell(contextMenuCreator));
		
		MultipleSelectionModel<TreeItem<WFTreeNode>> selectionModel = treeView.getSelectionModel();
		selectionModel.selectedItemProperty().addListener(selectListener);
		// In multiple mode the listener above reports only the most recently selected item; the
		// full set comes from the selection model's selected items.
		selectionModel.setSelectionMode(SelectionMode.MULTIPLE);
		
		return new WFTreeHandle(rootItem, parentBatchItem);
	}

	private static WFTreeNode createRootNode() {
		return new RootTreeNode("Root");
	}
	
	private static WFTreeNode createParentBatchNode() {
		return new ParentBatchTreeNode("Batch download jobs");
	}
}
