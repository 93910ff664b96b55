/*
 * Adds behavior to the cookie import layout from ImportCookiesBoxBase, editing a
 * CookieImportSettings item's cookie text and user agent. Cookie text comes from pasting or from a
 * chosen text file. On confirm, canSave first checks the format through the registry's cookie
 * manager, then validateCookies may ask about incomplete ".vk.com" cookies and accept, reject, or
 * switch to in-app login. The usingAppBrowser flag is reset on each show and set only by that last
 * choice, and callers read it through isUsingAppBrowser.
 */
package org.telnevo.app.ui;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

import org.telnevo.app.objects.CookieImportSettings;
import org.telnevo.app.utils.FxUtils;
import org.telnevo.app.utils.CookieManager2;
import org.telnevo.lib.linkfetcher.customhandlers.CustomHandlerRegistry;

public class ImportCookiesBox extends ImportCookiesBoxBase {

    public ImportCookiesBox() {
        super();
        cookiesArea.setWrapText(false);
        userAgentField.setPromptText("Looks like: Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit etc...");
        setupTooltips();

        // Add tutorial link
        cookieInputBox.getChildren().clear();
        HBox linkBox = new HBox();
        linkBox.setSpacing(12);
        linkBox.setAlignment(Pos.CENTER_LEFT);
        Hyperlink link = new Hyperlink("(How to do this?)");
        linkBox.getChildren().addAll(cookieLabel, link);
        cookieInputBox.getChildren().addAll(linkBox, cookiesArea);

        link.setOnAction((event) -> {
            getMessageBox().showMessage("Tips on how to import cookies", "If you have no clue what to do here, open Google in your web browser and search - How to import cookies into TelneVo App.\n\nIn the search results, you will find two tutorials, one on the official TelneVo website and the other, a video tutorial on the TelneVo YouTube channel. The video might be easier to follow.\n\nIf you have issues, write an email to support@helpdesk.example to get more help.");
        });

    }

    private void setupTooltips() {
        clearCookiesButton.setTooltip(new Tooltip("Clear/Remove all previously imported cookies"));
        grabFromFileButton.setTooltip(new Tooltip("Import from a cookies.txt file"));
    }

    private boolean usingAppBrowser;

    @Override
    protected void prepareForShow() {
        usingAppBrowser = false;
        super.prepareForShow();
    }

    @Override
    protected void onGrabFromFile(ActionEvent event) {
        // The chooser returns null when the user cancels, and then nothing changes.
        File file = FxUtils.createFileChooser().showOpenDialog(this);
        if (file != null) {
            loadCookiesFile(file);
        }
    }

    @Override
    protected void onClearCookies(ActionEvent event) {
        // Clears at once with no confirmation, regardless of what is in the text area.
        CookieManager2.getInstance().clearImportedCookies();
        getMessageBox().showMessage("Action successful", "Successfully removed previously manually imported cookies.");
    }

    @Override
    protected void btnAcceptPressed(ActionEvent actionEvent) {
        saveAndClose();
    }

    @Override
    protected void btnCancelPressed(ActionEvent actionEvent) {
        cancelEdit();
    }

    /**
     * Both checks show their own message before throwing InvalidInputException, so the catch only
     * turns the exception into false, which keeps the dialog open. Blank or whitespace-only text
     * skips the format check but still passes through validateCookies, which accepts it.
     */
    @Override
    protected boolean canSave() {

        try {

            // Step 1: Check that a cookie string entered is of valid format. Only the Netscape format is accepted.
            String cookies = cookiesArea.getText();

            if (cookies != null && !cookies.trim().isEmpty()) {
                // If the registry returns null, the format check is skipped and the text passes
                // this step.
                CookieManager2 cookieManager = (CookieManager2) CustomHandlerRegistry.getInstance().getCookieManager();

                if (cookieManager != null && !cookieManager.isSupportedFormat(cookies)) {

                    getMessageBox().showMessage("Invalid cookie format", "The value you entered is not an understood cookie format. Only Netscape cookie format (compatible with wget, curl etc.) is supported. The recommended chrome extensions for this are EditThisCookie and cookies.txt.");

                    cookiesArea.selectAll();
                    cookiesArea.requestFocus();

                    throw new InvalidInputException();
                }

            }

            validateCookies(cookies);
            return true;

        } catch (InvalidInputException e) {
            return false;
        }

    }

    private ActionDialogBox actionDialog = new ActionDialogBox(this);

    /**
     * populateFields and saveFields mirror each other, copying cookies and user agent between the
     * item and the two fields.
     */
    protected void populateFields(CookieImportSettings item) {
        editItem = item;
        cookiesArea.setText(editItem.getCookies());
        userAgentField.setText(editItem.getUserAgent());
    }

    protected void saveFields(CookieImportSettings item) {
        item.setCookies(cookiesArea.getText());
        item.setUserAgent(userAgentField.getText());
    }

    private void loadCookiesFile(File file) {
        // try-with-resources closes the file. Every line, the last included, gets a trailing "\n",
        // so a file with lines a and b becomes "a\nb\n". Files.lines decodes as UTF-8, and bytes
        // that don't decode raise an exception during forEach; any exception is reported with its
        // message and leaves the text area untouched.
        try (Stream<String> lines = Files.lines(file.toPath())) {
            StringBuilder builder = new StringBuilder();
            lines.forEach((line) -> {
                builder.append(line).append("\n");
            });
            cookiesArea.setText(builder.toString());
        } catch (Exception e) {
            getMessageBox().showMessage("File error occurred", "A file read error occurred. Please ensure you opened a valid text file without irregularities.\nReason: " + e.getMessage());
        }

    }

    /**
     * Here, it is expected that cookies is a recognized cookie format.
     *
     * @throws InvalidInputException if the cookies should not be accepted as entered
     */
    private void validateCookies(String cookies) throws InvalidInputException {

        // ".login.vk.com" itself contains ".vk.com", so text holding login-domain cookies, alone
        // or with others, passes without a prompt; only ".vk.com" text lacking the login domain
        // opens the dialog.
        if (cookies != null && !cookies.isEmpty()) {

            // vk.com cookies without login.vk.com cookies are incomplete
            if (cookies.contains(".vk.com") && !cookies.contains(".login.vk.com")) {

                // Let user know that he/she needs to go to login.vk.com and copy cookies on that browser instead.
                String message = "Warning! The cookies you have imported for vk.com is incomplete and will not work. "
                        + "Please ensure that you have logged into your vk.com account in your web browser."
                        + " After that, type in login.vk.com/home and open this page on that browser where you logged in and import cookies from this page instead. "
                        + "Ignore the \"404 not found\" warning when you open the page. \n\n"
                        + "You can choose to ignore the above warning and import the cookies like that or use this software's inbuilt browser to login as an alternative method. Do you want to ignore the above warning and import the cookies like that?";

                final String dismissActionText = "Yes, ignore warning";
                final String importActionText = "No, I'll import cookies from login.vk.com/home";
                final String loginActionText = "Use app's browser to login";
                // The response is the text of the chosen action, or null when the dialog closes
                // without a choice. The dismiss choice, or any other text, falls through, so the
                // method returns normally and the cookies are accepted.
                String response = getActionDialog().show("Warning! Incomplete cookies for Vk.com", message, dismissActionText, importActionText, loginActionText);

                if (importActionText.equals(response)) {
                    // Clear cookie area
                    cookiesArea.clear();
                    getMessageBox().showMessage("Waiting for new cookies import", "Cleared current cookies text. Go to login.vk.com/home and import cookies from there.");
                    // Clearing and then rejecting leaves the dialog open and empty, ready for a
                    // new paste.
                    throw new InvalidInputException();

                } else if (loginActionText.equals(response)) {
                    // User chose to log in via the app's browser instead
                    usingAppBrowser = true;
                    cookiesArea.clear();
                    getMessageBox().showMessage("Note on Vk.com login via app's browser", "If you get a \"411 Length Required\" message after logging in via this app's browser, just ignore the message and click \"Close\". Your login was sucessful. Just go and perform your link search.");
                    // cancelEdit runs before the throw, so this path ends the edit through the
                    // cancel route while canSave still reports false.
                    cancelEdit();
                    throw new InvalidInputException();

                } else if (response == null) {
                    // Dialog was closed without a choice
                    throw new InvalidInputException();
                }

            }

        }

    }

    private ActionDialogBox getActionDialog() {
        return actionDialog;
    }

    public boolean isUsingAppBrowser() {
        return usingAppBrowser;
    }

    @Override
    protected void saveItem(CookieImportSettings itemObj) {
        saveFields(itemObj);
    }

    @Override
    protected void loadItem(CookieImportSettings itemObj) {
        populateFields(itemObj);
    }

}
