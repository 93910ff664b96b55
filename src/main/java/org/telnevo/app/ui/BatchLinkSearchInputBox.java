/*
 * Collects the inputs for a batch link search: a save folder, a category, search options, and many
 * URLs. The URLs are pasted into a text area, read from a chosen text file, or seeded through
 * setInitialLinks. Each edit of the text area looks up a site fetch config for the URL at its
 * start, which the site config button can then open. On save, canSave validates the fields and, in
 * per-link batch mode, asks for renaming rules; saveToBatch then fills a BatchSettings with the
 * name, folder, collected links and options. The loadingFile flag, selectedFile and initialUrls
 * are shared state that decide where links are read from.
 */
package org.telnevo.app.ui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Window;

import org.telnevo.app.config.ConfigException;
import org.telnevo.app.objects.BatchSettings;
import org.telnevo.app.objects.BatchCategory;
import org.telnevo.app.objects.BatchLinkSearchOptions;
import org.telnevo.app.renamer.RenamerSetting;
import org.telnevo.app.utils.DefaultLinkFetcher;
import org.telnevo.app.utils.FxUtils;
import org.telnevo.app.utils.TextUtils;
import org.telnevo.lib.FileExistsAction;
import org.telnevo.lib.ResumableBatchDownloader;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.plf.FetchConfig;
import org.telnevo.lib.utils.UrlUtils;

public class BatchLinkSearchInputBox extends BatchLinkSearchInputBoxBase {

    private static final Logger LOGGER = Logger.getLogger(BatchLinkSearchInputBox.class.getName());

    /**
     * Caps how many lines from a file or URL list are copied into the text area as a preview;
     * links themselves are collected from the full source.
     */
    private static final int MAX_LINES = 200;
    private static final Pattern URL_PATTERN = Pattern.compile("^\\s*(?<val>https?://.+?)(\\s|$)");

    /**
     * A field rather than a local because the stream lambdas below must change it; it counts lines
     * read in the preview methods and rejected lines in collectLinks.
     */
    private int lineCount;
    /**
     * Assigned only in resetFields, so it stays null until the dialog has been prepared for
     * showing.
     */
    private BatchLinkSearchOptions linkOptions;
    private BatchLinkSearchOptionsBox optionsBox2;
    /**
     * Fetch config of the site recognised from the first URL in the text area, or null when no
     * site is recognised.
     */
    private FetchConfig fetchConfig;
    private PLFConfigEditBox configEditBox;

    private BatchLinkSearchMultiBatchRenamerSetterBox renamerSetterBox = new BatchLinkSearchMultiBatchRenamerSetterBox();
    private ComboBox<BatchCategory> categoryBox;

    private boolean unused = false;

    /**
     * Seeded URL list; while set, it wins over both the file and the text area as the link source.
     */
    private List<String> initialUrls;
    private String initialText;

    /**
     * True while code fills the text area itself, so the text listener does not treat that as a
     * user edit.
     */
    private boolean loadingFile = false;
    /**
     * File the links are read from at collection time; the text area only shows its first
     * MAX_LINES lines.
     */
    private File selectedFile = null;

    public BatchLinkSearchInputBox() {
        super();

        browseButton.setTooltip(new Tooltip("Choose save folder"));

        grabFileButton.setTooltip(new Tooltip("Grab links from a file instead"));

        setInfoText();

        textAreaBox.setMinHeight(170);

        unsupportedLinkLabel.setTooltip(new Tooltip("What should I do if any of the links belongs to a website that I don't already know how to download from?"));

        // Category picker placed in the site button row; its items and value are reset in
        // resetFields.
        categoryBox = new ComboBox<>();
        categoryBox.setMaxWidth(1000);

        Label label = new Label("Category");

        HBox bx = new HBox();
        bx.setAlignment(Pos.CENTER_LEFT);
        bx.setSpacing(8);
        bx.getChildren().addAll(label, categoryBox);
        HBox.setHgrow(categoryBox, Priority.ALWAYS);
        HBox.setMargin(label, new Insets(0, 0, 0, 20));
        siteButtonRow.getChildren().add(bx);

        registerLinkTextListener();
    }

    private void setInfoText() {
        resultInfoLabel.setText("Copy and paste multiple urls in the textarea at the center. Each link/url should start on a new line. The link search options are just below it. (NOTE: Some websites don't like this and may block your IP address or account.)");

        TextFlow flow = new TextFlow();
        Text txt1 = new Text("Copy and paste multiple urls in the textarea at the center. Each link/url should start on a new line. The link search options are just below it. ");
        Text txt2 = new Text("(NOTE: Some websites like Instagram don't like this and may block your IP address or account.)");
        txt2.setFill(Color.RED);
        flow.getChildren().addAll(txt1, txt2);
        // The plain label is swapped for a text flow so the warning sentence can be drawn in red.
        infoBox.getChildren().remove(resultInfoLabel);
        infoBox.getChildren().add(flow);
    }

    private void registerLinkTextListener() {
        linkTextArea.textProperty().addListener((observable, oldVal, newVal) -> {

            // A user edit drops the chosen file and the seeded URLs, so links then come from the
            // text as typed. Programmatic fills set loadingFile and keep both.
            if (!loadingFile) {
                //if you explicitly modify the content of the textArea, remove the grabFileSpacer text
                loadLinkFile(null);
                initialUrls = null;
            }

            // Only the URL at the very start of the text drives the site config.
            String url = extractUrl(newVal);
            updateFetchConfig(url);
        });
    }

    private String extractUrl(String url) {
        if (url == null) {
            return null;
        }

        Matcher matcher = URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("val");
        } else {
            return null;
        }
    }

    /**
     * Non-URL input disables the site config button but leaves fetchConfig untouched. A recognised
     * config replaces fetchConfig only when its site id differs, so changes made through the
     * config dialog survive further typing of URLs from the same site. Saved defaults are applied
     * only on such a replacement; a failure there is logged and the config is used without them.
     */
    private void updateFetchConfig(String val) {

        if (val == null || val.isEmpty() || !UrlUtils.isUrl(val)) {
            siteConfigButton.setDisable(true);
            return;
        }

        FetchConfig tempConfig = DefaultLinkFetcher.getInstance().findConfig(val);
        siteConfigButton.setDisable(tempConfig == null);

        if (tempConfig == null) {
            fetchConfig = null;
        } else if (fetchConfig == null || !Objects.equals(fetchConfig.getSiteId(), tempConfig.getSiteId())) {
            try {
                tempConfig = DefaultLinkFetcher.applyDefaults(tempConfig);
            } catch (ConfigException ex) {
                //silent log
                LOGGER.log(Level.SEVERE, "Error applying previously saved defaults for id: " + tempConfig.getSiteId(), ex);
            }

            fetchConfig = tempConfig;
        }

    }

    @FXML
    @Override
    protected void btnBrowseFolderPressed(ActionEvent event) {
        FxUtils.chooseFolder(this, "Select Save Folder", urlAddressField, "wf.folder.clipboard_batch");
    }

    @Override
    protected void grabFromFilePressed(ActionEvent event) {
        // A cancelled dialog returns null and leaves the current link source unchanged.
        File file = FxUtils.createFileChooser().showOpenDialog(this);
        if (file != null) {
            loadLinkFile(file);
        }
    }

    @Override
    protected void moreOptionsPressed(ActionEvent event) {
        // The image search radio is copied into the options before the dialog opens. The dialog's
        // choice is copied back to the radios only if it was settled, so cancelling leaves the
        // radios as they were.
        BatchLinkSearchOptions opt = getLinkOptions();

        opt.setImageSearch(imageSearchRadio.isSelected());

        BatchLinkSearchOptionsBox controller = getOptionsBox();
        controller.showAndWaitFor(this, "Set batch link search options", opt);

        if (controller.isSettled()) {

            if (opt.isImageSearch()) {
                imageSearchRadio.setSelected(true);
            } else {
                skipRadio.setSelected(true);
            }

        }
    }

    @FXML
    @Override
    protected void btnAcceptPressed(ActionEvent event) {
        saveAndClose();
    }

    @FXML
    @Override
    protected void btnCancelPressed(ActionEvent event) {
        cancelEdit();
    }

    @Override
    protected void prepareForShow() {
        super.prepareForShow();
        // Every showing starts from cleared fields and a new default options object.
        resetFields();
    }

    @Override
    protected boolean canSave() {
        try {
            // Name, save folder and link text must each be non-blank; the InvalidInputException
            // handler below turns a failed check into false.
            validateNotBlank(batchNameField, batchNameLabel);

            validateNotBlank(urlAddressField, "You need to input the parent folder to save the links in. Click the 'Browse' button to specify save location.");
            validateNotBlank(linkTextArea, "You have not set the links/urls. Copy and paste the urls from the clipboard or from a file ensuring each url starts a new line.");

            if (!perLinkBatchRadio.isSelected()) {
                return true;
            }

            //if per-batch mode is on
            BatchSettings emptyBatch = new BatchSettings();
            saveToBatch(emptyBatch);

            renamerSetterBox.showModalForOwnerItem(this, "Set how to rename batches", emptyBatch);
            // Cancelling the renaming dialog blocks the save.
            return renamerSetterBox.isCancelled() ? false : true;

        } catch (EditorDialog.InvalidInputException ex) {
            return false;
        }

    }

    protected void loadFromBatch(BatchSettings batch) {
        editItem = batch;

        // Seeded URLs take priority over seeded text, which takes priority over the system
        // clipboard. Seeded text is used once and then cleared. Seeded URLs stay set for
        // collectLinks and are dropped only by a user edit, a loaded file or a new setInitialLinks
        // call.
        if (initialUrls != null) {
            setLinesText(initialUrls);
            initialText = null;
        } else {
            String val;
            if (initialText != null) {
                val = initialText;
                initialText = null;
            } else {
                val = Clipboard.getSystemClipboard().getString();
            }

            linkTextArea.setText(val);
        }

        urlAddressField.setText(editItem.getSaveLocation());
    }

    protected void saveToBatch(BatchSettings batch) {
        fillBatchFields(batch);

        // The radio states are written into the shared options object itself, so getLinkOptions
        // sees them afterwards. With no recognised site, any fetch config list the options already
        // hold is left as it is.
        linkOptions.setImageSearch(imageSearchRadio.isSelected());

        linkOptions.setPerLinkBatch(perLinkBatchRadio.isSelected());
        linkOptions.setExtractOnly(extractOnlyRadio.isSelected());

        if (fetchConfig != null) {
            List<FetchConfig> fetchConfigs = new ArrayList<>();
            fetchConfigs.add(fetchConfig);

            linkOptions.setFetchConfigs(fetchConfigs);
        }

    }

    private void fillBatchFields(BatchSettings result) {
        result.setName(batchNameField.getText());

        result.setSaveLocation(urlAddressField.getText());

        try {
            // Failures are shown to the user, then rethrown wrapped so the save does not go on
            // with a partial batch.
            result.setLinks(collectLinks());
        } catch (Exception ex) {
            getMessageBox().showMessage("Error occurred.", "An error occurred. Reason: " + ex.getMessage());
            throw new RuntimeException(ex);
        }
    }

    private void resetFields() {
        batchNameField.setText(null);
        urlAddressField.setText(null);
        // loadingFile is raised around the clear so the listener keeps any URLs seeded before
        // showing.
        loadingFile = true;
        linkTextArea.setText("");
        loadingFile = false;
        siteConfigButton.setDisable(true);

        fetchConfig = null;

        // Drops any chosen file and clears the path shown in grabFileSpacer.
        loadLinkFile(null);

        // Radio defaults are skip, extract-and-download and single batch.
        skipRadio.setSelected(true);
        extractAndDownloadRadio.setSelected(true);
        singleBatchRadio.setSelected(true);

        linkOptions = createDefaultOptions();

        // The selection is cleared before the items are replaced, then DEFAULT is selected.
        categoryBox.getSelectionModel().clearSelection();
        categoryBox.getItems().setAll(BatchCategory.getAll());
        categoryBox.setValue(BatchCategory.DEFAULT);
    }

    private void loadLinkFile(File file) {
        selectedFile = file;

        // Besides being an explicit reset, this branch runs on every user edit through the text
        // listener, so it also lowers loadingFile.
        if (selectedFile == null) {
            loadingFile = false;
            grabFileSpacer.setText(null);
        } else {

            try {
                loadingFile = true;
                // The file replaces any seeded URL list as the link source.
                initialUrls = null;
                StringBuilder sb = new StringBuilder();

                int limit = MAX_LINES;
                lineCount = 0;
                // try-with-resources closes the file handle; limit stops reading after MAX_LINES
                // lines.
                try (Stream<String> lines = Files.lines(selectedFile.toPath())) {
                    lines.limit(limit).forEach(line -> {
                        lineCount++;
                        sb.append(line).append("\n");
                    });
                }

                // Reaching the limit appends "..." to mark that more lines may follow; for
                // example, a 500-line file shows 200 lines and then "...".
                if (lineCount == limit) {
                    sb.append("...");
                }

                linkTextArea.setText(sb.toString());
                grabFileSpacer.setText(selectedFile.getPath());
            } catch (Exception ex) {
                // Read errors are reported in a message box rather than thrown, and the finally
                // block lowers loadingFile either way.
                getMessageBox().showMessage("File error occurred", "A file read error occurred. Please ensure you opened a valid text file without irregularities.\nReason: " + ex.getMessage());
            } finally {
                loadingFile = false;
            }

        }
    }

    private void setLinesText(List<String> lines) {
        if (lines == null || lines.isEmpty()) {
            return;
        }

        StringBuilder sb = new StringBuilder();

        int limit = MAX_LINES;
        lineCount = 0;
        lines.stream().limit(limit).forEach(line -> {
            lineCount++;
            sb.append(line).append("\n");
        });

        if (lineCount == limit) {
            sb.append("...");
        }

        // Flag raised so the listener keeps initialUrls, which this preview was built from.
        loadingFile = true;
        linkTextArea.setText(sb.toString());
        loadingFile = false;
    }

    private List<String> readLines(TextArea linkTextArea) {
        List<String> tokens = TextUtils.splitLines(linkTextArea.getText());
        return tokens;
    }

    private List<WebLink> collectLinks() throws IOException {
        final int BIG_NUM = 10000;

        Stream<String> stream;
        if (initialUrls != null) {
            stream = initialUrls.stream();
        } else {
            if (selectedFile == null) {
                stream = readLines(linkTextArea).stream();
            } else {
                //contains unused resources that must be closed after invocation of terminal operation
                stream = Files.lines(selectedFile.toPath());
            }
        }

        lineCount = 0;

        List<WebLink> result;
        // Closing here releases the file handle once the links are collected; for list streams,
        // closing does nothing.
        try (Stream<String> lines = stream) {
            result = lines.filter(line -> {
                boolean chk = line.trim().toLowerCase().matches("https?://.+$");
                if (!chk) {
                    lineCount++;
                }
                return chk;
            }).map(line -> new WebLink(line))
                    .collect(Collectors.toList());
        }

        // This only warns; every matching link is still returned.
        if (result.size() >= BIG_NUM) {
            String text ="WARNING: The number of links to be searched is more than " + BIG_NUM + ". Some sites may block you for connecting to them so many times in succession "
                    + "and may even cause the operation you are undertaking to fail. Just wanted to warn you.";

            getMessageBox().showMessage("Batch link search size truncated", text);
        }

        if (lineCount > 0) {
            getMessageBox().showMessage("Invalid links detected", "Some lines (" + lineCount + " total) are blank or contain invalid links and will be skipped.");
        }

        return result;
    }

    /**
     * Created on first use and then reused across showings.
     */
    public BatchLinkSearchOptionsBox getOptionsBox() {
        if (optionsBox2 == null) {
            optionsBox2 = new BatchLinkSearchOptionsBox();
        }
        return optionsBox2;
    }

    /**
     * Use to seed a prefill clipboard text into the editor.
     *
     * @param clipboardText the clipboard text to seed the editor
     * @param clipboardUrls the clipboard url list to seed the editor.
     */
    public void setInitialLinks(String clipboardText, List<String> clipboardUrls) {
        // Supplying both a text and a list is rejected, and an empty list counts as no list.
        if (clipboardText != null && clipboardUrls != null) {
            throw new IllegalArgumentException("Both initial url text and initial url list cannot be set. Either set the text or the list but not both at the same time.");
        }

        if (clipboardUrls != null && !clipboardUrls.isEmpty()) {
            this.initialUrls = clipboardUrls;
        } else {
            this.initialUrls = null;
        }

        this.initialText = clipboardText;
    }

    public BatchLinkSearchOptions getLinkOptions() {
        return linkOptions;
    }

    /**
     * Concurrency comes from FxUtils, with no retries, no delay and a prompt when a file exists.
     * Image search, extract-only and per-link batch are all off.
     */
    private BatchLinkSearchOptions createDefaultOptions() {
        BatchLinkSearchOptions opt = new BatchLinkSearchOptions();
        opt.setAllowedNumOfConcurrentDownloads(FxUtils.getDefaultConcurrentDownloads());
        opt.setRetryCount(0);
        opt.setDownloadDelay(0);
        opt.setFileExistsAction(FileExistsAction.ASK_WHAT_TO_DO);
        opt.setFolderSaveOption(FxUtils.getFolderSaveOption(ResumableBatchDownloader.FolderSaveOption.GROUP_ITEMS_BY_URL_DIRECTORY_LONG));
        opt.setImageSearch(false);
        opt.setExtractOnly(false);
        opt.setPerLinkBatch(false);

        return opt;
    }

    @Override
    protected void siteConfigPressed(ActionEvent event) {
        showConfig(fetchConfig, this);
    }

    /**
     * A null config shows a message instead of opening the editor.
     */
    private void showConfig(FetchConfig plfConfig, Window owner) {
        PLFConfigEditBox controller = getConfigEditBox();

        if (plfConfig != null) {
            controller.showAndWaitFor(owner, "Link Fetch Config", plfConfig);
        } else {
            getMessageBox().showMessage("No config available", "There is nothing to configure here");
        }
    }

    private PLFConfigEditBox getConfigEditBox() {
        if (configEditBox == null) {
            configEditBox = new PLFConfigEditBox();
        }
        return configEditBox;
    }

    /**
     * Builds the setting from whatever the renaming dialog currently holds.
     */
    public RenamerSetting getBulkRenamer() {
        return renamerSetterBox.createRenamerSetting();
    }

    public BatchCategory getSelectedCategory() {
        return categoryBox.getValue();
    }

    /**
     * The state object is cast to BatchSettings, so only BatchSettings items may be passed here.
     */
    @Override
    protected void saveItem(BatchSettings item) {
        saveToBatch(item);
    }

    @Override
    protected void loadItem(BatchSettings item) {
        loadFromBatch(item);
    }

}
