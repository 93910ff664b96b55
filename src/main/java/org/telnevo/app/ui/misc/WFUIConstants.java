/*
 * Collects the UI's shared constants: default thread and retry counts, size limits, a browser
 * user-agent string, resource keys for placeholders and batch folder labels, icon images, and the
 * labels for the "file already exists" choices. The icons are built when the class is initialized.
 * Reading the int constants alone does not cause that, because they are compile-time constants
 * that are copied into callers.
 */
package org.telnevo.app.ui.misc;

import javafx.scene.image.Image;

public final class WFUIConstants {

    public static final int DEFAULT_THREAD_COUNT = 4;
    public static final int DEFAULT_RETRY_COUNT = 20;
    
    /**
     * By value the limits run small 10000, medium 20000, large 100000, max 200000. The order they
     * are declared in differs from this.
     */
    public static final int SMALL_SIZE_LIMIT = 10000;
    public static final int LARGE_SIZE_LIMIT = 100000;
    public static final int MEDIUM_SIZE_LIMIT = 20000;
    public static final int MAX_SIZE_LIMIT = 200000;

    // default user agent
    public static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/538.19 (KHTML, like Gecko) Safari/538.19";
    
    // placeholder keys
    public static final String PLACEHOLDER_EMPTY = "wf.placeholder.empty";
    /**
     * These keys and the folder keys below are lookup strings, not display text.
     */
    public static final String PLACEHOLDER_LOADING = "wf.placeholder.loading";

    // generic batch types & folder items
    public static final String FOLDER_WEBSITE_BATCH = "wf.folder.website_batch";
    public static final String FOLDER_PATTERN_BATCH = "wf.folder.pattern_batch";
    public static final String FOLDER_CLIPBOARD_BATCH = "wf.folder.clipboard_batch";
    public static final String FOLDER_MANUAL_BATCH = "wf.folder.manual_batch";
    public static final String FOLDER_EMPTY_BATCH = "wf.folder.empty_batch";
    public static final String FOLDER_SINGLE_ITEM_BATCH = "wf.folder.single_item_batch";
    public static final String FOLDER_BATCH_LINK_SEARCH = "wf.folder.batch_link_search";

    // common icons shared across ui
    public static final Image COPY_ICON = new Image("/app_icons/Copy-16x16.png"); 
    /**
     * Each Image(String) here is loaded from a classpath path starting with "/". JavaFX loads it
     * synchronously, so a missing resource shows up when this class is initialized.
     */
    public static final Image FAVORITE_ICON = new Image("/app_icons/r_star-24x24.png");
    public static final Image SEARCH_ICON = new Image("/app_icons/Search-24x24.png");
    public static final Image DELETE_ICON_SMALL = new Image("/app_icons/Delete-24x24.png");
    public static final Image DELETE_ICON_LARGE = new Image("/app_icons/Delete-32x32.png");
    public static final Image CANCEL_ICON_SMALL = new Image("/app_icons/Cancel-24x24.png");
    public static final Image CANCEL_ICON_LARGE = new Image("/app_icons/Cancel-32x32.png");
    public static final Image PLAY_ICON = new Image("/app_icons/Play-24x24.png");
    public static final Image STOP_ICON = new Image("/app_icons/Stop-24x24.png");
    public static final Image SAVE_ICON = new Image("/app_icons/Save-24x24.png");
    public static final Image OPEN_ICON = new Image("/app_icons/Open-24x24.png");
    public static final Image EXPORT_ICON = new Image("/app_icons/item_export-24x24.png");
    public static final Image IMPORT_ICON = new Image("/app_icons/item_import-24x24.png");
    public static final Image SETTINGS_ICON_SMALL = new Image("/app_icons/Settings-16x16.png");
    public static final Image SETTINGS_ICON = new Image("/app_icons/Settings-24x24.png");
    public static final Image GLOBE_ICON = new Image("/app_icons/globe-16x16.png");
    public static final Image FILE_ICON_MEDIUM = new Image("/app_icons/file-32x32.png");
    public static final Image FILE_ICON_LARGE = new Image("/app_icons/file-48x48.png");
    public static final Image ARROW_DOWN_ICON = new Image("/app_icons/boxed_arrow_down-16x16.png"); 

    // options for "when file exists" type config parameters
    public static final String[] FILE_EXISTS_OPTIONS = new String[] {
        "Ask what to do",
        "Create numbered file if it already exists",
        "Automatically overwrite existing file",
        "Append to existing file",
        "Fail"
    };


    /**
     * The constructor is private, so the class only serves its static fields.
     */
    private WFUIConstants() {}
}
