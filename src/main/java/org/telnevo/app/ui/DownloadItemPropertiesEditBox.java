/*
 * A modal editor for one download item's request settings: URL, user agent, referrer, request
 * method with post data, timeouts, retries, file-exists handling, custom headers and credentials.
 * editItem or editGroup records whether a group is being edited and passes the item to
 * showAndWaitFor. prepareForShow resets the form through clearFields, loadItem copies item values
 * into the controls, canSave validates them (some checks ask for confirmation), and saveToItem
 * writes the controls back. In group mode the URL is disabled and per-field checkboxes decide
 * which fields a Settings object marks as ignored. Checkbox listeners keep dependent controls
 * enabled or disabled, and turning auth off clears the credentials.
 */
package org.telnevo.app.ui;

import java.util.Map;
import java.util.regex.Pattern;

import javafx.event.ActionEvent;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.stage.Window;

import mikosh.ui.controls.table.KeyValueTable;

import org.telnevo.app.objects.DownloadItemProperties;
import org.telnevo.app.utils.UiUtils;
import org.telnevo.lib.FileExistsAction;
import org.telnevo.lib.utils.PostData;

/**
 * The controls used here that are not declared in this class are inherited; this subclass adds
 * their listeners, validation and the mapping to and from DownloadItemProperties.
 */
public class DownloadItemPropertiesEditBox extends DownloadItemPropertiesEditBoxBase {

    public DownloadItemPropertiesEditBox()
    {
        // Tooltips and listeners are attached first, so the listeners already exist when
        // addSelectionListeners sets the initial checkbox states.
        setupTooltips();

        addSelectionListeners();

        headersTable = new KeyValueTable();
        headersTable.setPlaceholderText("No custom header values set");
        headersTable.setColumnTitles("Header", "Value");
        headersTable.setKeyColumnWidth(180);
        headersPane.setCenter(headersTable);
        headersPane.setMaxHeight(200);

        // The post data button is shown only while POST is the selected method, and the binding
        // keeps it in step with later radio changes.
        postDataButton.visibleProperty().bind(postRadio.selectedProperty());

        postDataBox2 = new InputBox();
    }

    private void addSelectionListeners() {
        // Each listener is attached before its checkbox is set to selected, so a change from the
        // current state runs the listener and brings the dependent controls into line.
        authEnableCheckBox.selectedProperty().addListener(((observable, oldValue, newValue) -> {
            setAuthEnabled(newValue);
        }));
        authEnableCheckBox.setSelected(true);

        referrerCheckBox.selectedProperty().addListener(((observable, oldValue, newValue) -> {
            referrerLabel.setDisable(!newValue);
            referrerField.setDisable(!newValue);
        }));
        referrerCheckBox.setSelected(true);

        userAgentCheckBox.selectedProperty().addListener(((observable, oldValue, newValue) -> {
            userAgentLabel.setDisable(!newValue);
            userAgentField.setDisable(!newValue);
        }));
        userAgentCheckBox.setSelected(true);

        // This listener is inverted compared with the others: selecting the lock disables the
        // request method controls, because in group mode a selected lock means the method is left
        // unchanged.
        lockRequestMethodCheckBox.selectedProperty().addListener(((observable, oldValue, newValue) -> {
            requestMethodLabel.setDisable(newValue);
            methodButtonsBox.setDisable(newValue);
        }));
        lockRequestMethodCheckBox.setSelected(true);
    }

    private void setupTooltips() {
        urlLabel.setTooltip(new Tooltip("The URL to be downloaded. If expired, you can change it to a working link."));

        userAgentLabel.setTooltip(new Tooltip("This identifies the software/browser that is being used to download the link."));
        referrerLabel.setTooltip(new Tooltip("The immediate page the link was gotten from."));
        requestMethodLabel.setTooltip(new Tooltip("The connection method to be used."));

        postDataButton.setTooltip(new Tooltip("Use to set post data if required"));

        connectTimeoutLabel.setTooltip(new Tooltip("How long should the app wait before closing intial connection to server. For slow servers you may want to set 60 seconds."));
        readTimeoutLabel.setTooltip(new Tooltip("During download if the server is slow, how long to wait? Only use for slow connections or risk slowing down the download."));
        maxRetriesLabel.setTooltip(new Tooltip("How many times to keep retrying if download fails (due to internet down, server fail, etc.)"));
        ignoreHotlinkCheckBox.setTooltip(new Tooltip("If the download link is hotlink protected, this option can by-pass that. Useful for hotlinked images."));

        conflictLabel.setTooltip(new Tooltip("Download issues that arise as a result of faulty servers or trying to download when a file with same name already exists."));
        // Only the long tooltips get a width cap with wrapping, so they stay readable instead of
        // spreading into one very wide line.
        conflictLabel.getTooltip().setMaxWidth(650);
        conflictLabel.getTooltip().setWrapText(true);
        numberedFileRadio.setTooltip(new Tooltip("A new numbered file is created besides the existing file."));
        overwriteRadio.setTooltip(new Tooltip("The existing file is deleted and overwritten with this download."));
        appendRadio.setTooltip(new Tooltip("Only use this option to continue download without starting from the beginning if you are ABSOLUTELY sure that the existing file is the same or you will get a corrupted download."));
        appendRadio.getTooltip().setMaxWidth(650);
        appendRadio.getTooltip().setWrapText(true);
        askRadio.setTooltip(new Tooltip("Ask you what to do (Recommended)"));
        failRadio.setTooltip(new Tooltip("Just fail the download without asking."));

        autoRedownloadCheckBox.setTooltip(new Tooltip("When server changes download content in-between download resumes (e.g file-size, or content-type), the app will refuse to download due to the inconsistency. If this option is set the download will start from the beginning."));
        autoRedownloadCheckBox.getTooltip().setMaxWidth(650);
        autoRedownloadCheckBox.getTooltip().setWrapText(true);

        headersLabel.setTooltip(new Tooltip("Custom http headers to use... (No idea what this is?? skip it!)"));

        authLabel.setTooltip(new Tooltip("Sometimes authentication is needed for the download to work."));
        authEnableCheckBox.setTooltip(new Tooltip("Enable auth section"));
        referrerCheckBox.setTooltip(new Tooltip("Allow editing referrer"));
        userAgentCheckBox.setTooltip(new Tooltip("Allow editing user agent"));
    }

    public void editItem(Window owner, String title, DownloadItemProperties editItem0)
    {
        editGroup(owner, title, editItem0, false);
    }

    public void editGroup(Window owner, String title, DownloadItemProperties editItem0, boolean multiple)
    {
        // Set this before showAndWaitFor, because clearFields, loadItem and saveToItem all
        // branch on isMultiple().
        setMultiple(multiple);
        // The group flag must already be set by this point; the call to showAndWaitFor reaches
        // prepareForShow, loadItem and saveItem.
        showAndWaitFor(owner, title, editItem0);
    }

    @Override
    protected void prepareForShow()
    {
        super.prepareForShow();
        // The reset runs after the base preparation, so leftover values from the previous edit
        // never carry into the next item.
        clearFields();
    }

    @Override
    protected void onAuthEnableToggled(ActionEvent actionEvent)
    {
        // We have defined a property listener so don't do anything with auth enable button.
    }

    @Override
    protected void btnAcceptPressed(ActionEvent actionEvent)
    {
        this.saveAndClose();
    }

    @Override
    protected void btnCancelPressed(ActionEvent actionEvent)
    {
        this.cancelEdit();
    }

    @Override
    protected boolean canSave() {

        // Each check throws InvalidInputException at the first problem, which ends validation and
        // returns false; the checks after it are skipped.
        try {

            validateNotBlank(urlField, urlLabel);
            if (!isMultiple()) {
                // In group mode the URL field holds placeholder text, so the scheme check is
                // skipped, but validateNotBlank still runs and passes on that text.
                checkUrl(urlField, urlLabel);
            }

            // A blank numeric field is allowed and means no value; when saved, it becomes -1.
            if (!isBlank(connectTimeoutField)) {
                validateInteger(connectTimeoutField, "Enter a valid number for " + connectTimeoutLabel.getText() + " e.g. for 30 seconds, enter 30");
            }

            if (!isBlank(readTimeoutField)) {
                validateInteger(readTimeoutField, "Enter a valid number for " + readTimeoutLabel.getText() + " e.g. for 30 seconds, enter 30");
            }

            if (!isBlank(maxRetriesField)) {
                validateInteger(maxRetriesField, "Enter a valid number for " + maxRetriesLabel.getText() + " otherwise leave it blank.");
            }

            checkHeaderConsistency();

            if (authEnableCheckBox.isSelected()) {
                validateNotBlank(usernameField, "You enabled user authorization. Please provide a username otherwise disable authorization.");
                validateNotBlank(passwordField, "You enabled user authorization. Please provide a password otherwise disable authorization.");
            }
            // This runs whether or not auth is enabled, but turning auth off clears both
            // credential fields, so the check then finds them blank and returns.
            checkAuthOverHttp();

        } catch (InvalidInputException e) {
            return false;
        }

        return true;
    }

    @Override
    protected void loadItem(DownloadItemProperties editItem0) {
        super.editItem = editItem0;
        // In group mode the real address is never shown or saved back, because saveToItem sets the
        // address only for a single item.
        urlField.setText(isMultiple()?"<placeholder for multiple URLs to be edited>": editItem.getAddress());

        userAgentField.setText(editItem.getUserAgent());
        referrerField.setText(editItem.getReferringPage());
        selectRequestMethod(editItem.getRequestMethod());
        postData = editItem.getPostData();

        // Timeouts are stored in milliseconds and shown in seconds, so 30000 becomes 30, while -1
        // becomes 0 and setTimeoutField leaves the field blank.
        setTimeoutField(connectTimeoutField, editItem.getConnectTimeout() / 1000);
        setTimeoutField(readTimeoutField, editItem.getReadTimeout() / 1000);
        // The retry count is stored as is and is not divided, so 5 is shown as 5.
        setTimeoutField(maxRetriesField, editItem.getMaxNumOfRetriesForFailedDownloads());

        ignoreHotlinkCheckBox.setSelected(editItem.isIgnoreHotlinkProtection());

        selectFileExistsAction(editItem.getFileExistsAction());
        autoRedownloadCheckBox.setSelected(editItem.isEnableFileRedownloadFromBeginning());

        setHeaders(editItem.getHeaders());

        usernameField.setText(editItem.getUsername());
        passwordField.setText(editItem.getPassword());
        // Auth is ticked only when a username or password is present; unticking it clears fields
        // that are already blank, so no loaded value is lost.
        authEnableCheckBox.setSelected(!isBlank(usernameField) || !isBlank(passwordField));
        // This comes last so that stored group flags override the checkbox states set during
        // clearFields; a null Settings keeps those states.
        selectItemFlags(editItem.getSettings());
    }

    // NOTE TO DEVELOPERS!!!
    // ALWAYS ADD NEW HELPER METHOD IN THE APPROPRIATE SECTION BELOW!!!

    protected void saveToItem(DownloadItemProperties item) {
        // A single item gets its address and a null Settings. A group gets inverted flags: an
        // unticked user agent or referrer box means ignore that field, and a ticked method lock
        // means ignore the request method.
        if (!isMultiple()) {
            item.setAddress(urlField.getText());
            item.setSettings(null);
        }
        else {
            DownloadItemProperties.Settings flags = new DownloadItemProperties.Settings();
            flags.setIgnoreUserAgent(!userAgentCheckBox.isSelected());
            flags.setIgnoreReferrer(!referrerCheckBox.isSelected());
            flags.setIgnoreRequestMethod(lockRequestMethodCheckBox.isSelected());
            item.setSettings(flags);
        }

        item.setUserAgent(userAgentField.getText());
        item.setReferringPage(referrerField.getText());
        applyRequestMethod(item);

        // The working post data goes through PostData.copy rather than being stored directly.
        item.setPostData(PostData.copy(postData));

        // Both timeout fields use the seconds-to-milliseconds conversion: 45 gives 45000, 500 is
        // capped to 360000, and zero or less gives -1.
        item.setConnectTimeout(parseConnectTimeout(connectTimeoutField));
        item.setReadTimeout(parseConnectTimeout(readTimeoutField));
        // The retry count is capped at 30 and is not scaled: 50 gives 30, 3 gives 3, and zero or
        // less gives -1.
        item.setMaxNumOfRetriesForFailedDownloads(parseReadTimeout(maxRetriesField));

        item.setIgnoreHotlinkProtection(ignoreHotlinkCheckBox.isSelected());

        applyFileExistsAction(item);
        item.setEnableFileRedownloadFromBeginning(autoRedownloadCheckBox.isSelected());

        applyHeaders(item);

        item.setUsername(usernameField.getText());
        item.setPassword(passwordField.getText());
    }

    private void applyRequestMethod(DownloadItemProperties item)
    {
        // Only POST is written out explicitly; the GET radio stores null, and selectRequestMethod
        // reads null back as GET.
        if (this.postRadio.isSelected()) {
            item.setRequestMethod("POST");
        }
        else {
            item.setRequestMethod(null);
        }
    }

    // ---------------------------   B.  UI SYNCHRONIZATION METHODS ----------------------------------

    private void setAuthEnabled(boolean enabled)
    {
        authLabel.setDisable(!enabled);
        credentialsGrid.setDisable(!enabled);

        // Clearing the credentials when auth is disabled keeps saveToItem and checkAuthOverHttp
        // from using values the user can no longer see or edit.
        if (!enabled) {
            usernameField.setText(null);
            passwordField.setText(null);
        }
    }

    // ---------------------------   C. CLEAR UI METHODS -----------------------------------

    private void clearFields()
    {
        urlField.setText(null);
        userAgentField.setText(null);
        referrerField.setText(null);
        connectTimeoutField.setText(null);
        readTimeoutField.setText(null);
        maxRetriesField.setText(null);

        ignoreHotlinkCheckBox.setSelected(false);

        autoRedownloadCheckBox.setSelected(false);

        authEnableCheckBox.setSelected(false);

        // Selecting GET also hides the post data button through the binding set in the
        // constructor.
        getRadio.setSelected(true);

        postData = null;

        scrollPane.setVvalue(scrollPane.getVmin());

        // The mode-dependent controls are reset last, because they depend on the group flag, which
        // editGroup set before the dialog opened.
        setMultipleMode(isMultiple());
    }

    private void setMultipleMode(boolean isMultiple) {
        lockRequestMethodCheckBox.setSelected(false);
        lockRequestMethodCheckBox.setVisible(false);
        // Both checkboxes are removed before they may be added again, so repeated calls never add
        // a second copy of the same node to its parent.
        referrerBox.getChildren().remove(referrerCheckBox);
        userAgentBox.getChildren().remove(userAgentCheckBox);

        if (isMultiple) {
            referrerBox.getChildren().add(referrerCheckBox);
            userAgentBox.getChildren().add(userAgentCheckBox);
            lockRequestMethodCheckBox.setSelected(true);
            lockRequestMethodCheckBox.setVisible(true);
        }

        // In group mode the referrer and user agent boxes start unticked, so their fields are
        // disabled, and the method lock starts ticked; single mode has the opposite states, with
        // everything editable.
        referrerCheckBox.setSelected(!isMultiple);
        userAgentCheckBox.setSelected(!isMultiple);
        lockRequestMethodCheckBox.setSelected(isMultiple);

        urlLabel.setDisable(isMultiple);
        urlField.setDisable(isMultiple);
    }

    private void selectRequestMethod(String method)
    {
        // The comparison ignores case, so "POST" and "post" both select POST; null and any other
        // method fall back to GET.
        if (method != null && method.toLowerCase().equals("post")) {
            postRadio.setSelected(true);
        }
        else {
            getRadio.setSelected(true);
        }
    }

    private void setTimeoutField(TextField field, int value) {
        // Zero and negative values mean unset and are shown as an empty field rather than as a
        // number.
        if (value < 1) {
            field.setText(null);
        }
        else {
            String str = String.valueOf(value);
            field.setText(str);
        }
    }

    private void selectFileExistsAction(FileExistsAction existsAction) {
        // A null or unrecognised action falls through to the ask option, which is also the default
        // when saving.
        if (FileExistsAction.CREATE_NUMBERED_FILENAME.equals(existsAction))
            numberedFileRadio.setSelected(true);
        else if (FileExistsAction.OVERWRITE_EXISTING_FILE.equals(existsAction))
            overwriteRadio.setSelected(true);
        else if (FileExistsAction.APPEND_TO_EXISTING_FILE.equals(existsAction))
            appendRadio.setSelected(true);
        else if (FileExistsAction.FAIL.equals(existsAction))
            failRadio.setSelected(true);
        else if (FileExistsAction.ASK_WHAT_TO_DO.equals(existsAction))
            askRadio.setSelected(true);
        else
            askRadio.setSelected(true);
    }

    private void setHeaders(Map<String, String> headers) {
        headersTable.setMap(headers);
    }

    // ----------------------------- D. UI TO ITEM METHODS ----------------------------------


    private void applyFileExistsAction(DownloadItemProperties item) {
        // The radios are checked in a fixed order, and if none is selected the item gets the ask
        // action, matching selectFileExistsAction.
        if (askRadio.isSelected())
            item.setFileExistsAction(FileExistsAction.ASK_WHAT_TO_DO);
        else if (numberedFileRadio.isSelected())
            item.setFileExistsAction(FileExistsAction.CREATE_NUMBERED_FILENAME);
        else if (overwriteRadio.isSelected())
            item.setFileExistsAction(FileExistsAction.OVERWRITE_EXISTING_FILE);
        else if (appendRadio.isSelected())
            item.setFileExistsAction(FileExistsAction.APPEND_TO_EXISTING_FILE);
        else if (failRadio.isSelected())
            item.setFileExistsAction(FileExistsAction.FAIL);
        else
            item.setFileExistsAction(FileExistsAction.ASK_WHAT_TO_DO);
    }

// ------------------------------ BEGIN: UI VALIDATION METHODS ---------------------------------


    private void checkUrl(TextField field, Label label) throws InvalidInputException {
        String value = field.getText();
        Pattern regex = Pattern.compile("^https?://");

        if (value == null || value.trim().isEmpty() || !regex.matcher(value.trim()).find()) {
            String msg = label.getText() + " field has an invalid download URL. A valid URL is one that starts with http:// or https:// e.g. http://www.abc.com/image1.png";
            messageBox.showMessage("Invalid download URL", msg);
            // Focus goes back to the field before the exception, so after the message the user
            // lands on the value to correct.
            field.requestFocus();
            throw new InvalidInputException();
        }
    }

    private int parseConnectTimeout(TextField tf) {
        int value = toIntOrZero(tf.getText());
        if (value <= 0) {
            return -1;
        } else if (value > 360) {
            value = 360;
        }

        return value * 1000;
    }

    private int parseReadTimeout(TextField tf) {
        int value = toIntOrZero(tf.getText());
        if (value <= 0) {
            return -1;
        } else if (value > 30) {
            value = 30;
        }
        return value;
    }

    private void applyHeaders(DownloadItemProperties item) {
        Map<String, String> headerData = headersTable.getMap();
        // An empty table is saved as null, so the item records no headers instead of an empty map;
        // a null map stays null.
        if (headerData != null && headerData.isEmpty()) {
            headerData = null;
        }

        item.setHeaders(headerData);
    }

    private void checkAuthOverHttp() throws InvalidInputException {
        if (!isBlank(usernameField) || !isBlank(passwordField)) {
            String url = urlField.getText();
            if (url != null && url.trim().toLowerCase().startsWith("http://")) {
                String msg = "You are attempting to use a username/password combination over an insecure connection (http://). This is not safe as the credential can easily be read over the network by an attacker. Consider using https:// for the download url instead. Ignore warning? (Not recommended)";
                int button = getMessageBox().showConfirm("Warning! Using auth on insecure connection", msg);
                // Any answer other than -1 blocks the save; only -1 lets validation continue.
                if (button != -1) {
                    throw new InvalidInputException();
                }
            }
        }
    }

    /**
     * Check situations where the user agent or referrer field is empty but a value for it is still in the advanced headers table
     *
     * @throws InvalidInputException
     */
    private void checkHeaderConsistency() throws InvalidInputException {
        // The user agent and referrer entries are looked up by the exact keys "User-Agent" and
        // "Referer", as they are written in the table.
        Map<String, String> headerData = headersTable.getMap();
        if (headerData == null || headerData.isEmpty()) {
            return;
        }

        String tmp = headerData.get("User-Agent");
        if (tmp != null && !tmp.trim().isEmpty() && isBlank(userAgentField)) {
            String msg = "The " + userAgentLabel.getText() + " textfield is empty however, it's alternative value is still in the headers table at User-Agent row. You should remove this also. Do you want to ignore this warning?";
            int button = getMessageBox().showConfirm("User Agent inconsistency", msg);
            // As with the auth prompt, any result other than -1 aborts. The table is then scrolled
            // into view and focused, so the conflicting row can be edited.
            if (button != -1) {
                UiUtils.scrollIntoView(scrollPane, headersTable);
                headersTable.requestFocus();
                throw new InvalidInputException();
            }
        }

        tmp = headerData.get("Referer");
        if (tmp != null && !tmp.trim().isEmpty() && isBlank(referrerField)) {
            String msg = "The " + referrerLabel.getText() + " textfield is empty however, it's alternative value is still in the headers table at Referer row. You should remove this also. Do you want to ignore this warning?";
            int button = getMessageBox().showConfirm("Referrer inconsistency", msg);
            if (button != -1) {
                UiUtils.scrollIntoView(scrollPane, headersTable);
                headersTable.requestFocus();
                throw new InvalidInputException();
            }
        }
    }

    // -------------------- END: UI VALIDATION METHODS ---------------------------//


    @Override
    protected void onPostDataRequested(ActionEvent actionEvent)
    {
        String initValue = null;
        // Editing starts from the current post data content, or from an empty box when there is
        // none.
        if (postData != null) {
            initValue = postData.getContent();
        }

        boolean binary = false;
        if (postData != null) {
            binary = postData.isBinary();
        }

        // Binary post data is left untouched, because the text input box cannot show it or write
        // it back.
        if (binary) {
            getMessageBox().showMessage("Error! Post data is binary", "Cannot edit post data because it is binary and this dialog box does not support that.");
            return;
        }

        String result = postDataBox2.askInput(this, "Enter Post Data",
                "Copy and paste post data into the box below or leave blank. Note that if you enter a value, you should also add a Content-Type header parameter which you can find by scrolling down the parent window.",
                initValue, true, null);


        // When the input box was not settled, the dialog was dismissed, and the existing post data
        // is kept unchanged.
        if (!postDataBox2.isSettled()) {

            return;
        }

        // Non-empty text replaces the post data through PostData.fromString, while an empty or
        // null result removes the post data.
        if (result != null && !result.isEmpty()) {
            postData = PostData.fromString(result);

        } else {
            postData = null;
        }
    }

    // ------------------------------- F. PRIVATE   --------------------------------------------------------------------------

    private final KeyValueTable headersTable;
    /**
     * A single input box is created once and reused for every post data prompt this editor opens.
     */
    private final InputBox postDataBox2;
    /**
     * The working copy of the post data while the dialog is open; it is set from the item in
     * loadItem and copied out in saveToItem.
     */
    private PostData postData;
    /**
     * Group mode flag; editGroup sets it before each show, and clearFields, loadItem and
     * saveToItem read it.
     */
    private boolean multiple;

    public boolean isMultiple() {
        return multiple;
    }

    private void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    private void selectItemFlags(DownloadItemProperties.Settings settings) {
        // Each flag is the inverse of its checkbox, except the method lock, matching the way
        // saveToItem builds the Settings.
        if (settings != null) {
            referrerCheckBox.setSelected(!settings.isIgnoreReferrer());
            userAgentCheckBox.setSelected(!settings.isIgnoreUserAgent());
            lockRequestMethodCheckBox.setSelected(settings.isIgnoreRequestMethod());
        }
    }

    public void editObject(Window owner, String title, Object objectToEdit)
    {
        // The cast throws ClassCastException if the object is not a DownloadItemProperties; this
        // call always edits a single item.
        editItem(owner, title, (DownloadItemProperties)objectToEdit);
    }

    @Override
    protected void saveItem(DownloadItemProperties object)
    {
        // The base class calls this with the item to update, and it reuses the same mapping as
        // saveToItem.
        saveToItem(object);
    }
}
