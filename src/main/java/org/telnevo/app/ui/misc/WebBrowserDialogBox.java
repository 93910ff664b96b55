/*
 * Turns the captcha dialog into a general built-in browser. The constructor makes the URL field
 * editable, removes the abort button and sets browser-style tooltips and a warning text.
 * showDialog opens the base dialog and fills in the launch URL. Retry reloads whatever the URL
 * field holds. Captcha solving throws, and page content checking is left empty.
 */
package org.telnevo.app.ui.misc;

import javafx.event.ActionEvent;
import javafx.scene.control.Tooltip;
import javafx.stage.Window;

import org.telnevo.app.ui.captcha.CaptchaDisplayer;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.customhandlers.captcha.CaptchaResult;
import org.telnevo.lib.linkfetcher.web.captcha.model.CaptchaType;
import org.telnevo.lib.linkfetcher.web.captcha.model.MatchMode;

public class WebBrowserDialogBox extends CaptchaDisplayer {

    public WebBrowserDialogBox() { 
        setupControls();
    }

    private void setupControls() {
        urlField.setDisable(false);

        buttonBox.getChildren().remove(abortButton);

        retryButton.setTooltip(new Tooltip("Refresh page"));
        closeButton.setTooltip(new Tooltip("Exit browser"));

        instructionLabel.setText("While you can login using this builtin browser, it is recommended "
                + "you use cookie import from your browser (via Tasks menu) for sites that require login. "
                + "ONLY USE THIS IF YOU TRUST TELNEVO APP AND OBTAINED IT FROM THE OFFICIAL WEBSITE, "
                + "OTHERWISE PLEASE DON'T.");
    }

    public void setMessage(final String message) {
        instructionLabel.setText(message);
    }

    @Override
    protected void onRetry(ActionEvent e) {
        // Goes through the base class's failure count and difficulty check before reloading. It
        // reads the field text, so a URL the user typed is followed.
        failureCount++;
        checkDifficulty();
        loadUrl(urlField.getText());
    }

    @Override
    protected void checkContent(String html) {
    }

    @Override
    public synchronized CaptchaResult solveCaptcha(CrawlState crawlState, WebLink link, CaptchaType type,
        String siteKey, MatchMode difficulty, String previousFailureToken) {
        // Any call through the captcha-solving path fails at once.
        throw new UnsupportedOperationException("This has been disabled here");
    }

    public void showDialog(Window parent, String message, String launchUrl) {
        super.showFor(parent, message);

        // The launch URL is written after showFor returns. This method only sets the field text
        // and never calls loadUrl itself.
        urlField.setText(launchUrl);
        urlField.requestFocus();
    }
}
