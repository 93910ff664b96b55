/*
 * Settings dialog that edits a WFAppConfig through controls from SettingsBoxBase plus a few it
 * adds itself. loadItem hands the config to loadConfig, which copies its values into the controls,
 * and prepareForShow resets them to defaults. saveItem writes the values back, clamping numbers
 * into fixed ranges. canSave validates in two groups and, on failure, switches the page stack to
 * the page holding the bad field. The size and updater overrides are kept as copies in fields and
 * edited through separate dialogs, while API authorization runs on a worker thread that returns
 * results through Platform.runLater and the credential box's properties.
 */
package org.telnevo.app.ui;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import lombok.SneakyThrows;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.config.APICredentialConfig;
import org.telnevo.app.config.SizeConstraint;
import org.telnevo.app.config.WFAppConfig;
import org.telnevo.app.objects.FolderSaveChoice;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.ui.misc.CommonTooltipTexts;
import org.telnevo.app.utils.FxUtils;
import org.telnevo.app.utils.YoutubeFetchHandler;
import org.telnevo.app.utils.SslUtils;
import org.telnevo.app.utils.TextUtils;
import org.telnevo.lib.api.ApiAuthException;
import org.telnevo.lib.api.ApiAuthorizer;
import org.telnevo.lib.api.ApiCredentials;

public class SettingsBox extends SettingsBoxBase {
    private static final Logger LOGGER = Logger.getLogger(SettingsBox.class.getName());
    // FIELDS
    // ui 
    private final CheckBox autoFixUrlErrorsCheck;
    private final CheckBox legacyCookieImportCheck;
    private final CheckBox updateModifiedTimeCheck;
    
    private TitledPane overrideTitledPane;
    private CheckBox overrideSizeCheck;
    private CheckBox overrideUpdaterCheck;
    private Button overrideSizeButton;
    private Button overrideUpdaterButton;
    private SizeFilterBox sizeFilterBox;
    /**
     * Working copy of the global size override; null means none has been loaded or created yet.
     */
    private SizeConstraint sizeConstraint;
    /**
     * Working copy of the global updater override, with the same null meaning as sizeConstraint.
     */
    private WFDownloadBatch.UpdaterConfig updaterConfig;
    public SettingsBox() {
        autoFixUrlErrorsCheck = new CheckBox("Automatically fix URL errors before making connections");
        legacyCookieImportCheck = new CheckBox("Use old cookie-import method");
        updateModifiedTimeCheck = new CheckBox("Update downloaded files modified-time with server value if available");
        
        // bindings
        cacheExpiryRow.disableProperty().bind(cacheLinksCheck.selectedProperty().not());
        // custom config
        childFolderCombo.getItems().addAll(FolderSaveChoice.optionNames());
        // Quality names follow the enum's declaration order, so selectFirst in resetFields picks
        // the first constant.
        youtubeQualityCombo.getItems().addAll(youtubeQualityNames());
        // The three extra checkboxes join the same container as disableSslCheck; the cast requires
        // that parent to be a Pane, or it throws ClassCastException.
        Pane cParent = (Pane) disableSslCheck.getParent();
        cParent.getChildren().addAll(autoFixUrlErrorsCheck, legacyCookieImportCheck, updateModifiedTimeCheck);
        // buildOverrideSection must run before bindOverrideButtons, which binds and wires the
        // buttons it creates.
        buildOverrideSection();
        bindOverrideButtons();
        
        setTooltips();
    }
    
    private void buildOverrideSection() {
        overrideTitledPane = new TitledPane();
        overrideTitledPane.setText("Globally override batch values");
        overrideTitledPane.setCollapsible(false);
        
        // content
        overrideSizeCheck = new CheckBox("Override download restrictions by size");
        overrideSizeButton = new Button("Override");
        HBox sizeBox = new HBox(10);
        sizeBox.setAlignment(Pos.CENTER_LEFT);
        sizeBox.getChildren().addAll(overrideSizeCheck, overrideSizeButton);
        
        overrideUpdaterCheck = new CheckBox("Override batch update settings");
        overrideUpdaterButton = new Button("Override");
        
        HBox updateBox = new HBox(10);
        updateBox.setAlignment(Pos.CENTER_LEFT);
        updateBox.getChildren().addAll(overrideUpdaterCheck, overrideUpdaterButton);
        
        VBox contentBox = new VBox(10);
        contentBox.getChildren().addAll(sizeBox, updateBox);
        overrideTitledPane.setContent(contentBox);
        // The section is appended to the batch settings page, the page that onValuesPressed shows.
        batchSettingsBox.getChildren().add(overrideTitledPane);
        
        // One SizeFilterBox is built here and reused for every size override edit.
        sizeFilterBox = new SizeFilterBox();
        sizeFilterBox.setInfoText("Restrict which files are downloaded based on their expected file size");
        sizeFilterBox.setCheckBoxLabels("Skip links with file size less than", "Skip links with file size more than");
    }
    private void bindOverrideButtons() {
        // Each Override button is usable only while its checkbox is selected; because
        // disableProperty is bound, calling setDisable on these buttons would throw.
        overrideSizeButton.disableProperty().bind(overrideSizeCheck.selectedProperty().not());
        overrideUpdaterButton.disableProperty().bind(overrideUpdaterCheck.selectedProperty().not());
        
        // event
        overrideSizeButton.setOnAction(evt -> {
            // A first click with no loaded value creates a fresh SizeConstraint, so the filter
            // dialog always gets an object; later clicks and saveItem reuse that same instance.
            if (sizeConstraint == null) {
                sizeConstraint = new SizeConstraint();
            }
            sizeFilterBox.showAndWaitFor(this, "Globally restrict which items are downloaded based on size", sizeConstraint);
        });
        overrideUpdaterButton.setOnAction(evt -> {
            // Same lazy default for the updater override, taken from
            // WFDownloadBatch.createDefaultUpdaterConfig; the shared updater dialog is owned by
            // the primary window rather than this dialog.
            if (updaterConfig == null) {
                updaterConfig = WFDownloadBatch.createDefaultUpdaterConfig();
            }
            TelneVoApp.getMainUi().getUpdaterConfigBox().showAndWaitFor(TelneVoApp.getPrimaryWindow(), "Global Updater Config", updaterConfig);
        });
    }
    private void setTooltips() {
        Tooltip skipToolTip = new Tooltip("If TelneVo App is selecting a slow host for sites that have multiple mirrors, you can specify that host here so that it is always rejected. Be careful as this may lead to TelneVo App not returning links sometimes since it might have rejected the only working ones.");
        // Width cap plus wrapping makes this long text wrap at 600 pixels instead of running as
        // one line.
        skipToolTip.setMaxWidth(600d);
        skipToolTip.setWrapText(true);
        skipLinksLabel.setTooltip(skipToolTip);

        rememberSaveFolderCheck.setTooltip(new Tooltip("Selecting this means the last folder you downloaded to will automatically be suggested on your next download. This setting takes precedence over default download folder setting."));
        recaptchaModeCheck.setTooltip(new Tooltip("Enable this if you're having trouble with google recaptcha captcha challenge for some sites. Requires restarting application for changes to take effect on some systems."));

        allowedSimDlsLabel.setTooltip(new Tooltip("How many download items in a batch should be running at the same time."));

        childFolderLabel.setTooltip(new Tooltip(CommonTooltipTexts.batchSaveModeTooltip()));
        maxRetriesLabel.setTooltip(new Tooltip(CommonTooltipTexts.batchRetryTooltip()));
        nextPagesLabel.setTooltip(new Tooltip("Useful in paginated webpages so that TelneVo App does not crawl infinitely."));
        patternLinksLabel.setTooltip(new Tooltip("Limits the number of pattern-generated links incase of mistakes being made by user."));
        crawlDelayLabel.setTooltip(new Tooltip("Makes the links fetcher wait the set number of seconds between page crawls so as not to overload/overwork servers however, the search will take longer. Mostly helpful in wallpaper sites search."));
        concurrentCrawlsLabel.setTooltip(new Tooltip("Leave default of 5 so as not to impact the site you are crawling. Setting a large value may get your IP-address blocked (sometimes permanently). Nothing TelneVo App can do afterwards."));
        browserTimeoutLabel.setTooltip(new Tooltip("How long the browser should wait for a server to respond before disconnecting."));
        browserGrabDelayLabel.setTooltip(new Tooltip("How long to wait so that some expected javascript code that could change the document would have been executed before grabbing the html"));
        
        Tooltip updateTimeTooltip = new Tooltip("If selected, any downloaded file's modified-time will be updated with the 'Last-modified' time value given by the sever. This will allow for easy sorting by date in your file explorer. Note that some servers do not give this value and so nothing will be done in this case.");
        updateTimeTooltip.setMaxWidth(600d);
        updateTimeTooltip.setWrapText(true);
        updateModifiedTimeCheck.setTooltip(updateTimeTooltip);
        
        browseButton.setTooltip(new Tooltip("Choose folder"));
    }
    /**
     * Returns the added checkboxes, combos and override state to defaults, then shows the general
     * page. The download folder and numeric fields are not touched here and keep whatever
     * loadConfig last wrote.
     */
    private void resetFields() {
        cacheExpiryField.setText(null);
        autoMinorUpdatesCheck.setSelected(false);
        autoSaveOnExitCheck.setSelected(false);
        autoFixUrlErrorsCheck.setSelected(false);
        legacyCookieImportCheck.setSelected(false);
        updateModifiedTimeCheck.setSelected(false);
        cacheLinksCheck.setSelected(false);
        skipPreBatchCheck.setSelected(false);
        recaptchaModeCheck.setSelected(false);
        childFolderCombo.getSelectionModel().selectFirst();
        youtubeQualityCombo.getSelectionModel().selectFirst();
        overallToggle.setSelected(true);
        overrideSizeCheck.setSelected(false);
        overrideUpdaterCheck.setSelected(false);
        
        // Because both are nulled here, an override value survives a showing only if loadConfig
        // sets it after prepareForShow.
        sizeConstraint = null;
        updaterConfig = null;
        
        showContentNode(generalBox);
    }
    // overrides
    @Override
    protected void prepareForShow() {
        super.prepareForShow();
        resetFields();
    }
    @Override
    protected boolean canSave() {
        // validation
        try {
            // The cache expiry check runs first, and its failures send the user to the general
            // page. clampToMax parses the text again without catching anything, so it relies on
            // validateInteger having accepted it.
            validateInteger(cacheExpiryField, "Enter valid cache expiry value in minutes e.g. enter \"15\" for 15 minutes.");
            clampToMax(cacheExpiryField);
            validateSkipSitesRegex();
        } catch (InvalidInputException ex) {
            // The visible page and its toggle are switched together so they stay in step, then the
            // field named by the exception gets focus if there is one.
            showContentNode(generalBox);
            overallToggle.setSelected(true);
            Node cNode = ex.getAffectedNode();
            if (cNode != null) cNode.requestFocus();
            return false;
        }
        try {
            // Second group: the numeric fields on the batch settings page, where the first invalid
            // one stops the remaining checks.
            validateInteger(allowedSimDlsField, allowedSimDlsLabel);
            validateInteger(maxRetriesField, maxRetriesLabel);
            validateInteger(nextPagesField, nextPagesLabel);
            // crawl settings
            validateInteger(patternLinksField, patternLinksLabel);
            validateInteger(crawlDelayField, crawlDelayLabel);
            validateInteger(concurrentCrawlsField, concurrentCrawlsLabel);
            validateInteger(browserTimeoutField, browserTimeoutLabel);
            validateInteger(browserGrabDelayField, browserGrabDelayLabel);
        } catch (InvalidInputException ex) {
            showContentNode(batchSettingsBox);
            valuesToggle.setSelected(true);
            Node cNode = ex.getAffectedNode();
            if (cNode != null) cNode.requestFocus();
            return false;
        }
        return true;
    }
    /**
     * Records the config as editItem, then mirrors each config value into one control, with
     * numbers shown as plain decimal text.
     */
    protected void loadConfig(WFAppConfig config) {
        this.editItem = config;
        autoMinorUpdatesCheck.setSelected(config.isAutoDownloadMinorUpdates());
        autoSaveOnExitCheck.setSelected(config.isAutoSaveOnExit());
        autoFixUrlErrorsCheck.setSelected(config.isAutoFixUrlErrors());
        legacyCookieImportCheck.setSelected(config.isLegacyCookieImportMode());
        updateModifiedTimeCheck.setSelected(config.isUpdateFileModifiedTimeWithServerValue());
        
        cacheLinksCheck.setSelected(config.isCacheLinksAndDocs());
        downloadFolderField.setText(config.getDefaultDownloadFolder());
        skipPreBatchCheck.setSelected(config.isSkipPreBatchAdditionEditBox());
        recaptchaModeCheck.setSelected(config.isUseEasyRecaptchaChallenge());
        rememberSaveFolderCheck.setSelected(config.isRememberLastUsedFolder());
        skipLinksArea.setText(config.getSkippedSites());
        // Cache expiry is stored in seconds but edited in minutes.
        setMinutesText(config.getCacheExpiry(), cacheExpiryField);
        allowedSimDlsField.setText(String.valueOf(config.getAllowedNumOfConcurrentDownloads()));
        maxRetriesField.setText(String.valueOf(config.getMaxNumberOfRetries()));
        selectFolderSaveOption(config.getFolderSaveOption());
        selectYoutubeQuality(config.getDefaultYoutubeQuality());
        nextPagesField.setText(String.valueOf(config.getMaxNumOfNextPages()));

        patternLinksField.setText(String.valueOf(config.getMaxLinkExpanderSize()));
        crawlDelayField.setText(String.valueOf(config.getInterCrawlDelay()));
        concurrentCrawlsField.setText(String.valueOf(config.getMaxNumConcurrentCrawls()));
        browserTimeoutField.setText(String.valueOf(config.getBrowserConnectTimeout()));
        browserGrabDelayField.setText(String.valueOf(config.getBrowserPageGrabDelay()));
        // API Settings
        loadApiCredentials(config.getApiCredentialsMap());
        // override settings
        overrideSizeCheck.setSelected(config.isOverrideFileDownloadBySizeConstraint());
        overrideUpdaterCheck.setSelected(config.isOverrideUpdaterConfig());
        // The overrides are stored as copies, so edits made in the sub-dialogs leave the loaded
        // config's own objects alone until saveItem stores the copies.
        setSizeConstraint(config.getOverrideFileDownloadBySizeConstraintValue());
        setUpdaterConfig(config.getOverrideUpdaterConfigValue());
    }
    private void selectFolderSaveOption(String selectedOption) {
        ObservableList<String> items = childFolderCombo.getItems();
        // A value missing from the combo list is only logged, which leaves the previous selection
        // in place, for example the first item chosen by resetFields.
        if (items.contains(selectedOption)) {
            childFolderCombo.getSelectionModel().select(selectedOption);
        } else {
            LOGGER.log(Level.WARNING, "Unsupported folder save option: {0}", selectedOption);
        }       
    }
    private void selectYoutubeQuality(String itemText) {
        ObservableList<String> items = youtubeQualityCombo.getItems();
        if (items.contains(itemText)) {
            youtubeQualityCombo.getSelectionModel().select(itemText);
        } else {
            LOGGER.log(Level.WARNING, "Unsupported youtube quality option: {0}", itemText);
        }
    }
    @Override
    protected void saveItem(WFAppConfig toSave) {
        // Inverse of loadConfig: numeric text goes through FxUtils.parseClampedInt with fixed
        // bounds, such as 1 to 20 simultaneous downloads or 5 to 300 for the browser timeout.
        toSave.setAutoDownloadMinorUpdates(autoMinorUpdatesCheck.isSelected());
        toSave.setAutoSaveOnExit(autoSaveOnExitCheck.isSelected());
        toSave.setAutoFixUrlErrors(autoFixUrlErrorsCheck.isSelected());
        toSave.setLegacyCookieImportMode(legacyCookieImportCheck.isSelected());
        toSave.setUpdateFileModifiedTimeWithServerValue(updateModifiedTimeCheck.isSelected());
        
        toSave.setCacheLinksAndDocs(cacheLinksCheck.isSelected());
        toSave.setDefaultDownloadFolder(downloadFolderField.getText());
        // Minutes text becomes seconds: 15 gives 900.
        toSave.setCacheExpiry(minutesToSeconds(cacheExpiryField));
        toSave.setSkipPreBatchAdditionEditBox(skipPreBatchCheck.isSelected());
        toSave.setUseEasyRecaptchaChallenge(recaptchaModeCheck.isSelected());
        toSave.setRememberLastUsedFolder(rememberSaveFolderCheck.isSelected());
        toSave.setSkippedSites(skipLinksArea.getText());
        toSave.setAllowedNumOfConcurrentDownloads(FxUtils.parseClampedInt(allowedSimDlsField, 1, 20));
        toSave.setMaxNumberOfRetries(FxUtils.parseClampedInt(maxRetriesField, 0, Integer.MAX_VALUE));
        // Combo selections are saved as their display text, the same strings that loadConfig looks
        // up.
        saveFolderSaveOption(toSave);
        saveYoutubeQuality(toSave);
        toSave.setMaxNumOfNextPages(FxUtils.parseClampedInt(nextPagesField, 1, 100000));
        
        toSave.setMaxLinkExpanderSize(FxUtils.parseClampedInt(patternLinksField, 0, 200000));
        toSave.setInterCrawlDelay(FxUtils.parseClampedInt(crawlDelayField, 0, 1000));
        toSave.setMaxNumConcurrentCrawls(FxUtils.parseClampedInt(concurrentCrawlsField, 1, 30));
        toSave.setBrowserConnectTimeout(FxUtils.parseClampedInt(browserTimeoutField, 5, 300));
        toSave.setBrowserPageGrabDelay(FxUtils.parseClampedInt(browserGrabDelayField, 0, 300));
        // API credentials
        saveApiCredentials(toSave);
        
        // override settings
        toSave.setOverrideFileDownloadBySizeConstraint(overrideSizeCheck.isSelected());
        // The working copies themselves are stored whatever the checkbox state, and are null if
        // never loaded or created.
        toSave.setOverrideFileDownloadBySizeConstraintValue(sizeConstraint);
        toSave.setOverrideUpdaterConfig(overrideUpdaterCheck.isSelected());
        toSave.setOverrideUpdaterConfigValue(updaterConfig);
    }
    private void saveFolderSaveOption(WFAppConfig toSave) {
        String selectedItem = (String) childFolderCombo.getSelectionModel().getSelectedItem();
        toSave.setFolderSaveOption(selectedItem);
    }
    private void saveYoutubeQuality(WFAppConfig toSave) {
        String selectedItem = (String) youtubeQualityCombo.getSelectionModel().getSelectedItem();
        toSave.setDefaultYoutubeQuality(selectedItem);
    }
    @FXML
    @Override
    protected void cbAutoSaveOnExitPressed(ActionEvent evt) {
        
    }
    @FXML
    @Override
    protected void cbAutoMinorUpdatesPressed(ActionEvent evt) {

    }
    @FXML
    @Override
    protected void cbCacheLinksAndDocsPressed(ActionEvent evt) {
        
    }
    @FXML
    @Override
    protected void btnSavePressed(ActionEvent evt) {
        // Confirm and cancel delegate to the base dialog's saveAndClose and cancelEdit.
        this.saveAndClose();
    }
    @FXML
    @Override
    protected void btnCancelPressed(ActionEvent evt) {
       this.cancelEdit();
    }
    
	/**
	 * Forces cache expiry into the range 0 to 120 minutes and writes the normalized number back:
	 * 200 becomes 120, and -30 becomes 30 because of Math.abs. Non-integer text throws
	 * NumberFormatException, which is why canSave calls this only after validateInteger.
	 */
	private void clampToMax(TextField toClamp) {
		final int maxMinutes = 120;
		String text = toClamp.getText();
		int value = Math.abs(Integer.parseInt(text));
		if(value > maxMinutes) {
			value = maxMinutes;
		}
		toClamp.setText(String.valueOf(value));
	}
    // private methods
    private int minutesToSeconds(TextField field) {
        // Integer minutes times 60, so the field must hold a valid integer or parseInt throws.
        int minutes = Integer.parseInt(field.getText());
        return (minutes * 60);
    }
    private void setMinutesText(int seconds, TextField destField) {
        // Integer division drops leftover seconds: 950 seconds shows as 15 minutes, which saves
        // back as 900.
        int minutes = seconds / 60;
        destField.setText(String.valueOf(minutes));
    }
    // event handlers
    @Override
    protected void onDisableSslPressed(ActionEvent evt) {
        try {
            // The checkbox's new state decides the action, and turning the check off also shows a
            // warning. If the SSL call throws, the exception is only logged and the checkbox keeps
            // its new state.
            if(disableSslCheck.isSelected()) { // -- it was changed to selected
                SslUtils.disableCertificateCheck();
                getMessageBox().showMessage("Warning!!", "Warning!! Turning off https/ssl certificate check is a bad idea. It leaves your connection open to attack. If TelneVo doesn't trust the site, may be you should be downloading from elsewhere rather than turning off the check.");
            } else {
                SslUtils.enableCertificateCheck();
            }
        } catch (NoSuchAlgorithmException | KeyManagementException nse) {
            LOGGER.log(Level.SEVERE, "Https certificate checking edit failed", nse);
        }
    }
    private void showContentNode(Node node) {
        // All pages share one stack: every child is hidden, then the target is shown and raised. A
        // node outside the stack throws instead of being ignored.
        if (contentStack.getChildren().contains(node)) {
            contentStack.getChildren().forEach(n -> {
                n.setVisible(false);
            });
            node.setVisible(true);
            node.toFront();
        } else {
            throw new RuntimeException("Given node is not among stack children. Node: " + node);
        }
    }
    private static List<String> youtubeQualityNames() {
        // Each Quality constant's toString, in declaration order.
        List<YoutubeFetchHandler.Quality> names = Arrays.asList(YoutubeFetchHandler.Quality.values());
        List<String> textNames = names.stream()
                .map(q -> q.toString()).collect(Collectors.toList());
        return textNames;
    }
    @Override
    protected void onOverallPressed(ActionEvent evt) {
        showContentNode(generalBox);
    }
    @Override
    protected void onValuesPressed(ActionEvent evt) {
        showContentNode(batchSettingsBox);
    }
    @Override
    protected void onSitesPressed(ActionEvent evt) {
        // The sites page is the box that holds the quality combo.
        showContentNode(youtubeQualityBox);
    }
    @Override
    protected void onApiKeysPressed(ActionEvent evt) {
        showContentNode(apiKeysBox);
    }
    @Override
    protected void onBrowseFolderPressed(ActionEvent evt) {
        // The chosen folder goes into downloadFolderField, which saveItem stores as the default
        // folder.
        FxUtils.chooseFolder(this, "Choose default download folder", downloadFolderField, null);
    }
    @Override
    protected void onRecaptchaModePressed(ActionEvent evt) {
    }
    @SneakyThrows
    private void validateSkipSitesRegex() {
        // Plain text in the skip box is accepted as is. Only text starting with *regex: is
        // checked, and the rest must be a non-empty valid regex, so *regex: on its own fails. On
        // failure the text is selected and focused before the exception reaches canSave.
        String rawContent = skipLinksArea.getText();
        String regexMode = "*regex:";
        
        if (rawContent != null && rawContent.startsWith(regexMode)) {
            String regexPattern = rawContent.substring(regexMode.length());
            if (regexPattern.isEmpty() || !TextUtils.isValidRegex(regexPattern)) {
                messageBox.showMessage("Input Validation Error", "An invalid regex pattern has been entered into the skip/reject sites box while trying to use the special "+ regexMode +" command mode. Either enter a valid regular expression or leave the box blank.");
                skipLinksArea.selectAll();
                skipLinksArea.requestFocus();
                throw new InvalidInputException(skipLinksArea);
            }
        }
    }
    @Override
    protected void onAuthorizePressed(ActionEvent evt) {
        // Property keys for the tokens held in apiCredentialBox; loadApiCredentials and
        // saveApiCredentials use the same literals.
        final String ACCESS_TOKEN = "wf.api.accessToken";
        final String REFRESH_TOKEN = "wf.api.refreshToken";
        // The site key is the info label's text, read on the JavaFX thread together with the two
        // field values before the worker starts.
        String site = apiKeysInfoLabel.getText();
        String enteredClientId = clientIdField.getText();
        String enteredClientSecret = clientSecretField.getText();
        // Both values must be non-blank before any request is made, otherwise only a message is
        // shown.
        if (enteredClientId == null || enteredClientId.trim().isEmpty() ||
                enteredClientSecret == null || enteredClientSecret.trim().isEmpty()) {
            getMessageBox().showMessage("Error detected in values entered", "Client values haven't been filled properly. Make sure you enter both the client id and client secret values in their respective textfields.");
            return;
        }
        // Authorization runs off the JavaFX thread so the request does not block the dialog, and
        // every UI change is posted back with Platform.runLater because controls may only be
        // touched on that thread.
        Runnable runnable = () -> {
            try {
                LOGGER.info("auth button pressed");
                ApiCredentials newCre = ApiAuthorizer.authorize(site, enteredClientId, enteredClientSecret);
                // On success the fields take the returned client values, and the tokens wait in
                // the box properties until saveApiCredentials reads them; a null result counts as
                // a failure.
                if(newCre != null) {
                    Platform.runLater(() -> {
                        clientIdField.setText(newCre.getClientId());
                        clientSecretField.setText(newCre.getSecret());
                        Map<Object, Object> props = apiCredentialBox.getProperties();
                        props.put(ACCESS_TOKEN, newCre.getAccessToken());
                        props.put(REFRESH_TOKEN, newCre.getRefreshToken());
                        getMessageBox().showMessage("Authorization successful", "Authorization was successful. Values:\nAccess Token: " + newCre.getAccessToken() + "\nRefresh Token: " + newCre.getRefreshToken() + "\nClick \"Save\" to return to main app.");
                    });
                } else {
                    Platform.runLater(() -> getMessageBox().showMessage("Authorization failed", "Authorization failed"));
                }
            } catch (ApiAuthException ex) {
                LOGGER.log(Level.SEVERE, "Failed to authorize for api access", ex);
                Platform.runLater(() -> getMessageBox().showMessage("Authorization failed", "Failed to authorize for api access. Reason: " + ex.getMessage()));
            }
        };
        Thread worker = new Thread(runnable);
        worker.start();
    }
    @Override
    protected void onClearCredentialsPressed(ActionEvent evt) {
        clientIdField.clear();
        clientSecretField.clear();
    }
    @Override
    protected void onDisablePressed(ActionEvent evt) {
        boolean isdisabled = disableCheck.isSelected();
        // Only the credential fields are disabled; their values stay and are still saved together
        // with the disabled flag.
        apiCredentialFields.setDisable(isdisabled);
    }
    // private methods
    private void loadApiCredentials(Map<String, APICredentialConfig> credsMap) {
        // Fields and token properties are cleared first so that a config without stored
        // credentials shows none from an earlier load. Only the entry under the fixed site key is
        // loaded.
        clientIdField.setText(null);
        clientSecretField.setText(null);
        Map<Object, Object> props = apiCredentialBox.getProperties();
        props.remove("wf.api.accessToken");
        props.remove("wf.api.refreshToken");
        APICredentialConfig creds = credsMap.get("deviantart.com");
        if (creds != null) {
            clientIdField.setText(creds.getClientId());
            clientSecretField.setText(creds.getSecret());
            disableCheck.setSelected(creds.isDisabled());
            apiCredentialFields.setDisable(creds.isDisabled());
            props.put("wf.api.accessToken", creds.getAccessToken());
            props.put("wf.api.refreshToken", creds.getRefreshToken());
        }
    }
    private void saveApiCredentials(WFAppConfig toSave) {
        // A new map is built on every save, so when the client id or secret is empty the saved
        // config gets an empty map.
        Map<String, APICredentialConfig> credsMap = new HashMap<>();
        String clientId = clientIdField.getText();
        if (clientId == null || clientId.isEmpty()) {
            // cancel
        } else {
            String clientSecret = clientSecretField.getText();
            if (clientSecret == null || clientSecret.isEmpty()) {
                // cancel
            } else {
                Map<Object, Object> props = apiCredentialBox.getProperties();
                String site = apiKeysInfoLabel.getText();
                APICredentialConfig creds = new APICredentialConfig();
                creds.setClientId(clientId);
                creds.setSecret(clientSecret);
                creds.setAccessToken((String)props.get("wf.api.accessToken"));
                creds.setRefreshToken((String)props.remove("wf.api.refreshToken"));
                creds.setDisabled(disableCheck.isSelected());
                // Keyed by the info label's text, with the tokens taken from the box properties
                // and the disable flag from its checkbox.
                credsMap.put(site, creds);
            }
        }
        toSave.setApiCredentialsMap(credsMap);
    }
    private void setSizeConstraint(SizeConstraint constraint) {
        // A null value stays null, and anything else is stored as its copy().
        if (constraint == null) {
            sizeConstraint = constraint;
        } else {
            sizeConstraint = constraint.copy();
        }
    }
    private void setUpdaterConfig(WFDownloadBatch.UpdaterConfig value) {
        if(value == null) {
            updaterConfig = value;
        } else {
            updaterConfig = value.copy();
        }
    }
    // override
    @Override
    protected void loadItem(WFAppConfig item) {
        // Base hook; all of the loading happens in loadConfig.
        loadConfig(item);
    }
}
