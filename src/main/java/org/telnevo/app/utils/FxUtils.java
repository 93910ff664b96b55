package org.telnevo.app.utils;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.StackPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.config.WFAppConfig;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.lib.FileExistsAction;
import org.telnevo.lib.ResumableBatchDownloader.FolderSaveOption;
import org.telnevo.lib.utils.ByteSizeFormatter;

/**
 * JavaFX helpers shared by the windows: folder and file choosers, table columns, copy actions,
 * number fields, the default save folders and options from the app config, and opening files or
 * links with the desktop.
 */
public class FxUtils {

    private static final Logger LOGGER = Logger.getLogger(FxUtils.class.getName());

    private static final FxUtils INSTANCE = new FxUtils();

    /**
     * The file-exists actions in the order of WFUIConstants.FILE_EXISTS_OPTIONS.
     */
    private static final FileExistsAction[] FILE_EXISTS_ACTIONS = {
        FileExistsAction.ASK_WHAT_TO_DO,
        FileExistsAction.CREATE_NUMBERED_FILENAME,
        FileExistsAction.OVERWRITE_EXISTING_FILE,
        FileExistsAction.APPEND_TO_EXISTING_FILE,
        FileExistsAction.FAIL
    };
    private static final String[] FILE_EXISTS_NAMES = {
        "Ask what to do",
        "Create numbered file if it already exists",
        "Automatically overwrite existing file",
        "Append to existing file",
        "Fail"
    };

    private final ByteSizeFormatter sizeFormatter = new ByteSizeFormatter();

    public static FxUtils getInstance() {
        return INSTANCE;
    }

    /**
     * "number unit", e.g. "1.5 MB".
     */
    public String formatSize(long size) {
        return sizeFormatter.format(size);
    }

    // ----- default folders and batch options from the app config -----

    /**
     * The folder last chosen for this kind of batch (key "wf.folder.*") when the settings say to
     * remember it and it still exists, else the default download folder of the settings, else the
     * Downloads folder of the user's home.
     */
    public static String getSaveFolder(String key) {
        WFAppConfig config = TelneVoApp.getAppConfig();
        if (key != null && config.isRememberLastUsedFolder()) {
            String last = config.getProperty(key);
            if (last != null && new File(last).isDirectory()) {
                return last;
            }
        }
        String folder = config.getDefaultDownloadFolder();
        if (folder != null && !folder.trim().isEmpty()) {
            return folder;
        }
        return new File(System.getProperty("user.home"), "Downloads").getPath();
    }

    /**
     * The child-folder option chosen in the settings (stored by its enum name); the given option
     * when none (or "DEFAULT") is chosen there.
     */
    public static FolderSaveOption getFolderSaveOption(FolderSaveOption defaultOption) {
        String name = TelneVoApp.getAppConfig().getFolderSaveOption();
        if (name != null && !name.isEmpty()) {
            try {
                FolderSaveOption option = FolderSaveOption.valueOf(name);
                if (option != FolderSaveOption.DEFAULT) {
                    return option;
                }
            } catch (IllegalArgumentException ex) {
                LOGGER.log(Level.WARNING, "Unknown folder save option in settings: {0}", name);
            }
        }
        return defaultOption;
    }

    public static int getDefaultConcurrentDownloads() {
        return Math.max(1, TelneVoApp.getAppConfig().getAllowedNumOfConcurrentDownloads());
    }

    /**
     * The update mode of the app-wide updater override when one is set, else
     * DOWNLOAD_WITH_FILE_CHECK.
     */
    public static WFDownloadBatch.UpdaterConfig.UpdaterMode getDefaultBatchMode() {
        WFAppConfig config = TelneVoApp.getAppConfig();
        WFDownloadBatch.UpdaterConfig override = config.getOverrideUpdaterConfigValue();
        if (config.isOverrideUpdaterConfig() && override != null && override.getMode() != null) {
            return override.getMode();
        }
        return WFDownloadBatch.UpdaterConfig.UpdaterMode.DOWNLOAD_WITH_FILE_CHECK;
    }

    // ----- folder and file choosers -----

    /**
     * Lets the user pick a folder, starting at the folder in the field (else the saved one for
     * the key). The choice is written to the field and, when a key is given, remembered under it.
     *
     * @return the chosen folder, null when the dialog was cancelled
     */
    public static File chooseFolder(Window owner, String title, TextField field, String key) {
        File initial = existingFolder(field.getText());
        if (initial == null && key != null) {
            initial = existingFolder(getSaveFolder(key));
        }
        File chosen = showFolderChooser(owner, title, initial);
        if (chosen != null) {
            field.setText(chosen.getPath());
            if (key != null) {
                TelneVoApp.getAppConfig().putProperty(key, chosen.getPath());
            }
        }
        return chosen;
    }

    /**
     * Starts at the given path; the choice is written to the field.
     */
    public static File chooseDirectory(Window owner, String title, String initialPath, TextField field) {
        File chosen = showFolderChooser(owner, title, existingFolder(initialPath));
        if (chosen != null) {
            field.setText(chosen.getPath());
        }
        return chosen;
    }

    private static File showFolderChooser(Window owner, String title, File initial) {
        DirectoryChooser chooser = createDirectoryChooser();
        chooser.setTitle(title);
        if (initial != null) {
            chooser.setInitialDirectory(initial);
        }
        return chooser.showDialog(owner);
    }

    private static File existingFolder(String path) {
        if (path == null || path.trim().isEmpty()) {
            return null;
        }
        File folder = new File(path.trim());
        return folder.isDirectory() ? folder : null;
    }

    /**
     * Open dialog (open = true) or save dialog for one file, starting in the folder of the path in
     * the field. The chosen path is written to the field.
     *
     * @param filter shown as the only file type; null lists all files
     */
    public static void chooseFile(Window owner, String title, FileChooser.ExtensionFilter filter, boolean open, TextField field) {
        FileChooser chooser = createFileChooser();
        chooser.setTitle(title);
        if (filter != null) {
            chooser.getExtensionFilters().add(filter);
        }
        String current = field.getText();
        if (current != null && !current.trim().isEmpty()) {
            File currentFile = new File(current.trim());
            File parent = currentFile.getParentFile();
            if (parent != null && parent.isDirectory()) {
                chooser.setInitialDirectory(parent);
            }
            if (!open) {
                chooser.setInitialFileName(currentFile.getName());
            }
        }
        File chosen = open ? chooser.showOpenDialog(owner) : chooser.showSaveDialog(owner);
        if (chosen != null) {
            field.setText(chosen.getPath());
        }
    }

    /**
     * A new chooser (callers add their own extension filters), starting in the user's home.
     */
    public static FileChooser createFileChooser() {
        FileChooser chooser = new FileChooser();
        File home = new File(System.getProperty("user.home"));
        if (home.isDirectory()) {
            chooser.setInitialDirectory(home);
        }
        return chooser;
    }

    public static DirectoryChooser createDirectoryChooser() {
        return new DirectoryChooser();
    }

    // ----- table helpers -----

    /**
     * A column showing the 1-based row number.
     */
    @SuppressWarnings("unchecked")
    public static <S, V> TableColumn<S, V> createIndexColumn(TableView<S> table, String title) {
        TableColumn<S, V> column = new TableColumn<>(title);
        column.setSortable(false);
        // the row number is also the cell value, so what reads the column (copy as rows) gets it
        column.setCellValueFactory(cd -> new ReadOnlyObjectWrapper<>((V) (Integer) (table.getItems().indexOf(cd.getValue()) + 1)));
        column.setCellFactory(col -> new TableCell<S, V>() {
            @Override
            protected void updateItem(V item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || getIndex() < 0 ? null : String.valueOf(getIndex() + 1));
            }

            @Override
            public void updateIndex(int index) {
                super.updateIndex(index);
                setText(isEmpty() || index < 0 ? null : String.valueOf(index + 1));
            }
        });
        return column;
    }

    /**
     * A column showing the named bean property of the row item.
     */
    public static <S, V> TableColumn<S, V> createPropertyColumn(String title, String property) {
        TableColumn<S, V> column = new TableColumn<>(title);
        column.setCellValueFactory(new PropertyValueFactory<>(property));
        return column;
    }

    public static <S> List<S> getSelectedItems(TableView<S> table) {
        return new ArrayList<>(table.getSelectionModel().getSelectedItems());
    }

    /**
     * Adds an item to the table's context menu, creating the menu if needed.
     */
    public static <S> void addContextMenuItem(TableView<S> table, String text, EventHandler<ActionEvent> action) {
        ContextMenu menu = table.getContextMenu();
        if (menu == null) {
            menu = new ContextMenu();
            table.setContextMenu(menu);
        }
        MenuItem item = new MenuItem(text);
        item.setOnAction(action);
        menu.getItems().add(item);
    }

    // ----- copying text of labels and fields -----

    /**
     * Shows the control's full text as its tooltip and gives it a "Copy" context menu item (with
     * the icon) that puts the text on the clipboard.
     */
    public static void addCopyAction(Control control, Image icon) {
        Tooltip tooltip = new Tooltip();
        tooltip.setWrapText(true);
        tooltip.setMaxWidth(600);
        if (control instanceof Labeled) {
            tooltip.textProperty().bind(((Labeled) control).textProperty());
        } else if (control instanceof TextInputControl) {
            tooltip.textProperty().bind(((TextInputControl) control).textProperty());
        }
        control.setTooltip(tooltip);

        MenuItem copyItem = new MenuItem("Copy", icon == null ? null : new ImageView(icon));
        copyItem.setOnAction(e -> copyToClipboard(textOf(control)));
        control.setContextMenu(new ContextMenu(copyItem));
    }

    private static String textOf(Control control) {
        if (control instanceof Labeled) {
            return ((Labeled) control).getText();
        }
        if (control instanceof TextInputControl) {
            return ((TextInputControl) control).getText();
        }
        return null;
    }

    private static void copyToClipboard(String text) {
        ClipboardContent content = new ClipboardContent();
        content.putString(text == null ? "" : text);
        javafx.scene.input.Clipboard.getSystemClipboard().setContent(content);
    }

    /**
     * Of the buttons sharing the stack, only the given one is shown, on top.
     */
    public static void bringToFront(Button button, StackPane stack) {
        for (Node child : stack.getChildren()) {
            child.setVisible(child == button);
        }
        button.toFront();
    }

    // ----- number fields -----

    /**
     * The field's whole number kept within min..max; empty or invalid text gives min.
     */
    public static int parseClampedInt(TextField field, int min, int max) {
        int value;
        try {
            value = Integer.parseInt(field.getText().trim());
        } catch (RuntimeException ex) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

    // ----- file-exists action names (WFUIConstants.FILE_EXISTS_OPTIONS) -----

    /**
     * Null for a null action.
     */
    public static String fileExistsActionToString(FileExistsAction action) {
        for (int i = 0; i < FILE_EXISTS_ACTIONS.length; i++) {
            if (FILE_EXISTS_ACTIONS[i] == action) {
                return FILE_EXISTS_NAMES[i];
            }
        }
        return null;
    }

    /**
     * An unknown or null name gives ASK_WHAT_TO_DO.
     */
    public static FileExistsAction fileExistsActionFromString(String name) {
        for (int i = 0; i < FILE_EXISTS_NAMES.length; i++) {
            if (FILE_EXISTS_NAMES[i].equals(name)) {
                return FILE_EXISTS_ACTIONS[i];
            }
        }
        return FileExistsAction.ASK_WHAT_TO_DO;
    }

    // ----- desktop -----

    /**
     * Opens the file or folder with the desktop's default application. Where the platform offers
     * no desktop opener, this is logged.
     */
    public static void openFile(File file) {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            LOGGER.log(Level.WARNING, "No desktop opener on this platform. Cannot open {0}", file);
            return;
        }
        // Desktop calls may block, so they run off the FX thread.
        runInBackground(() -> {
            try {
                Desktop.getDesktop().open(file);
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Cannot open " + file, ex);
            }
        });
    }

    /**
     * Opens the link in the desktop's web browser; logged where there is none.
     */
    public static void openUrl(String url) {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            LOGGER.log(Level.WARNING, "No desktop browser on this platform. Cannot open {0}", url);
            return;
        }
        runInBackground(() -> {
            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Cannot open " + url, ex);
            }
        });
    }

    private static void runInBackground(Runnable r) {
        Thread t = new Thread(r, "desktop-open");
        t.setDaemon(true);
        t.start();
    }

    // ----- FX thread -----

    /**
     * Runs the task on the FX application thread and waits for it to finish (directly when
     * already on that thread). A failure of the task is rethrown as ExecutionException.
     */
    public static void runAndWait(Runnable task) throws InterruptedException, ExecutionException {
        if (Platform.isFxApplicationThread()) {
            task.run();
            return;
        }
        FutureTask<Void> future = new FutureTask<>(task, null);
        Platform.runLater(future);
        future.get();
    }
}
