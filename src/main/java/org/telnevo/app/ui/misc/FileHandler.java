/*
 * Loads and saves the download batches as a gzip-compressed UTF-8 JSON file, and rebuilds the main
 * window's batch tree from what it reads. load and openFile first check that no batch is running
 * and that unsaved changes may be dropped. loadFile then reads the collection, gives ids to
 * batches that lack them, restores the sort mode and queue settings, and rebuilds the tree under
 * the batch parent item from the saved organization. save and autoSaveOnExit capture the same
 * settings plus the tree's layout and write them. Each successful load or save goes through
 * updateLastSaveFile, which records the path in the app config and the recent-file list.
 */
package org.telnevo.app.ui.misc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.FileChooser;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.config.WFAppConfig;
import org.telnevo.app.objects.BatchOrganization;
import org.telnevo.app.objects.InterfaceAdapter;
import org.telnevo.app.objects.QueuedBatchRunConfig;
import org.telnevo.app.objects.WFBatchCollection;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.ui.MessageDialogBox;
import org.telnevo.app.ui.WFMainUI;
import org.telnevo.app.ui.treeview.BatchTreeNode;
import org.telnevo.app.ui.treeview.CategoryTreeNode;
import org.telnevo.app.ui.treeview.WFTreeHandle;
import org.telnevo.app.ui.treeview.WFTreeItemComparator;
import org.telnevo.app.ui.treeview.WFTreeNode;
import org.telnevo.lib.exceptions.SerializationException;
import org.telnevo.lib.utils.JsonUtils;

//Handles import and export of the batches (files)

public class FileHandler {

    private static final Logger LOGGER = Logger.getLogger(FileHandler.class.getName());

    private static final String batchXmlExtension = ".wfbxml";

    /**
     * This extension is required by canOpen and appended by writeCollection when a save path lacks
     * it.
     */
    private static final String dbExtension = ".wfdb";

    private static final String defaultFileName = "_wffile" + dbExtension;

    /**
     * The main window supplies the dialogs, the file chooser, the batch list, the tree and the
     * dirty flag; this class holds no batch state of its own.
     */
    private WFMainUI mainUi;

    /**
     * Only notifyBusyChange reads this flag, and it is set from outside through setActive.
     */
    private boolean busy;

    public FileHandler(WFMainUI mainUi) {
        this.mainUi = mainUi;
    }

    private void showMessage(String title, String message) {
        mainUi.showMessage(title, message);
    }

    private int askConfirm(String title, String message) {
        return mainUi.askConfirm(title, message);
    }

    private FileChooser getFileChooser() {
        return mainUi.getFileChooser();
    }

    /**
     * With showBrowser the user picks a file, starting in the directory of the current save path;
     * otherwise that save path itself is loaded. Cancelling the dialog loads nothing.
     */
    public void load(boolean showBrowser) {

        if(confirmLoadAllowed()) {
            return;
        }

        notifyBusyChange();

        String defaultFilePath = mainUi.getSaveFilePath();

        // Creates the directory if needed, so the chooser's initial directory exists even on first
        // use.
        File bdir = ensureParentDirectory(defaultFilePath);

        if(showBrowser) {

            getFileChooser().setInitialDirectory(bdir);

            File f = getFileChooser().showOpenDialog(TelneVoApp.getPrimaryWindow());

            if(f != null) {
                final String filepath = f.getAbsolutePath();
                loadFile(filepath);
            }

        } else {
            final String filepath = defaultFilePath;
            loadFile(filepath);
        }

        notifyBusyChange();
    }

    /**
     * Loads the given path directly, with the same checks as load but with no dialog and no
     * directory creation.
     */
    public void openFile(final String filepath) {
        if(confirmLoadAllowed()) {
            return;
        }

        notifyBusyChange();

        loadFile(filepath);

        notifyBusyChange();
    }

    /**
     * Returns true when the load must be abandoned: a batch is running, or there are unsaved
     * changes and the confirm answer is anything other than RESULT_YES.
     */
    private boolean confirmLoadAllowed() {
        // A running batch blocks loading outright, before any question about unsaved changes is
        // asked.
        if(mainUi.hasRunningBatches()) {
            mainUi.warnStillDownloading();
            return true;
        }

        else if (mainUi.isDirty()) {
            int sel = askConfirm("Load Batches Confirmation",
                    "It seems you haven't saved yet. Continue without saving?");

            if(sel != MessageDialogBox.RESULT_YES) {
                return true;
            }
        }

        return false;
    }

    /**
     * All three must hold: the path exists, it is a regular file, and its name ends with .wfdb,
     * compared case-sensitively, so "x.WFDB" is refused.
     */
    public boolean canOpen(final String filepath) {
        File file = new File(filepath);
        return file.exists() && file.isFile() && file.toString().endsWith(dbExtension);
    }

    /**
     * mkdirs does nothing when the directory already exists; its result is ignored, and the parent
     * is returned for the file chooser.
     */
    private File ensureParentDirectory(String filepath) {
        File file = new File(filepath);
        File bdir = file.getParentFile();
        bdir.mkdirs();
        return bdir;
    }

    /**
     * The sort mode and queue config are applied inside the try, before the tree is touched. Any
     * failure there is logged, shown to the user and rethrown as a RuntimeException, so the busy
     * notification at the end of load or openFile does not run.
     */
    private void loadFile(final String filepath) {
        File file = new File(filepath);
        WFBatchCollection collection;
        List<WFDownloadBatch> batches;

        try {
            collection = readCollection(filepath);

            QueuedBatchRunConfig queueConfig = collection.getQueuedBatchRunConfig();

            WFTreeItemComparator.Mode mode = collection.getSortMode();
            // Collections saved without a sort mode are shown unsorted.
            if(mode == null) mode = WFTreeItemComparator.Mode.UNSORTED;

            batches = collection.toWFDownloadBatchList();

            // This must run before buildTree, which matches organization entries to batches by id.
            assignMissingIds(batches);

            mainUi.getTreeHandle().getComparator().setMode(mode);

            mainUi.setQueuedBatchRunConfig(queueConfig);

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            showMessage("Load Failed.", "Loading from '" + filepath + "' failed. Reason: " + ex.getMessage());
            throw new RuntimeException("Loading from '" + filepath + "' failed. Reason: " + ex.getMessage());
        }

        // An empty collection leaves the current tree, save path and dirty flag unchanged and only
        // reports the failure, though the sort mode and queue config set above stay applied.
        if(batches.size() > 0) {
            // Only the batches returned by the main window go into the tree, and the first of them
            // is shown.
            List<WFDownloadBatch> availableBatches = mainUi.getAvailableBatches(batches);
            WFTreeHandle treeHandle = mainUi.getTreeHandle();
            TreeItem<WFTreeNode> parent = treeHandle.getParentBatchItem();
            // Clearing first makes the loaded tree replace the current one rather than add to it.
            parent.getChildren().clear();
            buildTree(parent, availableBatches, collection.getBatchOrganization());

            if(availableBatches.isEmpty() == false) {
                mainUi.showBatch(availableBatches.get(0));
            }

            // Sorting after the build applies the restored comparator mode to the new items.
            treeHandle.sortAll();
            updateLastSaveFile(file);
            mainUi.setDirty(false);
            mainUi.showNotificationWithDuration("Loading from '" + filepath + "' was successful");
        } else {
            showMessage("Load Failed.", "Loading from '" + filepath + "' failed. This is because you have no saved batches there.");
        }

        // This runs in both outcomes, so the root is expanded even when nothing was loaded.
        mainUi.getBatchTreeNodes().getRoot().setExpanded(true);
    }

    /**
     * Does nothing for null or for a path that is not an existing file. Any failure is logged and
     * swallowed, so a problem writing the app config never undoes a load or save that already
     * succeeded.
     */
    public void updateLastSaveFile(final File file) {
        try {
            if(file == null || file.isFile() == false) {
                return;
            }

            WFAppConfig appConfig = TelneVoApp.getAppConfig();

            final String defaultFilePath = TelneVoApp.getBatchesFilePath();

            File defaultFile = new File(defaultFilePath);

            String pathToSave = file.getAbsolutePath();

            try {
                // When the file is the default batches file under another spelling of its path,
                // the default path string is stored instead, so the recent list holds one form of
                // it. If canonical resolution fails, the absolute path is kept.
                if(defaultFile.getCanonicalPath().equals(file.getCanonicalPath())) {
                    pathToSave = defaultFilePath;
                }
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }

            mainUi.setSaveFilePath(pathToSave);

            appConfig.setLastSaveFile(pathToSave);
            // The recent list is updated within its limit before the config is written out.
            mainUi.addRecentFile(pathToSave, appConfig, mainUi.getRecentFileLimit());
            TelneVoApp.writeAppConfig(appConfig);

        } catch(Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }

    }

    public boolean isBusy() {
        return busy;
    }

    public void setActive(boolean busy) {
        this.busy = busy;
    }

    /**
     * Forces a garbage collection only while busy is true; load and save call this both before and
     * after their work.
     */
    private void notifyBusyChange() {
        if(isBusy()) {
            TelneVoApp.runGarbageCollection();
        }
    }

    /**
     * Unlike load there is no unsaved-changes check here; only a running batch stops a save.
     */
    public void save(boolean showBrowser) {

        if(mainUi.hasRunningBatches()) {
            mainUi.warnStillDownloading();
            return;
        }

        notifyBusyChange();

        String defaultFilePath = mainUi.getSaveFilePath();

        File bdir = ensureParentDirectory(defaultFilePath);

        if(showBrowser == true) {

            getFileChooser().setInitialDirectory(bdir);

            File f = getFileChooser().showSaveDialog(TelneVoApp.getPrimaryWindow());

            if(f != null) {
                final String filepath = f.getAbsolutePath();
                saveToFile(filepath);
            }

        } else {
            final String filepath = defaultFilePath;
            saveToFile(filepath);
        }

        notifyBusyChange();
    }

    /**
     * An empty batch list writes nothing and tells the user so. On success the path is recorded,
     * the dirty flag is cleared, and both a notification and a dialog report it. The messages show
     * filepath as given, even if .wfdb was appended to the real file name.
     */
    private void saveToFile(final String filepath) {
        if(mainUi.getBatches().isEmpty() == false) {

            boolean ok = true;
            File file = null;

            try {
                file = writeCollection(mainUi.getBatches(), mainUi.getBatchTreeNodes(),
                        mainUi.getTreeHandle().getComparator().getMode(), mainUi.getQueuedBatchRunConfig(), filepath);
            } catch (IOException | SerializationException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                ok = false;
            }

            if(ok) {
                updateLastSaveFile(file);
                mainUi.setDirty(false);
                mainUi.showNotificationWithDuration("Save to '" + filepath + "' was successful");
                showMessage("Save Successful", "Save to '" + filepath + "' was successful");
            } else {
                showMessage("Save Error", "An error occurred saving to '" + filepath + "'");
            }
        } else {
            showMessage("Save Not Done", "There is nothing to be saved!");
        }
    }

    /**
     * Returns whether the application may exit. A running batch returns false without writing
     * anything. The write goes to the current save path and, unlike saveToFile, happens even when
     * there are no batches. On a write failure the user decides, and a yes answer returns true so
     * the exit goes ahead without the save.
     */
    public boolean autoSaveOnExit() {
        if(mainUi.hasRunningBatches()) {
            mainUi.warnStillDownloading();
            return false;
        }

        File file = null;

        final String filepath = mainUi.getSaveFilePath();

        ensureParentDirectory(filepath);

        try {

            file = writeCollection(mainUi.getBatches(), mainUi.getBatchTreeNodes(),
                    mainUi.getTreeHandle().getComparator().getMode(), mainUi.getQueuedBatchRunConfig(), filepath);

            updateLastSaveFile(file);
            mainUi.setDirty(false);
            return true;

        } catch (IOException | SerializationException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }

        int ans = askConfirm("Save On Exit Failed",
                "An error occurred trying to auto-save on exit. Do you still want to exit?");

        return ans == MessageDialogBox.RESULT_YES;
    }

    /**
     * The batches, sort mode, queue config and the tree's layout all go into one collection. A
     * name without .wfdb gets it appended; for example "backup" becomes "backup.wfdb", and the
     * returned File carries that final name.
     */
    private File writeCollection(List<WFDownloadBatch> batches, TreeView<WFTreeNode> treeView, WFTreeItemComparator.Mode mode,
                                 QueuedBatchRunConfig queueConfig, String toFile) throws IOException, SerializationException {

        WFBatchCollection prefsBatchCollection = new WFBatchCollection(batches);

        prefsBatchCollection.setQueuedBatchRunConfig(queueConfig);
        prefsBatchCollection.setSortMode(mode);
        prefsBatchCollection.setBatchOrganization(BatchOrganization.fromTree(treeView));

        String configString = toFile;

        if(configString.endsWith(dbExtension) == false) {
            configString += dbExtension;
        }

        File configFile = new File(configString);

        // FileOutputStream replaces any existing file. The resources close in reverse order, so
        // the buffered writer is flushed before the gzip stream writes its trailer, and the data
        // is complete only once this block ends.
        try(FileOutputStream fileOut = new FileOutputStream(configFile);
            BufferedOutputStream buffOut = new BufferedOutputStream(fileOut);
            GZIPOutputStream zipOut = new GZIPOutputStream(buffOut);
            OutputStreamWriter streamWriter = new OutputStreamWriter(zipOut, "UTF-8");
            BufferedWriter buffWriter = new BufferedWriter(streamWriter)) {

            JsonUtils.toJson(prefsBatchCollection, buffWriter, createTypeMap());
        }

        return configFile;
    }

    /**
     * Mirrors writeCollection by reading gzip, then UTF-8 text, then JSON into a
     * WFBatchCollection. A file that is not gzip data fails with an IOException.
     */
    private WFBatchCollection readCollection(String fromFile) throws IOException, SerializationException {
        WFBatchCollection collection = null;

        File configFile = new File(fromFile);

        try( FileInputStream fileIn = new FileInputStream(configFile);
             BufferedInputStream buffIn = new BufferedInputStream(fileIn);
             GZIPInputStream zipIn = new GZIPInputStream(buffIn);
             InputStreamReader streamReader = new InputStreamReader(zipIn, "UTF-8");
             BufferedReader buffReader = new BufferedReader(streamReader) ) {


            collection = JsonUtils.fromJson(buffReader, WFBatchCollection.class,
                    createTypeMap());
        }

        return collection;
    }

    /**
     * Organization entries are Category or Batch objects handled through the Entry type, so both
     * reading and writing pass this adapter map. A fresh map is built on each call.
     */
    private Map<Type, Object> createTypeMap() {
        Map<Type, Object> typeMap = new HashMap<>();
        typeMap.put(BatchOrganization.Entry.class, new InterfaceAdapter<BatchOrganization.Entry>());
        return typeMap;
    }


    /**
     * Only the first batch is checked: if its id is positive, every batch is taken to have one
     * already. Otherwise ids are assigned from the end of the list backwards, counting down from
     * the current time. For example, three batches at time T get ids T-2, T-1 and T in list order,
     * all distinct.
     */
    private void assignMissingIds(List<WFDownloadBatch> batches) {
        if(batches == null || batches.isEmpty()) {
            return;
        }

        long time = System.currentTimeMillis();

        if(batches.get(0).getId() > 0) {
            return;
        }

        ListIterator<WFDownloadBatch> iterator = batches.listIterator(batches.size());

        while(iterator.hasPrevious()) {
            WFDownloadBatch batch = iterator.previous();
            batch.setId(time--);
        }
    }

    /**
     * With no organization entries, every batch is added flat in list order. Otherwise the entries
     * decide order and nesting, and batches no entry references are left out. A batch entry whose
     * id matches no batch in batches is skipped.
     */
    private void buildTree(TreeItem<WFTreeNode> parentItem, List<WFDownloadBatch> batches, BatchOrganization organization) {
        if(organization == null || organization.getEntries() == null || organization.getEntries().isEmpty()) {
            ObservableList<TreeItem<WFTreeNode>> childItems = parentItem.getChildren();

            for(WFDownloadBatch batch : batches) {
                TreeItem<WFTreeNode> ti = new TreeItem<WFTreeNode>(new BatchTreeNode(batch));
                childItems.add(ti);
            }
        } else {
            List<TreeItem<WFTreeNode>> childItems = parentItem.getChildren();

            List<BatchOrganization.Entry> entries = organization.getEntries();

            for(BatchOrganization.Entry entry : entries) {
                if(entry.getType() == BatchOrganization.EntryType.CATEGORY) {
                    // Category items copy the saved id and name, and are then filled recursively
                    // from the category's own entries.
                    BatchOrganization.Category category = (BatchOrganization.Category) entry;

                    CategoryTreeNode node = new CategoryTreeNode();
                    node.setId(category.getId());
                    node.setName(category.getName());
                    TreeItem<WFTreeNode> item = new TreeItem<WFTreeNode>(node);
                    childItems.add(item);
                    buildCategoryTree(item, batches, category);
                } else if(entry.getType() == BatchOrganization.EntryType.BATCH) {
                    BatchOrganization.Batch batchRef = (BatchOrganization.Batch) entry;

                    // Each entry does a linear search by id, so a reference listed twice gives two
                    // tree items for the same batch.
                    WFDownloadBatch batch = batches.stream().filter(b -> b.getId() == batchRef.getId()).
                            findFirst().orElse(null);

                    if(batch != null) {
                        TreeItem<WFTreeNode> item = new TreeItem<WFTreeNode>(new BatchTreeNode(batch));
                        childItems.add(item);
                    }
                }
            }
        }

        // Only the item passed in is expanded here; buildCategoryTree does not expand category
        // items.
        parentItem.setExpanded(true);
    }

    /**
     * Handles entries the same way as the organized branch of buildTree, one level down, and
     * recurses for nested categories. A null or empty entry list leaves the category item with no
     * children.
     */
    private void buildCategoryTree(TreeItem<WFTreeNode> parentItem, List<WFDownloadBatch> batches, BatchOrganization.Category parentCategory) {

        List<TreeItem<WFTreeNode>> childItems = parentItem.getChildren();
        List<BatchOrganization.Entry> entries = parentCategory.getEntries();

        if(entries == null || entries.isEmpty()) {
            return;
        }

        for(BatchOrganization.Entry entry : entries) {
            if(entry.getType() == BatchOrganization.EntryType.CATEGORY) {
                BatchOrganization.Category category = (BatchOrganization.Category) entry;

                CategoryTreeNode node = new CategoryTreeNode();
                node.setId(category.getId());
                node.setName(category.getName());
                TreeItem<WFTreeNode> item = new TreeItem<WFTreeNode>(node);
                childItems.add(item);
                buildCategoryTree(item, batches, category);
            } else if(entry.getType() == BatchOrganization.EntryType.BATCH) {
                BatchOrganization.Batch batchRef = (BatchOrganization.Batch) entry;

                WFDownloadBatch batch = batches.stream().filter(b -> b.getId() == batchRef.getId()).
                        findFirst().orElse(null);

                if(batch != null) {
                    TreeItem<WFTreeNode> item = new TreeItem<WFTreeNode>(new BatchTreeNode(batch));
                    childItems.add(item);
                }
            }
        }

    }

}
