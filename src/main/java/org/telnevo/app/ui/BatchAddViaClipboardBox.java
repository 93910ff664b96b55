/*
 * Fills a link editor for a BatchSettings from one of three sources and turns the chosen source
 * into WebLink objects on save. On load, the text area gets an initial list, else initial text,
 * else the system clipboard text. Choosing a file replaces the area with a preview of that file's
 * first 200 lines. On save, links come from the initial list if it is still set, else from the
 * whole selected file read again, else from the area's lines, and only lines that look like http
 * or https addresses are kept. The loadingFile flag lets programmatic writes to the area skip the
 * listener that would otherwise drop the file and the list.
 */
package org.telnevo.app.ui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;

import org.telnevo.app.objects.BatchSettings;
import org.telnevo.app.utils.FxUtils;
import org.telnevo.app.utils.TextUtils;
import org.telnevo.lib.linkfetcher.WebLink;

/**
 * Dialog that builds a batch from links pasted into the text area, read from a text file, or
 * passed in through setInitialLinks.
 */
public class BatchAddViaClipboardBox extends BatchAddViaClipboardBoxBase {
    private static final Logger LOGGER = Logger.getLogger(BatchAddViaClipboardBox.class.getName());

    /**
     * Caps the lines shown in the preview; saving from a file reads every line, not just these.
     */
    private static final int MAX_LINES = 200;

    private boolean reading = false;

    /**
     * Set while file or list contents are written into the text area, so the text listener does
     * not treat that write as a user edit.
     */
    private boolean loadingFile = false;

    /**
     * A field rather than a local because the lambdas change it. It counts preview lines in the
     * two load methods and invalid lines in buildWebLinks.
     */
    private int lineCount;

    /**
     * When set, saving reads links from this file instead of from the text area.
     */
    private File selectedFile = null;

    /**
     * Read once by loadBatch and then cleared.
     */
    private String initialText;

    /**
     * When non-null it takes priority over both the file and the text area at save time; any user
     * edit clears it.
     */
    private List<String> initialLinks;

    public BatchAddViaClipboardBox() {
        browseFolderButton.setTooltip(new Tooltip("Choose save folder"));
        chooseFileButton.setTooltip(new Tooltip("Grab links from a file instead"));
        infoLabel.setText("You can copy and paste multiple urls in the textarea towards the bottom. Ensure that each link/url starts at a new line");
        linkBox.setMinHeight(170);
        addTextListener();
    }

    private void addTextListener() {
        // Any text change not caused by a file or list load drops the selected file and the
        // initial list, so saving then uses the text area.
        linkArea.textProperty().addListener((ob) -> {
            // loadFileLinks(null) also clears the file label and lowers the flag.
            if (!loadingFile) {
                initialLinks = null;
                loadFileLinks(null);
            }
        });
    }

    /**
     * Click handler for the save folder browse button
     */
    @Override
    @FXML
    protected void btnBrowseFolderPressed(ActionEvent event) {
        FxUtils.chooseFolder(this, "Select Save Folder", saveFolderField, "wf.folder.clipboard_batch");
    }


    /**
     * Click handler for the button that loads links from a file
     */
    @Override
    protected void chooseFilePressed(ActionEvent event) {
        // A cancelled chooser returns null and leaves the current contents alone.
        File file = FxUtils.createFileChooser().showOpenDialog(this);
        if (file != null) {
            loadFileLinks(file);
        }
    }


    /**
     * Click handler for the accept button
     */
    @Override
    @FXML
    protected void btnAcceptPressed(ActionEvent event) {
        saveAndClose();
    }


    /**
     * Click handler for the cancel button
     */
    @Override
    @FXML
    protected void btnCancelPressed(ActionEvent event) {
        cancelEdit();
    }


    @Override
    protected void resetDialog() {
        super.resetDialog();
        resetForm();
    }

    @Override
    protected boolean validateInput() {
        // validateNotBlank throws on the first blank field, so the checks run name, folder, links
        // in that order and any later checks are skipped.
        try {
            validateNotBlank(nameField, nameLabel);
            validateNotBlank(saveFolderField, "You need to input the parent folder to save the links in. Click the 'Browse' button to specify save location.");
            validateNotBlank(linkArea, "You have not set the links/urls. Copy and paste the urls from the clipboard or from a file ensuring each url starts a new line.");
            return true;
        } catch (InvalidInputException e) {
            return false;
        }
    }

    /**
     * First time show and load of given data
     */
    protected void loadBatch(BatchSettings batch) {
        this.editItem = batch;
        // The list path writes under the loadingFile guard, so the list survives. The text and
        // clipboard paths fire the listener, which clears any selected file.
        if (initialLinks != null) {
            loadListLinks(initialLinks);
            initialText = null;
        } else {
            String text;
            if (initialText != null) {
                text = initialText;
                initialText = null;
            } else {
                // getString returns null when the clipboard holds no text.
                text = Clipboard.getSystemClipboard().getString();
            }
            linkArea.setText(text);
        }
        saveFolderField.setText(editItem.getSaveLocation());
    }

    protected void saveBatch(BatchSettings batch) {
        batch.setName(nameField.getText());
        batch.setSaveLocation(saveFolderField.getText());
        try {
            batch.setLinks(buildWebLinks());
        } catch (Exception e) {
            getMessageBox().showMessage("Error occurred.", "An error occurred. Reason: " + e.getMessage());
            // Rethrowing after showing the message means the caller does not carry on as if the
            // save had succeeded.
            throw new RuntimeException(e);
        }
    }

    private void resetForm() {
        nameField.setText(null);
        saveFolderField.setText(null);
        // The guard keeps this clearing write from reaching the listener; loadFileLinks(null) then
        // clears the file and label and lowers the flag.
        loadingFile = true;
        linkArea.setText("");
        loadFileLinks(null);
    }

    private void loadFileLinks(File file) {
        selectedFile = file;
        if (selectedFile == null) {
            loadingFile = false;
            selectedFileLabel.setText(null);
            return;
        }
        try {
            // Raised before writing the preview so the listener does not call loadFileLinks(null)
            // and throw away the file just chosen.
            loadingFile = true;
            initialLinks = null;
            StringBuilder text = new StringBuilder();
            var LIMIT = MAX_LINES;
            lineCount = 0;
            // try-with-resources closes the file handle that Files.lines keeps open.
            try (Stream<String> lines = Files.lines(selectedFile.toPath())) {
                lines.limit(LIMIT)
                    .forEach(s -> {
                        lineCount++;
                        text.append(s).append("\n");
                    });
            }
            // If the limit was reached, for example 200 of 350 lines read, "..." marks the cut. A
            // file of exactly 200 lines gets the marker too, since only the count is checked.
            if (lineCount == LIMIT)
                text.append("...");
            linkArea.setText(text.toString());
            selectedFileLabel.setText(selectedFile.getPath());
        }
        catch(Exception e) {
            getMessageBox().showMessage("File error occurred", "A file read error occurred. Please ensure you opened a valid text file without irregularities.\nReason: " + e.getMessage());
        } finally {
            // The flag is lowered even when reading fails and the error message is shown.
            loadingFile=false;
        }
    }

    private void loadListLinks(List<String> links) {
        // A null or empty list leaves the text area unchanged.
        if (links == null || links.isEmpty()) {
            return;
        }
        StringBuilder text = new StringBuilder();
        var LIMIT = MAX_LINES;
        lineCount = 0;
        links.stream().limit(LIMIT).forEach(s->{
            lineCount++; text.append(s).append("\n");
        });
        if (lineCount==LIMIT) {
            text.append("...");
        }
        // The guard keeps initialLinks set, so saving uses the full list rather than the truncated
        // preview.
        loadingFile = true;
        linkArea.setText(text.toString());
        loadingFile = false;
    }

    private List<String> parseLinks(TextArea area) {
        return TextUtils.splitLines(area.getText());
    }

    private List<WebLink> buildWebLinks() throws IOException {
        Stream<String> stream;
        // The order of sources is a remaining initial list, then a selected file, then the text
        // area.
        if (initialLinks != null) {
            stream = initialLinks.stream();
        } else if (selectedFile == null) {
            stream = parseLinks(linkArea).stream();
        } else {
            stream = Files.lines(selectedFile.toPath());
        }
        this.lineCount=0;
        List<WebLink> webLinkList;
        // Closing the stream matters in the file case, where Files.lines holds the file open.
        try (stream) {
            webLinkList = stream
                    .filter(line-> {
                        boolean passed = line.trim().toLowerCase().matches("https?://.+$");
                        if (!passed) lineCount++; // count invalid links
                        return passed;
                    })
                    .map(link -> new WebLink(link))
                    .collect(Collectors.toList());
        }
        if (this.lineCount > 0) {
            getMessageBox().showMessage("Invalid links detected", "Some lines (" + lineCount+ " total) are blank or contain invalid links and will be skipped.");
        }
        return webLinkList;
    }

    /**
     * for setting initial input data in the dialog. Only one of the two may be set.
     *
     * @param text raw text, usually containing a link on each line
     *
     * @param links list of links to show
     */
    public void setInitialLinks(String text, List<String> links) {
        // Passing both is rejected. An empty list counts as no list, so loadBatch falls back to
        // the text or the clipboard.
        if (text != null && links != null) {
            throw new IllegalArgumentException("Both initial url text and initial url list cannot be set. Either set the text or the list but not both at the same time.");
        }
        if (links == null || links.isEmpty()) {
            initialLinks = null;
        } else {
            initialLinks = links;
        }
        // text is stored even when null, so a call with only a list clears any earlier text.
        initialText = text;
    }

    @Override
    protected void saveItem(BatchSettings editItem) {
        saveBatch(editItem);
    }

    @Override
    protected void loadItem(BatchSettings editItem) {
        loadBatch(editItem);
    }
}
