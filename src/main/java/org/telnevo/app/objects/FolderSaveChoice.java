package org.telnevo.app.objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.telnevo.lib.ResumableBatchDownloader.FolderSaveOption;

/**
 * A sub-folder layout as offered in the combo boxes, shown by its label. The settings box lists
 * the option names instead, which is the form the app config stores.
 */
public class FolderSaveChoice {

    private static final List<FolderSaveChoice> CHOICES = new ArrayList<>();

    static {
        CHOICES.add(new FolderSaveChoice(FolderSaveOption.ALL_DOWNLOAD_ITEMS_IN_SAME_FOLDER, "All files in the same folder"));
        CHOICES.add(new FolderSaveChoice(FolderSaveOption.GROUP_ITEMS_BY_URL_DIRECTORY_SHORT, "Sub folders by URL directory (short)"));
        CHOICES.add(new FolderSaveChoice(FolderSaveOption.GROUP_ITEMS_BY_URL_DIRECTORY_LONG, "Sub folders by URL directory (long)"));
        CHOICES.add(new FolderSaveChoice(FolderSaveOption.GROUP_ITEMS_BY_FULL_URL_DIRECTORIES, "Sub folders by full URL directories"));
    }

    private final FolderSaveOption folderSaveOption;
    private final String label;

    private FolderSaveChoice(FolderSaveOption folderSaveOption, String label) {
        this.folderSaveOption = folderSaveOption;
        this.label = label;
    }

    public static Collection<FolderSaveChoice> getAll() {
        return new ArrayList<>(CHOICES);
    }

    /**
     * The enum names of the options, in the same order.
     */
    public static Collection<String> optionNames() {
        List<String> names = new ArrayList<>();
        for (FolderSaveChoice choice : CHOICES) {
            names.add(choice.folderSaveOption.name());
        }
        return names;
    }

    public FolderSaveOption getFolderSaveOption() {
        return folderSaveOption;
    }

    @Override
    public String toString() {
        return label;
    }
}
