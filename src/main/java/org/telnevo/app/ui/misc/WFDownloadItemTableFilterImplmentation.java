/*
 * Filters download-table rows for TableFilterControl and lets the user choose which fields the
 * text filter searches. matches first applies the optional status restriction (completed or
 * failed), then tests the filter text against the link address and/or the file name, either as a
 * regex or as a case-insensitive substring. isFilterEnabled opens a dialog that edits the same
 * FilterSetting instance that matches reads, so accepted changes apply to the next matches call.
 * The dialog rejects a setting in which neither field is selected.
 */
package org.telnevo.app.ui.misc;

import java.util.regex.Pattern;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.telnevo.app.objects.WFDownloadItem;
import org.telnevo.app.ui.EditorDialog;
import org.telnevo.lib.DownloadResult;

public class WFDownloadItemTableFilterImplmentation
    implements TableFilterControl.TableFilterImplementation<WFDownloadItem>
{
    /**
     * The defaults search both the link and the file name with no status restriction. The editor
     * changes this object in place.
     */
    private final FilterSetting setting = new FilterSetting();
    private final WFDownloadItemTableFilterImplmentation.FilterSettingEditor editor = new FilterSettingEditor();
    private final Window owner;

    public WFDownloadItemTableFilterImplmentation(Window owner)
    {
        this.owner = owner;
    }

    @Override
    public boolean matches(WFDownloadItem wfDownloadItem, String text, boolean isRegEx)
    {
        String address = wfDownloadItem.getDownloadLink().getAddress();
        String fileName = wfDownloadItem.getFileName();

        // An item with no file name is searched as an empty string, which contains only the empty
        // text.
        if (fileName == null)
        {
            fileName = "";
        }

        //handle status filter (if applicable):
        ItemStatusFilter statusFilter = setting.getStatusFilter();
        // A null filter and ALL_ITEMS both mean that items are not restricted by status.
        if (statusFilter != null && ItemStatusFilter.ALL_ITEMS != statusFilter)
        {
            //filter is applied, will have to limit/change the search.
            DownloadResult downloadResult = wfDownloadItem.getDownloadResult();

            //short-circuit... items without a download result don't match a status filter
            if (downloadResult == null)
            {
                return false;
            }

            if (statusFilter == ItemStatusFilter.COMPLETED_ITEMS_ONLY)
            {
                if (!downloadResult.isSuccessful())
                {
                    return false;
                }
            }
            else if (statusFilter == ItemStatusFilter.FAILED_ITEMS_ONLY)
            {
                if (downloadResult.isSuccessful())
                {
                    return false;
                }
            }
        }

        if (isRegEx)
        {
            // The pattern is compiled on every call, and an invalid pattern throws
            // PatternSyntaxException out of matches. find() accepts a match anywhere in the string
            // and is case-sensitive. For example, "\.zip$" matches an address ending in ".zip".
            Pattern pattern = Pattern.compile(text);
            return (setting.getMatchLink() && pattern.matcher(address).find())
                || (setting.getMatchFilename() && pattern.matcher(
                fileName).find());
        }
        else
        {
            // Both sides are lowercased, so "ABC" matches the file name "xABCx". An empty text
            // matches every item whose selected fields are enabled.
            text = text.toLowerCase();
            address = address.toLowerCase();
            fileName = fileName.toLowerCase();

            // If both flags are false nothing matches. canSave in the editor refuses to save that
            // combination.
            return (setting.getMatchLink() && address.contains(text)) || (setting.getMatchFilename() && fileName.contains(text));
        }
    }

    @Override
    public boolean isFilterEnabled()
    {
        // Shows the editor loaded with the current setting. The return value is whatever the
        // editor reports through isSettled afterwards.
        editor.showAndWaitFor(owner, "Edit filter settings", setting);
        return editor.isSettled();
    }

    public static enum ItemStatusFilter
    {
        ALL_ITEMS, COMPLETED_ITEMS_ONLY, FAILED_ITEMS_ONLY;
    }

    public static class FilterSetting
    {
        private boolean matchFilename = true;
        private boolean matchLink = true;
        /**
         * Null behaves like ALL_ITEMS both in matches and when the dialog loads the setting.
         */
        private ItemStatusFilter statusFilter = null;

        public boolean getMatchFilename()
        {
            return matchFilename;
        }

        public void setMatchFilename(boolean matchFilename)
        {
            this.matchFilename = matchFilename;
        }

        public boolean getMatchLink()
        {
            return matchLink;
        }

        public void setMatchLink(boolean matchLink)
        {
            this.matchLink = matchLink;
        }

        public ItemStatusFilter getStatusFilter()
        {
            return statusFilter;
        }

        public void setStatusFilter(ItemStatusFilter statusFilter)
        {
            this.statusFilter = statusFilter;
        }
    }

    /**
     * Dialog built once in the constructor and reused for each edit. The inherited hooks loadItem
     * and saveItem cast their argument to FilterSetting.
     */
    private static class FilterSettingEditor
        extends EditorDialog
    {
        private CheckBox linkCheckBox, filenameCheckBox;
        private Button acceptButton, cancelButton;
        private RadioButton allItemsButton, completedOnlyButton, failedOnlyButton;

        public FilterSettingEditor()
        {
            buildUi();
        }

        private void buildUi()
        {
            Label instructionsLabel = new Label("Select properites to use in the filter");
            linkCheckBox = new CheckBox("Link/URL");
            filenameCheckBox = new CheckBox("Filename (only applicable if item is downloaded)");
            acceptButton = new Button("Accept");
            cancelButton = new Button("Cancel");

            HBox buttonsBox = new HBox(5);
            buttonsBox.setAlignment(Pos.CENTER_RIGHT);
            buttonsBox.getChildren().addAll(acceptButton, cancelButton);

            allItemsButton = new RadioButton("All items");
            completedOnlyButton = new RadioButton("Completed only");
            failedOnlyButton = new RadioButton("Failed only");

            ToggleGroup toggleGroup = new ToggleGroup();
            allItemsButton.setToggleGroup(toggleGroup);
            completedOnlyButton.setToggleGroup(toggleGroup);
            failedOnlyButton.setToggleGroup(toggleGroup);

            // The ToggleGroup makes the three choices mutually exclusive, and "All items" is
            // selected to begin with.
            allItemsButton.setSelected(true);

            HBox allItemsBox = new HBox(10);
            allItemsBox.getChildren().addAll(allItemsButton, completedOnlyButton, failedOnlyButton);

            VBox vBox = new VBox(5);
            VBox.setMargin(allItemsBox, new Insets(5, 0, 0, 0));
            vBox.getChildren().addAll(linkCheckBox, filenameCheckBox, allItemsBox);

            dialogPane = new VBox(10);
            dialogPane.setPadding(new Insets(25));
            dialogPane.getChildren().addAll(instructionsLabel, vBox, buttonsBox);

            Scene scene = new Scene(dialogPane);
            setScene(scene);

            acceptButton.setOnAction(e -> saveAndClose());
            cancelButton.setOnAction(e -> cancelEdit());
        }

        @Override protected boolean canSave()
        {
            // At least one field must be selected; otherwise an error is shown and saving is
            // refused, because the filter could not match anything.
            if (!(linkCheckBox.isSelected() || filenameCheckBox.isSelected()))
            {
                getMessageBox().showMessage("Error",
                    "You need to select at least one property to be used in the filter.");
                return false;
            }

            return true;
        }

        protected void loadSetting(FilterSetting item)
        {
            // Keeps the item being edited, then copies its flags and status into the controls.
            editItem = item;
            linkCheckBox.setSelected(((FilterSetting)editItem).getMatchLink());
            filenameCheckBox.setSelected(((FilterSetting)editItem).getMatchFilename());

            selectFilter(((FilterSetting)editItem).getStatusFilter());
        }

        protected void saveSetting(FilterSetting item)
        {
            // Writes the control values back into the same object that matches reads.
            item.setMatchFilename(filenameCheckBox.isSelected());
            item.setMatchLink(linkCheckBox.isSelected());
            item.setStatusFilter(getSelectedFilter());
        }

        private void selectFilter(ItemStatusFilter filter)
        {
            // A null filter selects "All items", the same as ALL_ITEMS.
            if (filter == null || filter == ItemStatusFilter.ALL_ITEMS)
            {
                allItemsButton.setSelected(true);
            }
            else if (filter == ItemStatusFilter.COMPLETED_ITEMS_ONLY)
            {
                completedOnlyButton.setSelected(true);
            }
            else if (filter == ItemStatusFilter.FAILED_ITEMS_ONLY)
            {
                failedOnlyButton.setSelected(true);
            }
            else
            {
                throw new IllegalArgumentException("Unsupported item status filter value: " + filter);
            }
        }

        private ItemStatusFilter getSelectedFilter()
        {
            // ALL_ITEMS is the fallback, so a saved setting never has a null status filter.
            if (completedOnlyButton.isSelected())
            {
                return ItemStatusFilter.COMPLETED_ITEMS_ONLY;
            }
            else if (failedOnlyButton.isSelected())
            {
                return ItemStatusFilter.FAILED_ITEMS_ONLY;
            }
            else
            {
                return ItemStatusFilter.ALL_ITEMS;
            }
        }

        @Override protected void saveItem(Object item)
        {
            saveSetting((FilterSetting)item);
        }

        @Override protected void loadItem(Object item)
        {
            loadSetting((FilterSetting)item);
        }
    }
}
