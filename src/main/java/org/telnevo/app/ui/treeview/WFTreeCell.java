/*
 * Draws each tree node (batch, category, parent-batch, root) with an icon, text and a context menu
 * chosen by node type. It also moves tree items onto category or parent-batch nodes, either by
 * drag and drop or by a click-to-move mode. For batch nodes the cell keeps one listener, moved on
 * every update, so status icons follow batch events; icon changes always run on the FX thread. A
 * move detaches the items from their parents, adds them to the target, re-sorts the target through
 * the app's tree handle and selects them again. Move mode and the pending move list are static, so
 * all cells share them.
 */
package org.telnevo.app.ui.treeview;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.objects.WFDownloadItem;

public class WFTreeCell extends TreeCell<WFTreeNode> {

    /**
     * Drag start puts this format on the dragboard, and the over, entered and drop handlers ignore
     * boards without it, so drags from outside the tree are never accepted.
     */
    private static final DataFormat nodeDataFormat = new DataFormat("application/x-java-wftree-object");
    /**
     * This style is applied when a valid drop or move target is entered and removed on exit.
     */
    private final String highlightStyle = "-fx-background-color: yellow; " +
                                            "-fx-border-color: #eea82f; " + 
                                            "-fx-border-width: 2 2 2 2;";

    private static final boolean DEBUG_FLAG = false;

    private static final Image iconRunning = new Image("/app_icons/boxes-green-16x16.png", false);
    private static final Image iconStopped = new Image("/app_icons/boxes-red-16x16.png", false);
    private static final Image iconIdle = new Image("/app_icons/boxes-16x16.png", false);
	private static final Image iconBusy = new Image("/app_icons/box_anim-48x48.gif", false); 

	private static final Image folderClosedIcon = new Image("/app_icons/folder-16x16.png", false);
	private static final Image folderOpenIcon = new Image("/app_icons/folder-open-16x16.png", false);

	private final ImageView imageView = new ImageView();	
	private WFDownloadBatch.BatchListener batchListener;

	/**
	 * Supplies the batch, category and root menus that the update methods attach by node type.
	 */
	private final WFTreeContextMenuCreator contextMenuCreator;

	public WFTreeCell(WFTreeContextMenuCreator contextMenuProvider) {
		this.imageView.setFitWidth(16);
		this.imageView.setFitHeight(16);

		setGraphic(this.imageView);

		createListener();
		registerDragHandlers();
        registerMouseHandlers();

		this.contextMenuCreator = contextMenuProvider;
	}

    @Override
	public void updateItem(final WFTreeNode item, final boolean empty) {
        updateNode(item, empty);
    }

	public void updateNode(WFTreeNode node, boolean empty) {
	    // This must come before super.updateItem, because getItem() still holds the previous node
	    // whose batch carries the listener.
	    detachBatchListener();

	    // just in case
	    setContextMenu(null);

        // Only empty cells clear the icon here. Non-empty nodes set their own icon in the type
        // branches below.
        if (empty) {
            this.imageView.setImage(null);
        }

        // A null node only updates the base cell and clears the text.
        if (node == null) {
            super.updateItem(node, empty);
            setText(null);
            return;
        }

        // Dispatch is by type. A type matching none of the four checks returns without calling
        // super.updateItem.
        if (node.getType() == WFTreeNodeType.BATCH) { 
            updateBatchNode((BatchTreeNode)node, empty);
            return;
        } 

        if (node.getType() == WFTreeNodeType.CATEGORY) {
            updateCategoryNode((CategoryTreeNode)node, empty);
            return;
        }

        if (node.getType() == WFTreeNodeType.PARENT_BATCH) {
            updateParentNode(node, empty);
            return;
        }

        // ROOT is drawn like the parent-batch node but gets no context menu, because
        // updateParentNode only sets a menu for PARENT_BATCH.
        if (node.getType() == WFTreeNodeType.ROOT) {
            updateParentNode(node, empty);
            return;
        }
	}

    private void updateBatchNode(BatchTreeNode node, boolean empty) {
        WFDownloadBatch m = node.getBatch();

	    attachBatchListener(m, empty);

	    // in case we are called from the listener, we don't want to arrive in a random thread
	    refreshIcon(m);

	    super.updateItem(node, empty);
	    if (empty) {
	        setText(null);
	    } else {
	        // A non-empty batch node must hold a batch here, because its toString supplies the
	        // text.
	        setText(m.toString());
	    }

        setContextMenu(contextMenuCreator.getBatchMenu());
    }

    private void updateCategoryNode(CategoryTreeNode node, boolean empty) {
        // The folder icon reads getTreeItem().isExpanded(), so an expanded category shows the open
        // folder.
        updateFolderIcon();

        super.updateItem(node, empty);
	    if (empty) {
	        setText(null);
	    } else {
	        setText(node.getName());
	    }

        setContextMenu(contextMenuCreator.getCategoryMenu());
    }

    private void updateParentNode(WFTreeNode node, boolean empty) {
        updateParentFolderIcon();

        super.updateItem(node, empty);
	    if (empty) {
	        setText(null);
	    } else {
	        setText(node.getName());
	    }

        if (node == null) return;

        if (node.getType() == WFTreeNodeType.PARENT_BATCH) {
            setContextMenu(contextMenuCreator.getRootMenu());
        }
    }

	private void detachBatchListener() {
	    WFTreeNode node = getItem();

        if (node == null) return;
		
        if (node.getType() != WFTreeNodeType.BATCH) return;

		WFDownloadBatch m = ((BatchTreeNode)node).getBatch();
		if (m != null) m.removeListener(this.batchListener);

	}

	private void attachBatchListener(WFDownloadBatch m, boolean empty) {
	    // addListenerIfAbsent keeps repeated updates for the same batch from adding a second
	    // listener.
	    if (!empty) m.addListenerIfAbsent(batchListener);
	}

	// may be called from any thread, the icon is always set on the ui thread
    private void refreshIcon(WFDownloadBatch batch) {
        if (Platform.isFxApplicationThread()) {
        
            applyIcon(batch);
        
        } else {
        
            Platform.runLater(() -> applyIcon(batch));
        }
    }

    private void applyIcon(WFDownloadBatch batch) {
        // Suspended wins over running, matching BatchItemTreeCell's icon order.
        if (batch.isSuspended()) {

            this.imageView.setImage(iconBusy);

        } else if (batch.isRunning()) {

            this.imageView.setImage(iconRunning);

        } else {

            this.imageView.setImage(iconIdle);
        }
    }

    private void updateFolderIcon() {	    
        if (Platform.isFxApplicationThread()) {
        
            applyFolderIcon();
        
        } else {
        
            Platform.runLater(() -> applyFolderIcon());
        }
    }

    private void applyFolderIcon() {
        if (getTreeItem().isExpanded()) {

            this.imageView.setImage(folderOpenIcon);

        } else {

            this.imageView.setImage(folderClosedIcon);
        }
    }

    private void updateParentFolderIcon() {
        // This behaves the same as updateFolderIcon: the parent and root entries use the same open
        // or closed folder icons.
        if (Platform.isFxApplicationThread()) {
        
            applyFolderIcon();
        
        } else {
        
            Platform.runLater(() -> applyFolderIcon());
        }
    }

    private void applyFolderIconNow() {
        if (getTreeItem().isExpanded()) {

            this.imageView.setImage(folderOpenIcon);

        } else {

            this.imageView.setImage(folderClosedIcon);
        }
    }

	private void createListener() {
	    // Only start, finish and update events change what the cell shows, so only those callbacks
	    // refresh the icon.
	    this.batchListener = new WFDownloadBatch.BatchListener() {

            @Override
            public void onUpdateStarted(WFDownloadBatch batch) {
                refreshIcon(batch);
            }

            @Override
            public void onUpdateFinished(WFDownloadBatch batch) {
                refreshIcon(batch);
            }

            @Override
            public void onStarted(WFDownloadBatch batch, int i) {
                refreshIcon(batch);
            }

            @Override
            public void onFinished(WFDownloadBatch batch, int i, int j, int k) {
                refreshIcon(batch);
            }

            // these are ignored here
			@Override
			public void onProgress(WFDownloadBatch batch, int i, int j, int k) { }
			@Override
			public void onItemsRemoved(WFDownloadBatch batch, List<WFDownloadItem> items) { }
			@Override
			public void onItemsAdded(WFDownloadBatch batch, List<WFDownloadItem> items) { }
			@Override
			public void onItemsCleared(WFDownloadBatch batch) { }
			@Override
			public void onConcurrencyChanged(WFDownloadBatch batch, int i, int j) { }
	        
	    };
	}

    private void registerDragHandlers() {
        // initiate drag
        setOnDragDetected((event) -> {
            // Empty cells start no drag. The parent-batch entry cannot be dragged, and a root node
            // may start a drag but moveItems then refuses it.
            WFTreeNode node = getItem();
            if (node == null) return;

            System.out.println("tree item dragged: " + node.getName());

            if (node.getType() == WFTreeNodeType.PARENT_BATCH) return;

            Dragboard board = startDragAndDrop(TransferMode.MOVE);
            ClipboardContent content = new ClipboardContent();
            content.put(nodeDataFormat, "wftreeitem-move");   // just dummy data
            board.setContent(content);

            // The cell's own snapshot is used as the drag image.
            board.setDragView(snapshot(null, null));
        });

        // detect what is dragged over us
        setOnDragOver((event) -> {
            // JavaFX only delivers a drop to a node that accepted the transfer during drag-over,
            // so category and parent-batch cells are the only drop targets.
            Dragboard board = event.getDragboard();
            if (!board.hasContent(nodeDataFormat)) return;
            
            WFTreeNode node = getItem();
            if (node == null) return;

            if (node.getType() == WFTreeNodeType.CATEGORY || 
                node.getType() == WFTreeNodeType.PARENT_BATCH) {
                
                event.acceptTransferModes(TransferMode.MOVE);
            }
        });

        // detect what is dragged over us
        setOnDragEntered((event) -> {
            Dragboard board = event.getDragboard();
            if (!board.hasContent(nodeDataFormat)) return;
            
            WFTreeNode node = getItem();
            if (node == null) return;

            if (node.getType() == WFTreeNodeType.CATEGORY || 
                node.getType() == WFTreeNodeType.PARENT_BATCH) {
                
                event.acceptTransferModes(TransferMode.MOVE);
                setStyle(highlightStyle);
            }
        });

        // clear the highlight
        setOnDragExited((event) -> {
            setStyle("");
        });

        setOnDragDropped((event) -> {

            Dragboard board = event.getDragboard();
            boolean success = false;
            // A foreign board returns without setDropCompleted, so the drop is reported as not
            // completed.
            if (!board.hasContent(nodeDataFormat)) return;

            // What moves is the current tree selection, not the dragboard payload.
            success = moveSelectedItems();

            event.setDropCompleted(success);
            event.consume();
        });
    }

    private boolean moveSelectedItems() {
        return moveItems(null);
    }

    /**
     * A null list means the tree's current selection. A first pass rejects the whole move,
     * returning false, if any item is a root node, the target itself, or an ancestor of the
     * target. For example, dropping the selection [CatA] onto CatA/Sub stops, because walking up
     * from Sub reaches CatA. An empty list moves nothing and returns true.
     */
    private boolean moveItems(List<TreeItem<WFTreeNode>> items) {
        TreeView<WFTreeNode> treeView = getTreeView();
        TreeItem<WFTreeNode> target = getTreeItem();

        List<TreeItem<WFTreeNode>> children = items != null ? items : 
            treeView.getSelectionModel().getSelectedItems();

        boolean stop = false;

        if (children != null && !children.isEmpty()) {
            for (TreeItem<WFTreeNode> child : children) {
                WFTreeNode node = child.getValue();

                if (node.getType() == WFTreeNodeType.ROOT) {

                    stop = true;
                    break;
                }

                if (child == target || isDescendant(child, target)) {

                    stop = true;
                    break;
                }
            }

            if (!stop) {
                // The list is copied because the live selection, or the shared moveSources list,
                // changes while items are removed and the selection is cleared.
                List<TreeItem<WFTreeNode>> items2 = new ArrayList<TreeItem<WFTreeNode>>(children);

                for (TreeItem<WFTreeNode> child : items2) {
                    // Every item leaves its old parent before any is added, so no item ever sits
                    // under two parents.
                    child.getParent().getChildren().remove(child);
                }
                
                // set all at the end (one tree modification)
                target.getChildren().addAll(items2);

                // clear selection since it is no longer valid
                treeView.getSelectionModel().clearSelection();

                // The target is re-sorted with the handle's current comparator mode, after the
                // items are added and before they are selected again.
                TelneVoApp.getMainUi().getTreeHandle().sortChildrenDefault(target);

                // restore selected
                for (TreeItem<WFTreeNode> child : items2) {
                    treeView.getSelectionModel().select(child);
                }
            }
        }

        return !stop;
    }

    /**
     * This list is shared by all cells. It is filled when a move target is entered and cleared on
     * exit or after a click.
     */
    private final static List<TreeItem<WFTreeNode>> moveSources = new ArrayList<>();

    private void registerMouseHandlers() {
        setOnMouseEntered((event) -> {
            // The selection is captured only while move mode is on and the pointer is over a
            // category or parent-batch cell.
            if (!isMoveMode()) return;

            WFTreeNode node = getItem();
            if (node == null) return;

            if (node.getType() == WFTreeNodeType.CATEGORY  ||
                node.getType() == WFTreeNodeType.PARENT_BATCH) {

                moveSources.clear();
                moveSources.addAll(getTreeView().getSelectionModel().getSelectedItems());

                // nodes marked for move mode and hovering over a target 
                setStyle(highlightStyle);
            }
        });

        setOnMouseExited((event) -> {
            setStyle("");
            moveSources.clear();
        });

        setOnMouseClicked((event) -> {

            // A click on a non-target cell passes an empty moveSources list, so nothing moves.
            // Either way, the finally block always ends move mode, so any click ends it.
            if (isMoveMode()) {

                try {
                    moveItems(moveSources);
                } finally {

                    setMoveMode(false);
                    moveSources.clear();

                    setStyle("");
                }
            }
        });
    }

    
    /**
     * Walks up from the target's parent, not from the target itself; moveItems checks child ==
     * target separately. For a target at root/CatA/Sub with source CatA, the walk visits CatA and
     * returns true. For an unrelated source it runs past root to null and returns false.
     */
    private static boolean isDescendant(TreeItem<WFTreeNode> source, TreeItem<WFTreeNode> target) {
        TreeItem<WFTreeNode> iter = target;
        do {
            iter = iter.getParent();
            if (source == iter) return true;

        } while (iter != null);

        return false;
    }

    public static boolean isMoveMode() {
        return moveMode;
    }

    /**
     * The flag is read by the mouse handlers. The click handler resets it to false after any
     * click.
     */
    public static void setMoveMode(boolean val) {
        moveMode = val;
    }

    /**
     * Static, so one move mode is shared by every cell and every tree.
     */
    private static boolean moveMode = false;
}
