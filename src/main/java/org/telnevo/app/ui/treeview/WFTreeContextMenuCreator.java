/*
 * Builds and caches the JavaFX context menus for the download tree: one for a batch node, one for
 * the tree root, one for a category node and one for a multi-item selection. Actions that need a
 * target read the current selection from mainUI.getBatchTreeNodes() at the moment they fire, and
 * they pass the actual work to WFMainUI. The batch, root and category menus refill their item
 * lists each time they open. When more than one tree item is selected, they show a smaller set of
 * bulk actions built by createSharedMenuItems instead. The move-to-category submenu is filled from
 * BatchCategory.getAllCategories() each time it opens and is reset when it closes. Rename and
 * removal dialogs are posted with Platform.runLater, so they run after the menu's action event has
 * finished.
 */
package org.telnevo.app.ui.treeview;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.objects.BatchCategory;
import org.telnevo.app.objects.BatchProperties;
import org.telnevo.app.ui.BatchItemPropertiesEditBox;
import org.telnevo.app.ui.MessageDialogBox;
import org.telnevo.app.ui.WFMainUI;

/**
 * Creates context menus for the download tree. Different menus are created
 * for different parts of the tree therefore there are multiple methods for
 * instantiating context menus.
 */
public class WFTreeContextMenuCreator {

    private static final Logger LOGGER = Logger.getLogger(WFTreeContextMenuCreator.class.getName());

    /**
     * Every action below ends in a call on this UI object, and the selection is always read from
     * its batch tree.
     */
    private final WFMainUI mainUI;
    /**
     * Each menu field stays null until its getter first runs and is then reused, so listeners are
     * attached to it only once.
     */
    private ContextMenu batchMenu;
    private ContextMenu rootMenu;
    private ContextMenu categoryMenu;
    private ContextMenu selectionMenu;
    private List<MenuItem> sharedMenuItems;

    /**
     * Only stores the UI; no menu is built until one of the getters is called.
     */
    public WFTreeContextMenuCreator(WFMainUI mainUI) {
        this.mainUI = mainUI;
    }

    /**
     * Shows the message through WFMainUI's showMessage, using the same title and text shape that
     * the batch actions use when nothing suitable is selected.
     */
    private void showAlert(String alertTitle, String alertView) {

        mainUI.showMessage( alertTitle, alertView );
    }

    /**
     * Builds the batch menu on the first call and returns the same instance after that. Repeated
     * right-clicks therefore reuse one ContextMenu, and its onShowing handler refreshes it each
     * time.
     */
    public ContextMenu getBatchMenu() {

        if ( batchMenu == null ) {
            batchMenu = createBatchMenu();
        }
        return batchMenu;
    }

    /**
     * Builds the root menu on first request and caches it in the same way as getBatchMenu.
     */
    public ContextMenu getRootMenu() {

        if ( rootMenu == null ) {
            rootMenu = createRootMenu();
        }

        return rootMenu;
    }

    /**
     * Builds the category menu on first request and caches it in the same way as getBatchMenu.
     */
    public ContextMenu getCategoryMenu() {

        if ( categoryMenu == null ) {
            categoryMenu = createCategoryMenu();
        }

        return categoryMenu;
    }

    /**
     * Builds the multi-selection menu on first request and caches it in the same way as
     * getBatchMenu.
     */
    public ContextMenu getSelectionMenu() {

        if ( selectionMenu == null ) {
            selectionMenu = createSelectionMenu();
        }

        return selectionMenu;
    }

    /**
     * Builds the shared bulk-action list once and caches it in sharedMenuItems.
     */
    private List<MenuItem> getSharedMenuItems() {

        if ( sharedMenuItems == null ) {
            sharedMenuItems = createSharedMenuItems();
        }

        return sharedMenuItems;
    }

    /**
     * Assembles the menu for a single batch node. It keeps two lists: list holds the full
     * single-batch actions, and shared holds this menu's own bulk actions. The onShowing handler
     * picks one of the two depending on how many items are selected.
     */
    private ContextMenu createBatchMenu() {

        List<MenuItem> list = new ArrayList<>();
        // This menu gets its own set of shared items from a fresh createSharedMenuItems call, so
        // its bulk items and their handlers are separate objects from the ones in the root and
        // category menus.
        List<MenuItem> shared = createSharedMenuItems();
        ContextMenu contextMenu = new ContextMenu();

        MenuItem openFolderItem = new MenuItem( "Open Folder" );
        MenuItem renameItem = new MenuItem( "Rename" );
        MenuItem removeItem = new MenuItem( "Remove" );
        MenuItem exportItem = new MenuItem( "Export" );
        MenuItem changeLocationItem = new MenuItem( "Change location" );
        MenuItem propertiesItem = new MenuItem( "Properties" );

        Menu queuedRunMenu = new Menu( "Queued batch run" );
        RadioMenuItem skipItem = new RadioMenuItem( "Skip during batch-run" );
        RadioMenuItem dontSkipItem = new RadioMenuItem( "Do not skip" );
        MenuItem updateResumeRunItem = new MenuItem( "Resume update-run from here" );
        MenuItem resumeBatchRunItem = new MenuItem( "Resume batch-run from here" );

        // Putting both radio items in one toggle group makes selecting one deselect the other, so
        // exactly one skip state shows once the submenu has been synced.
        ToggleGroup runSkipToggle = new ToggleGroup();

        skipItem.setToggleGroup( runSkipToggle );
        dontSkipItem.setToggleGroup( runSkipToggle );

        queuedRunMenu.getItems().addAll( skipItem, dontSkipItem,
                new SeparatorMenuItem(),
                updateResumeRunItem,
                resumeBatchRunItem );

        // Each call returns an independent submenu with its own show and hide handlers.
        Menu moveToMenu = createMoveToCategoryMenu();

        list.add( openFolderItem );
        list.add( renameItem );
        list.add( removeItem );
        list.add( exportItem );
        list.add( changeLocationItem );
        list.add( queuedRunMenu );
        list.add( moveToMenu );
        list.add( new SeparatorMenuItem() );
        list.add( propertiesItem );
        


        // The Debug submenu is appended to list before the menu is filled, so it also comes back
        // on every later showing that uses the full list.
        if ( TelneVoApp.isDebugMode() ) {
            addDebugMenu( list );
        }

        contextMenu.getItems().addAll( list );

        // With more than one selected item only the shared bulk actions are shown
        contextMenu.setOnShowing( e -> {
            // The items are cleared and refilled on every opening. For example, with three batches
            // selected the menu shows only Remove selected, Move to category, Change batch
            // locations and Queued batch run. With one item selected or none, it shows the full
            // list.
            ObservableList<MenuItem> items = contextMenu.getItems();
            items.clear();

            MultipleSelectionModel<TreeItem<WFTreeNode>> selectionModel = mainUI.getBatchTreeNodes().getSelectionModel();
            List<TreeItem<WFTreeNode>> list2 = selectionModel.getSelectedItems();

            if ( list2 != null && list2.size() > 1 ) {
                items.addAll( shared );
            }
            else {
                items.addAll( list );
            }
        } );

        // Reads the current skip state from mainUI each time the submenu appears, so the radio
        // buttons reflect changes made elsewhere, such as through the bulk skip action. If the
        // first selected item is not a batch, the radios keep their last state.
        queuedRunMenu.setOnShown( e -> {
            TreeView<WFTreeNode> treeView = mainUI.getBatchTreeNodes();
            WFDownloadBatch batch = getSelectedBatch( treeView );
            if ( batch != null ) {
                
                if (mainUI.isSkippedInBatchRun(batch))
                    skipItem.setSelected(true);
                else dontSkipItem.setSelected(true);
            }
        } );

        openFolderItem.setOnAction( e -> {

            // getSelectedBatch returns the batch of the first selected item, or null if that item
            // is not a batch node.
            WFDownloadBatch batch = getSelectedBatch( mainUI.getBatchTreeNodes() );
            mainUI.openBatchFolder( batch );
        } );

        changeLocationItem.setOnAction( e -> {
            WFDownloadBatch batch = getSelectedBatch( mainUI.getBatchTreeNodes() );
            if ( batch != null ) {
                mainUI.changeBatchLocation( batch );
            }
            else {
                showAlert( "No batch item selected", "You have not selected a batch item" );
            }
        } );

        // The skip and don't-skip radios change only the first selected batch; bulk skipping goes
        // through the shared items instead.
        skipItem.setOnAction( e -> {
            WFDownloadBatch batch = getSelectedBatch( mainUI.getBatchTreeNodes() );
            if ( batch != null ) {
                mainUI.skipBatch( batch );
            }
            else {
                showAlert( "No batch item selected", "You have not selected a batch item" );
            }
        } );

        dontSkipItem.setOnAction( e -> {
            WFDownloadBatch batch = getSelectedBatch( mainUI.getBatchTreeNodes() );
            if ( batch != null ) {
                mainUI.unskipBatch( batch );
            }
            else {
                showAlert( "No batch item selected", "You have not selected a batch item" );
            }
        } );

        updateResumeRunItem.setOnAction( e -> {
            // Passes the tree item itself rather than the batch, so WFMainUI can resume the queued
            // update from that position in the tree.
            TreeItem<WFTreeNode> treeItem = getSelectedTreeItem( mainUI.getBatchTreeNodes() );
            WFTreeNode treeNode = treeItem.getValue();
            if ( treeNode.getType() == WFTreeNodeType.BATCH ) {
                mainUI.resumeUpdateRunFrom( treeItem );
            }
            else {
                showAlert( "No batch item selected", "You have not selected a batch item" );
            }
        } );

        // Works like the update-run resume, but starts the queued batch run from the selected
        // batch's position.
        resumeBatchRunItem.setOnAction( e -> {
            TreeItem<WFTreeNode> treeItem = getSelectedTreeItem( mainUI.getBatchTreeNodes() );
            WFTreeNode treeNode = treeItem.getValue();
            if ( treeNode.getType() == WFTreeNodeType.BATCH ) {
                mainUI.resumeBatchRunFrom( treeItem );
            }
            else {
                showAlert( "No batch item selected", "You have not selected a batch item" );
            }
        } );

        renameItem.setOnAction( e ->{
            
            TreeItem<WFTreeNode> item = getSelectedTreeItem( mainUI.getBatchTreeNodes() );
            if (item != null){
                WFTreeNode node = item.getValue();
                if (node.getType()== WFTreeNodeType.BATCH){
                    WFDownloadBatch batch = ((BatchTreeNode)node).getBatch();
                    if ( batch != null){
                        // The input dialog is deferred with runLater so it opens after this menu
                        // action has been handled, rather than inside the action event.
                        Platform.runLater( () -> {
                        String currentName = batch.getBatchName();
                        String newName = mainUI.getInputBox().askInput(TelneVoApp.getPrimaryWindow(), "Enter value...", "Enter new name for the batch: ", currentName, false, null);
                        // Names that are null or only whitespace are ignored, and a valid name is
                        // stored trimmed; for example, "  Photos " becomes "Photos". The tree is
                        // marked dirty only when the name actually gets set.
                        if (newName != null && ( !newName.trim().isEmpty() ) ){
                            mainUI.setDirty(true);
                        batch.setBatchName(newName.trim());
                        // Resetting the value forces the cell to re-render
                        item.setValue(null);
                        item.setValue(node);
                        // Re-sorts the siblings under the parent, because the new name can change
                        // the batch's position when sorting by name. redrawItem then refreshes the
                        // whole tree view.
                        refreshTreeItem(item.getParent());
                        redrawItem(item);
                        }                      
                        } );
                    }
                }
                else {
                    showAlert( "No batch item selected", "You have not selected a batch item" );
                }

            }                
            else {
                showAlert( "No batch item selected", "You have not selected a batch item" );
            }            
        } );
        
        
        removeItem.setOnAction( e -> {            
            TreeItem<WFTreeNode> item = getSelectedTreeItem( mainUI.getBatchTreeNodes() );
            if ( item != null ) {
                WFTreeNode node = item.getValue();
                if ( node.getType() == WFTreeNodeType.BATCH ) {
                    WFDownloadBatch batch = ((BatchTreeNode)node).getBatch();
                    if ( batch != null ) {
                        // Removal asks up to two questions. The second appears only for a batch
                        // that isn't complete, and it overwrites result, so answering anything
                        // other than yes to either one cancels.
                        Platform.runLater( () -> {
                            int result = mainUI.askConfirm( "Confirm batch removal",
                                    "Are you sure you want to remove batch '" + batch.getBatchName() 
                                            + "'? Only the batch information will be removed and your downloads "
                                            + "will remain intact." );

                            if ( result == MessageDialogBox.RESULT_YES ) {

                                if ( !batch.isCompleted() ) {
                                    result = mainUI.askConfirm( "Oops! Batch not finished yet.", "Oops! I noticed that this batch has some unfinished downloads. Still want to remove?" );
                                }

                                if ( result == MessageDialogBox.RESULT_YES ) {
                                    // removeBatchItem receives the tree item, not the batch; the
                                    // first prompt tells the user that downloaded files are kept.
                                    mainUI.removeBatchItem( item );
                                }
                            }
                        } );
                    }
                    else {
                        showAlert( "No batch item selected", "You have not selected a batch item" );
                    }
                }
            }
        } );
        
        // Unlike the other actions, this one does not read the tree selection; it exports whatever
        // WFMainUI treats as the current batch.
        exportItem.setOnAction( e -> mainUI.exportCurrentBatch() );
        
        propertiesItem.setOnAction( e -> {
            WFDownloadBatch batch = getSelectedBatch( mainUI.getBatchTreeNodes() );
            if ( batch != null ) {
                
                BatchItemPropertiesEditBox box = mainUI.getBatchPropertiesEditBox();

                // The batch's state is copied into a BatchProperties object for the edit box, and
                // it is written back with applySaveObject only when the box reports isSettled()
                // after showAndWaitFor returns.
                BatchProperties props = batch.createSaveObject();

                box.showAndWaitFor( TelneVoApp.getPrimaryWindow(), "Edit download batch properties", props );

                if ( box.isSettled() ) {
                    batch.applySaveObject( props );
                    // After applying the edits, the batch is shown again and the tree is marked as
                    // having unsaved changes.
                    mainUI.showBatch( batch );
                    mainUI.setDirty(true);
                }
            }
            else {
                showAlert( "No batch item selected", "You have not selected a batch item" );
            }
        } );
        
                

        return contextMenu;
    }

    /**
     * Builds a "Move to category" submenu whose entries are created only when it opens, so
     * categories added since the last opening are included.
     */
    private Menu createMoveToCategoryMenu() {

        final Menu moveToMenu = new Menu( "Move to category" );
        // Placeholder so the submenu arrow is shown before the categories are filled in
        final MenuItem dum = new MenuItem();
        moveToMenu.getItems().add( dum );

        // With a non-empty selection, one entry per category is built for the items selected now.
        // With no selection, the submenu is left empty.
        moveToMenu.setOnShowing( e -> {

            TreeView<WFTreeNode> treeView = mainUI.getBatchTreeNodes();
            MultipleSelectionModel<TreeItem<WFTreeNode>> selectionModel = treeView.getSelectionModel();
            List<TreeItem<WFTreeNode>> list = selectionModel.getSelectedItems();

            if ( list != null && !list.isEmpty() ) {

                populateMoveMenu( moveToMenu, list );
            }
            else {
                moveToMenu.getItems().clear();
            }
        } );

        // After the submenu closes, its entries are dropped and the placeholder is put back, so
        // the next opening rebuilds the category list from scratch.
        moveToMenu.setOnHidden( e -> {
            moveToMenu.getItems().clear();
            moveToMenu.getItems().add( dum );
        } );

        return moveToMenu;
    }
    
    /**
     * Re-sorts the children of the given tree item with the tree handle's default sort; both
     * rename actions call it with the renamed item's parent.
     */
    private void refreshTreeItem(TreeItem<WFTreeNode> treeItem){
        mainUI.getTreeHandle().sortChildrenDefault(treeItem);
    }

    /**
     * Assembles the menu for the tree root: category creation, bulk removal, sort mode, queued
     * runs across all batches, URL-based reorganisation and batch statistics.
     */
    private ContextMenu createRootMenu() {
        
            List<MenuItem> list = new ArrayList<>();
            // As in the batch menu, this menu gets its own copy of the shared bulk items for when
            // several tree items are selected.
            List<MenuItem> shared = createSharedMenuItems();
        ContextMenu contextMenu = new ContextMenu();

        MenuItem addCategoryItem = new MenuItem( "Add new category" );
        MenuItem removeCompletedBatchesItem = new MenuItem( "Remove completed batches" );
        MenuItem removeAllItem = new MenuItem( "Remove all entries" );

        Menu sortModeMenu = new Menu( "Sort mode" );
        RadioMenuItem unsortedItem = new RadioMenuItem( "Default (unsorted)" );
        RadioMenuItem nameAscItem = new RadioMenuItem( "Name (ascending)" );
        RadioMenuItem nameDescItem = new RadioMenuItem( "Name (descending)" );

        ToggleGroup toggleGroup = new ToggleGroup();
        unsortedItem.setToggleGroup( toggleGroup );
        nameAscItem.setToggleGroup( toggleGroup );
        nameDescItem.setToggleGroup( toggleGroup );

        sortModeMenu.getItems().addAll( unsortedItem, nameAscItem, nameDescItem );

        Menu runAllBatchesMenu = new Menu( "Run all batches" );
        MenuItem startEachItem = new MenuItem( "Start each batch" );
        MenuItem updateEachItem = new MenuItem( "Update each batch" );
        MenuItem editStartSettingsItem = new MenuItem( "Edit settings" );

        // Update each batch is listed before Start each batch, followed by a separator and the
        // settings entry.
        runAllBatchesMenu.getItems().addAll( updateEachItem, startEachItem,
                new SeparatorMenuItem(), editStartSettingsItem );

        MenuItem btReset = new MenuItem( "Stop current batch run" );

        Menu tripleMenu = new Menu( "Batch reorganization" );
        MenuItem renameByUrlItem = new MenuItem( "Quickly rename all batches using their source URLs" );
        MenuItem reorgByUrlItem = new MenuItem( "Categorize batches into folders by website/URL" );
        MenuItem moveBatchLocationToMatch = new MenuItem( "Move batch locations physically to match current structure");
        MenuItem batchStatsItem = new MenuItem("Batch stats");

        tripleMenu.getItems().addAll( renameByUrlItem, reorgByUrlItem );

        list.add( addCategoryItem );
        list.add( removeCompletedBatchesItem );
        list.add( removeAllItem );
        list.add( new SeparatorMenuItem() );
        list.add( sortModeMenu );
        list.add( new SeparatorMenuItem() );
        list.add( runAllBatchesMenu );
        list.add( btReset );
        list.add( new SeparatorMenuItem() );
        list.add( tripleMenu );
        list.add( batchStatsItem );
        
        
        
        contextMenu.getItems().addAll( list );

        // On every opening, the visible list is chosen by selection size, as in the batch menu.
        // The sort-mode radios are then synced with the comparator's current mode. A mode other
        // than the three listed here leaves the radios as they were.
        contextMenu.setOnShowing( e -> {
            
            ObservableList<MenuItem> items = contextMenu.getItems();
            items.clear();
            
              
            MultipleSelectionModel<TreeItem<WFTreeNode>> modelScreening = mainUI.getBatchTreeNodes().getSelectionModel();
            List<TreeItem<WFTreeNode>> selItems = modelScreening.getSelectedItems();

            if ( selItems != null && (selItems.size() > 1)) {
                items.addAll( shared );
            }
            else {
                items.addAll( list );
            }


            WFTreeItemComparator.Mode mode = mainUI.getTreeHandle().getComparator().getMode();

            if ( mode == WFTreeItemComparator.Mode.UNSORTED ) {
                unsortedItem.setSelected( true );
            }
            else if ( mode == WFTreeItemComparator.Mode.NAME_ASC ) {
                nameAscItem.setSelected( true );
            }
            else if ( mode == WFTreeItemComparator.Mode.NAME_DESC ) {
                nameDescItem.setSelected( true );
            }

        } );

        // These root actions act on the whole tree through WFMainUI and do not read the selection.
        addCategoryItem.setOnAction( e -> mainUI.addNewCategory() );

        removeCompletedBatchesItem.setOnAction( e -> mainUI.confirmRemoveCompleted() );

        removeAllItem.setOnAction( e -> mainUI.confirmRemoveAll() );

        // Each sort radio sets the comparator mode and then re-sorts the whole tree through
        // applySortMode.
        unsortedItem.setOnAction( e -> applySortMode( WFTreeItemComparator.Mode.UNSORTED ) );

        nameAscItem.setOnAction( e -> applySortMode( WFTreeItemComparator.Mode.NAME_ASC ) );

        nameDescItem.setOnAction( e -> applySortMode( WFTreeItemComparator.Mode.NAME_DESC ) );

        // Starts a queued update over all batches, in contrast to startQueuedRun on the next
        // entry.
        updateEachItem.setOnAction( e -> mainUI.startQueuedUpdate() );

        startEachItem.setOnAction( e -> mainUI.startQueuedRun() );

        btReset.setOnAction( e -> mainUI.stopQueuedRun() );

        editStartSettingsItem.setOnAction( e -> mainUI.showQueuedRunConfig() );
        
        renameByUrlItem.setOnAction(e -> mainUI.renameBatchesByUrl());
        
        reorgByUrlItem.setOnAction( e -> mainUI.categorizeBatches());
        
        moveBatchLocationToMatch.setOnAction( e -> mainUI.moveBatchLocationsToMatchStructure());
        
        batchStatsItem.setOnAction( e -> mainUI.showBatchStats());

        return contextMenu;
    }

    /**
     * The mode must be set before sortAll, because sortAll orders the tree using the comparator
     * that holds this mode.
     */
    private void applySortMode( WFTreeItemComparator.Mode mode ) {

        mainUI.getTreeHandle().getComparator().setMode( mode );
        mainUI.getTreeHandle().sortAll();
    }
    /**
     * Assembles the menu for a category node: rename, add sub-category, remove, move, select the
     * children, and queued runs limited to the batches under this category.
     */
    private ContextMenu createCategoryMenu() {

        List<MenuItem> list = new ArrayList<>();

        List<MenuItem> shared = createSharedMenuItems();


        ContextMenu contextMenu = new ContextMenu();

        MenuItem addSubCategoryItem = new MenuItem( "Add new sub-category" );
        MenuItem renameCategoryItem = new MenuItem( "Rename this category" );
        MenuItem removeCategoryItem = new MenuItem( "Remove this category" );


        Menu runAllBatchesMenu = new Menu( "Run only batches here" );
        MenuItem startAllItem = new MenuItem( "Start each batch" );
        MenuItem updateAllItem = new MenuItem( "Update each batch" );
        MenuItem runSettingsItem = new MenuItem( "Edit settings" );
        MenuItem selectAllItems = new MenuItem( "Select all items here" );

        runAllBatchesMenu.getItems().addAll( updateAllItem, startAllItem,
                new SeparatorMenuItem(),
                runSettingsItem );

        MenuItem stopRunItem = new MenuItem( "Stop current batch run" );
        Menu moveTo = createMoveToCategoryMenu();


        list.add( renameCategoryItem );
        list.add( addSubCategoryItem );
        list.add( removeCategoryItem );
        list.add( moveTo );
        list.add( new SeparatorMenuItem() );

        list.add( selectAllItems );
        list.add( new SeparatorMenuItem() );
        list.add( runAllBatchesMenu );
        list.add( stopRunItem );

        contextMenu.getItems().addAll( list );

        // As in the other node menus, more than one selected item swaps the full list for the
        // shared bulk actions.
        contextMenu.setOnShowing( e -> {
            ObservableList<MenuItem> items = contextMenu.getItems();
            items.clear();

            TreeView<WFTreeNode> treeView = mainUI.getBatchTreeNodes();

            MultipleSelectionModel<TreeItem<WFTreeNode>> selectionModel = treeView.getSelectionModel();

            List<TreeItem<WFTreeNode>> list2 = selectionModel.getSelectedItems();

            if ( list2 != null && list2.size() > 1 ) {
                items.addAll( shared );
            }
            else {
                items.addAll( list );
            }

        } );


        // Adds a sub-category only under the first selected item, and only when it is a category;
        // otherwise nothing happens and no message is shown.
        addSubCategoryItem.setOnAction( e -> {

            TreeItem<WFTreeNode> item = getSelectedTreeItem( mainUI.getBatchTreeNodes() );
            if ( item != null ) {
                if ( item.getValue().getType() == WFTreeNodeType.CATEGORY ) {
                    mainUI.addSubCategory( item );
                }
            }

        } );

        renameCategoryItem.setOnAction( e -> {

            // A missing selection and a non-category node both end with the same message and
            // return early, before any dialog is posted.
            final TreeItem<WFTreeNode> item = getSelectedTreeItem( mainUI.getBatchTreeNodes() );
            if (item == null){
                mainUI.showMessage( "No category selected", "You need to right-click on the category you want to rename" );
                return;
            }
                
                final WFTreeNode node = item.getValue();

                if (node.getType() != WFTreeNodeType.CATEGORY){
                    mainUI.showMessage( "No category selected", "You need to right-click on the category you want to rename" );
                    return;
                }
                // Follows the same deferred-dialog, trim and re-render steps as the batch rename.
                // The cast to CategoryTreeNode relies on the CATEGORY type check just above.
                Platform.runLater( () -> {
                    String oldName = node.getName();
                    String newName = null;
                    newName = mainUI.getInputBox().askInput(TelneVoApp.getPrimaryWindow(), "Enter value...", "Enter new name for the category: ", oldName, false, null);
                    if (newName != null && ( ! newName.trim().isEmpty() ) ) {
                        mainUI.setDirty(true);
                        CategoryTreeNode node2 = ( CategoryTreeNode ) node;
                        node2.setName(  newName.trim() );
                        item.setValue( null );
                        item.setValue( node );
                        refreshTreeItem(item.getParent());
                        redrawItem(item);
                    }                                         
                } );                
            
        } );
        
        removeCategoryItem.setOnAction( e -> {
            TreeItem<WFTreeNode> item = getSelectedTreeItem( mainUI.getBatchTreeNodes() );            
            if (item != null){
                WFTreeNode node = item.getValue();
                if ( node != null ) {

                    if ( node.getType() == WFTreeNodeType.CATEGORY ) {
                        // The confirmation tells the user that batches under the category are
                        // removed too. The removal runs only on an explicit yes.
                        Platform.runLater( () -> {
                            int result = mainUI.askConfirm( "Confirm category removal",
                                    "Are you sure you want to remove the category '" + node.getName()
                                    + "'? All batches under it will also be removed but your downloaded files "
                                    + "will remain intact.");

                            if ( result == MessageDialogBox.RESULT_YES) {
                                mainUI.removeCategoryItem(item);
                            }
                        } );
                    }
                }
            }
        } );
        
        
        // The update and start actions pass the category's tree item, so WFMainUI runs only the
        // batches under it.
        updateAllItem.setOnAction( e -> {
            TreeItem<WFTreeNode> item = getSelectedTreeItem( mainUI.getBatchTreeNodes() );
            if ( item != null && item.getValue().getType() == WFTreeNodeType.CATEGORY ) {
                mainUI.updateEachBatchIn( item );
            }

        } );
        
        startAllItem.setOnAction( e -> {
            TreeItem<WFTreeNode> item = getSelectedTreeItem( mainUI.getBatchTreeNodes() );
            if ( item != null && item.getValue().getType() == WFTreeNodeType.CATEGORY ) {
                mainUI.startEachBatchIn( item );
            }

        } );

        runSettingsItem.setOnAction( e -> mainUI.showQueuedRunConfig() );

        stopRunItem.setOnAction( e -> mainUI.stopQueuedRun() );

        // Replaces the selection with the category's direct children; grandchildren in
        // sub-categories are not selected.
        selectAllItems.setOnAction( e -> {
            TreeItem<WFTreeNode> item = getSelectedTreeItem( mainUI.getBatchTreeNodes() );
            if ( item != null && item.getValue().getType() == WFTreeNodeType.CATEGORY ) {

                // The category is expanded first so that its children have rows in the tree view.
                // treeView.getRow is then used to select each child by its row index.
                if ( !item.isExpanded() ) {
                    item.setExpanded( true );
                }

                ObservableList<TreeItem<WFTreeNode>> items = item.getChildren();
                TreeView<WFTreeNode> treeView = mainUI.getBatchTreeNodes();
                

                if ( items != null && !items.isEmpty() ) {

                    MultipleSelectionModel<TreeItem<WFTreeNode>> selectionModel = treeView.getSelectionModel();
                    // The selection is cleared first so the category itself, which was the
                    // right-clicked item, is not kept in the new selection.
                    selectionModel.clearSelection();

                    items.forEach( (branch) -> {
                        selectionModel.select( treeView.getRow( branch ));
                    });
                }
            }
            
        } );
        
        

        return contextMenu;
    }

    /**
     * Builds a menu of bulk actions for a multi-item selection; its remove, move and skip entries
     * are laid out like the shared items.
     */
    private ContextMenu createSelectionMenu() {

        ContextMenu contextMenu = new ContextMenu();

        MenuItem removeSelectedItem = new MenuItem( "Remove selected" );
        MenuItem moveSelectedItem = new MenuItem( "Move selected" );
        MenuItem changeLocationsItem = new MenuItem( "Change batch locations" );

        Menu queuedRunMenu = new Menu( "Queued batch run" );

        MenuItem skipSelectedBatchItem = new MenuItem( "Skip these batches during batch-run" );
        MenuItem dontSkipSelectedBatchItem = new MenuItem( "Unskip these batches during batch-run" );

        queuedRunMenu.getItems().addAll( skipSelectedBatchItem, dontSkipSelectedBatchItem );

        Menu moveTo = createMoveToCategoryMenu();

        contextMenu.getItems().addAll( removeSelectedItem, moveTo, changeLocationsItem, queuedRunMenu );

        removeSelectedItem.setOnAction( e -> {
            TreeView<WFTreeNode> treeView = mainUI.getBatchTreeNodes();
            
            ObservableList<TreeItem<WFTreeNode>> selectedItems = treeView.getSelectionModel().getSelectedItems();

            if ( selectedItems != null && !selectedItems.isEmpty() ) {

                // Every selected item must be a category or a batch. The first item of any other
                // type stops the whole action with an error message, so nothing is removed.
                for ( TreeItem<WFTreeNode> item : selectedItems ) {

                    if ( !(  item.getValue().getType() == WFTreeNodeType.CATEGORY || 
                            item.getValue().getType() == WFTreeNodeType.BATCH ) ) {

                        mainUI.getMessageBox().showMessage( "Selection error for removal", "You can only remove batch items and categories" );
                        return;
                    }
                }

                // The selection is copied before the deferred dialog runs, so the removal loop
                // walks a fixed snapshot and not the live selection list that the removals change.
                // The count in the prompt comes from this copy; for example, with 4 items selected
                // the question mentions "the 4 selected items".
                ArrayList<TreeItem<WFTreeNode>> list = new ArrayList<>( selectedItems );
                Platform.runLater( () -> {
                    int result = mainUI.askConfirm( "Confirm bulk removal", "Are you sure you want to remove the " 
                            + list.size() + " selected items?" );

                    if ( result == MessageDialogBox.RESULT_YES ) {

                        // Each item is removed by its own type: categories through
                        // removeCategoryItem and batches through removeBatchItem.
                        for ( TreeItem<WFTreeNode> item2 : list ) {
                            if (item2.getValue().getType() == WFTreeNodeType.CATEGORY)
                                mainUI.removeCategoryItem(item2);
                            else mainUI.removeBatchItem( item2 );
                        }
                    }
                } );
            }
        } );

        moveSelectedItem.setOnAction( e -> {

            // Sets a static move-mode flag on WFTreeCell and tells the user to click the
            // destination category or folder.
            WFTreeCell.setMoveMode( true );
            TelneVoApp.getMainUi().showNotificationWithDuration( "Click on the category/folder you want to move items into" );
        } );

        changeLocationsItem.setOnAction( e -> {

        } );

        return contextMenu;
    }

    /**
     * Returns a new list of bulk actions on every call, each with its own handlers and its own
     * move submenu. They all act on the whole current selection and not just its first item.
     */
    private List<MenuItem> createSharedMenuItems() {

        MenuItem removeSelectedItem = new MenuItem( "Remove selected" );
        MenuItem moveSelectedItem = new MenuItem( "Move selected" );
        MenuItem changeLocationsItem = new MenuItem( "Change batch locations" );

        Menu queuedRunMenu = new Menu( "Queued batch run" );

        MenuItem skipSelectedBatchItem = new MenuItem( "Skip these during batch-run" );
        MenuItem dontSkipSelectedBatchItem = new MenuItem( "Unskip these during batch-run" );

        queuedRunMenu.getItems().addAll( skipSelectedBatchItem, dontSkipSelectedBatchItem );

        Menu moveTo = createMoveToCategoryMenu();

        List<MenuItem> list = new ArrayList<>();
        list.add( removeSelectedItem );
        list.add( moveTo );
        list.add( changeLocationsItem );
        list.add( queuedRunMenu );

        removeSelectedItem.setOnAction( e -> {
            TreeView<WFTreeNode> treeView = mainUI.getBatchTreeNodes();
            
            ObservableList<TreeItem<WFTreeNode>> selectedItems = treeView.getSelectionModel().getSelectedItems();

            if ( selectedItems != null && !selectedItems.isEmpty() ) {

                for ( TreeItem<WFTreeNode> item : selectedItems ) {

                    if ( ! (  item.getValue().getType() == WFTreeNodeType.CATEGORY || 
                            item.getValue().getType() == WFTreeNodeType.BATCH  ) ) {

                        mainUI.getMessageBox().showMessage( "Selection error for removal", "You can only remove batch items and categories" );
                        return;
                    }
                }

                // The selection is snapshotted before the dialog is deferred, for the same reason
                // as in the selection menu's remove action.
                ArrayList<TreeItem<WFTreeNode>> list2 = new ArrayList<>( selectedItems );
                Platform.runLater( () -> {
                    int result = mainUI.askConfirm( "Confirm bulk removal", "Are you sure you want to remove the " 
                            + list2.size() + " selected items?" );

                    if ( result == MessageDialogBox.RESULT_YES ) {

                        for ( TreeItem<WFTreeNode> item2 : list2 ) {
                            if (item2.getValue().getType() == WFTreeNodeType.CATEGORY)
                                mainUI.removeCategoryItem(item2);
                            else mainUI.removeBatchItem( item2 );
                        }
                    }
                } );
            }
        } );
        moveSelectedItem.setOnAction( e -> {

            WFTreeCell.setMoveMode( true );
            TelneVoApp.getMainUi().showNotificationWithDuration( "Click on the category/folder you want to move items into" );
        } );

        // Location changes, skip and unskip accept only batch selections. A single category or
        // other node anywhere in the selection aborts the action with a message before anything is
        // passed on.
        changeLocationsItem.setOnAction( e -> {
            TreeView<WFTreeNode> treeView = mainUI.getBatchTreeNodes();
            
            ObservableList<TreeItem<WFTreeNode>> selectedItems = treeView.getSelectionModel().getSelectedItems();

            if ( selectedItems != null && !selectedItems.isEmpty() ) {

                for ( TreeItem<WFTreeNode> item : selectedItems ) {

                    if ( item.getValue().getType() != WFTreeNodeType.BATCH ) {

                        mainUI.getMessageBox().showMessage( "Selection error", "You need to select only batches" );
                        return;
                    }
                }
                // The type check above guarantees that every selected value is a BatchTreeNode, so
                // the cast in the stream is covered.
                List<WFDownloadBatch> batches = selectedItems.stream()
                        .map( treeItem -> (( BatchTreeNode ) treeItem.getValue()).getBatch() )
                        .collect( Collectors.toList() );

                mainUI.changeBatchLocations( batches );
            }
            
        } );

        skipSelectedBatchItem.setOnAction( e -> {
            TreeView<WFTreeNode> treeView = mainUI.getBatchTreeNodes();
            ObservableList<TreeItem<WFTreeNode>> selectedItems = treeView.getSelectionModel().getSelectedItems();

            if ( selectedItems != null && !selectedItems.isEmpty() ) {

                for ( TreeItem<WFTreeNode> item : selectedItems ) {

                    if ( item.getValue().getType() != WFTreeNodeType.BATCH ) {

                        mainUI.getMessageBox().showMessage( "Selection error", "You need to select only batches" );
                        return;
                    }
                }

                List<WFDownloadBatch> batches = selectedItems.stream()
                        .map( treeItem -> (( BatchTreeNode ) treeItem.getValue()).getBatch() )
                        .collect( Collectors.toList() );

                // The notification reports how many batches were passed on; for example, three
                // selected batches give "Added 3 to be skipped during batch-run".
                mainUI.skipBatchesInBatchRun( batches );
                mainUI.showNotificationWithDuration( "Added " + batches.size() + " to be skipped during batch-run" );
            }
        } );

        dontSkipSelectedBatchItem.setOnAction( e -> {
            TreeView<WFTreeNode> treeView = mainUI.getBatchTreeNodes();
            
            ObservableList<TreeItem<WFTreeNode>> selectedItems = treeView.getSelectionModel().getSelectedItems();

            if ( selectedItems != null && !selectedItems.isEmpty() ) {

                for ( TreeItem<WFTreeNode> item : selectedItems ) {

                    if ( item.getValue().getType() != WFTreeNodeType.BATCH ) {

                        mainUI.getMessageBox().showMessage( "Selection error", "You need to select only batches" );
                        return;
                    }
                }

                List<WFDownloadBatch> batches = selectedItems.stream()
                        .map( treeItem -> (( BatchTreeNode ) treeItem.getValue()).getBatch() )
                        .collect( Collectors.toList() );

                // Mirrors the skip action, handing the same kind of batch list to
                // unskipBatchesInBatchRun and reporting its size.
                mainUI.unskipBatchesInBatchRun( batches );
                mainUI.showNotificationWithDuration( "Added " + batches.size() + " to be unskipped during batch-run" );
            }

        } );

        return list;
    }

    
    /**
     * Returns the first entry of the selection list, or null when nothing is selected. With
     * several items selected, single-item actions act only on that first entry.
     */
    private TreeItem<WFTreeNode> getSelectedTreeItem(TreeView<WFTreeNode> treeView){
        
        ObservableList<TreeItem<WFTreeNode>> selectedItems = treeView.getSelectionModel().getSelectedItems();

        if ( ( selectedItems == null ) || ( selectedItems.isEmpty() ) ) 
            return null;
        
        return selectedItems.get( 0 );                
    }

    /**
     * Reads the selection from mainUI.getBatchTreeNodes(). It returns the batch of the first
     * selected item, or null when nothing is selected or that item is not a batch node.
     */
    private WFDownloadBatch getSelectedBatch( TreeView<WFTreeNode> treeView ) {

        final TreeItem<WFTreeNode> treeItem = getSelectedTreeItem( mainUI.getBatchTreeNodes() );
        if ( treeItem != null ) {

            final WFTreeNode node = treeItem.getValue();
            if ( node.getType() == WFTreeNodeType.BATCH ) {
                return (( BatchTreeNode ) node).getBatch();
            }
        }

        return null;
    }
    
    /**
     * Refreshes every visible cell of the batch tree so that renamed labels are redrawn.
     */
    private void redrawItem(TreeItem<WFTreeNode> item){
        mainUI.getBatchTreeNodes().refresh();
    }

    /**
     * Rebuilds the move submenu with one entry per category from BatchCategory.getAllCategories(),
     * each labelled with the category's toString(). Every entry's handler keeps the selectedItems
     * list it was built with.
     */
    private void populateMoveMenu( final Menu menu, final List<TreeItem<WFTreeNode>> selectedItems ) {

        menu.getItems().clear();

        List<BatchCategory> batchCategories = BatchCategory.getAllCategories();

        List<MenuItem> menuItems = new ArrayList<>();
        for ( BatchCategory batchCategory : batchCategories ) {
            MenuItem item = new MenuItem( batchCategory.toString() );

            item.setOnAction( e -> {
                boolean result;
                // The ROOT category is mapped to the tree handle's parent batch item, while every
                // other category supplies its own tree item as the destination.
                if ( batchCategory == BatchCategory.ROOT ) {
                    result = mainUI.moveItems( selectedItems, mainUI.getTreeHandle().getParentBatchItem() );
                }
                else {
                    result = mainUI.moveItems( selectedItems, batchCategory.getTreeItem() );
                }

                // The whole context menu is hidden before any error message, so the message box
                // does not open over the still-visible menu.
                menu.getParentPopup().hide();

                // moveItems returns false for moves it rejects, such as moving a category into one
                // of its own sub-categories or moving an item into itself; the user then gets an
                // explanation.
                if ( !result ) {
                    mainUI.getMessageBox().showMessage( "Invalid move detected", "Error, cannot move. You tried to make an invalid move "
                            + "for example, moving from a category to a subcategory it owns, moving an "
                            + "item into itself, etc." );
                }
            } );

            menuItems.add( item );
        }

        menu.getItems().addAll( menuItems );
    }

    /**
     * Appends a Debug submenu to the given list; createBatchMenu calls it only when
     * TelneVoApp.isDebugMode() is true.
     */
    private void addDebugMenu( List<MenuItem> items ) {

        Menu menu = new Menu( "Debug" );

        MenuItem skipDuplicatesItem = new MenuItem( "Skip duplicate link in other batches" );

        menu.getItems().add( skipDuplicatesItem );

        items.add( menu );

        // Reaches the main UI through TelneVoApp.getMainUi() rather than the mainUI field, and
        // calls skipDuplicateLinksInOtherBatches without reading the tree selection.
        skipDuplicatesItem.setOnAction( e -> {

            TelneVoApp.getMainUi().skipDuplicateLinksInOtherBatches();

        } );



    }

}
