/*
 * Shows a browser dialog in which the user solves a web challenge while a crawler thread waits for
 * the outcome. solveCaptcha must run off the FX thread: it stores the CrawlState and CaptchaType,
 * builds a CaptchaUrl on the FX thread and blocks until showAndWaitFor returns. Two WebEngine
 * listeners decide success. In URL mode a location change is matched against the expected pattern;
 * in CONTENT mode each finished page's HTML is matched on a background ContentMatchTask. A match
 * calls saveAndClose and blanks the page. solveCaptcha then returns a CaptchaResult built from
 * matchedUrl and pageContent if the dialog is settled.
 */
package org.telnevo.app.ui.captcha;

import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.web.WebEngine;
import javafx.stage.StageStyle;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.utils.FxUtils;
import org.telnevo.lib.http.UserAgentProvider;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.customhandlers.CaptchaSolver;
import org.telnevo.lib.linkfetcher.customhandlers.captcha.CaptchaResult;
import org.telnevo.lib.linkfetcher.web.ChallengeDetector;
import org.telnevo.lib.linkfetcher.web.captcha.model.CaptchaType;
import org.telnevo.lib.linkfetcher.web.captcha.model.MatchMode;

public class CaptchaDisplayer extends CaptchaDisplayerBase implements CaptchaSolver{
	private static final Logger LOGGER = Logger
			.getLogger(CaptchaDisplayer.class.getName());

	/**
	 * Set only by a URL-mode match in checkLocation and cleared on each show.
	 */
	private String matchedUrl;
	private String pageContent;
	private CaptchaType captchaType;
	/**
	 * Held only while solveCaptcha runs, so that onAbort can stop the crawl. It is cleared in
	 * solveCaptcha's finally block.
	 */
	private CrawlState linkFetcher;
	private ChangeListener<Worker.State> stateListener;
	private ChangeListener<String> locationListener;

	/**
	 * Reset to 0 on each show, raised by every Retry, and reset again by checkDifficulty after it
	 * shows a hint.
	 */
	protected volatile int failureCount;

	public CaptchaDisplayer() {
		initListeners();
	}

	private void initListeners() {
		initStyle(StageStyle.DECORATED);
		setResizable(true);
		urlField.setDisable(true);
		bindKeys();

		WebEngine engine = captchaView.getEngine();

		stateListener = new ChangeListener<Worker.State>() {
			@Override
			public void changed(
					ObservableValue<? extends Worker.State> observable,
					Worker.State old, Worker.State state) {
				// WebEngine listeners fire on the FX thread, so the UI and the engine can be
				// touched directly here.
				String location = engine.getLocation();
				if (state == Worker.State.SUCCEEDED) {
					urlField.setText(location);
					statusLabel.setText("Status: Finished loading page "
							+ location);
					if (CaptchaType.CAPTURE_CONTENT.equals(captchaType) && !location.contains("about:blank")) {
						// With CAPTURE_CONTENT, each finished page other than the blank one loaded
						// after a match overwrites pageContent, so the last page is what the Result
						// returns.
						pageContent = getPageHtml();
					}
					// Runs for every finished page in every mode; ContentMatchTask returns false
					// unless the mode is CONTENT.
					checkContent(location);
				} else if (state == Worker.State.FAILED) {
					urlField.setText(location);
					statusLabel.setText("Status: Failed to load page "
							+ location);
				} else if (state == Worker.State.CANCELLED) {
					urlField.setText(location);
					statusLabel.setText("Status: Canceled loading page "
							+ location);
				} else if (state == Worker.State.RUNNING) {
					urlField.setText(location);
					statusLabel
							.setText("Status: loading page " + location);
				}
			}
		};

		engine.getLoadWorker().stateProperty()
				.addListener(stateListener);


		locationListener = (ObservableValue<? extends String> value, String oldValue, String newValue) -> {
            checkLocation(newValue);
        };

		engine.locationProperty().addListener(locationListener);
	}

	private String getPageHtml() {
		// executeScript must be called on the FX thread. The cast assumes outerHTML comes back as
		// a String.
		return (String) captchaView.getEngine().executeScript(
				"document.documentElement.outerHTML");
	}


	private void loadBlankPage() {
		captchaView.getEngine().load("about:blank");
	}

	private void loadBlankPageLater() {
        // Defers the load until the current listener callback on the FX thread has returned.
        Platform.runLater(this::loadBlankPage);
	}

	protected void loadUrlFromField() {
		loadUrl(urlField.getText());
	}

	protected void loadUrl(String url) {
		// Cleared on every load so that content captured from an earlier page is not returned for
		// a new one.
		pageContent = null;
		if (url != null && !url.startsWith("http://")
				&& !url.startsWith("https://") && !url.startsWith("about:blank")) {
			url = "http://" + url;
		}
		captchaView.getEngine().load(url);
	}

	// the captcha counts as solved once the browser navigates to a matching URL
	private void checkLocation(String location) {
		// editItem is null outside an editing session, so location changes at that time are
		// ignored.
		if (location != null && editItem != null) {
			if (MatchMode.URL.equals(editItem.getMatchMode())) {
				if (matchesPattern(editItem.getExpectedPattern(),
						location)) {
					matchedUrl = location;
					saveAndClose();
					loadBlankPageLater();
				}
			}
		}
	}

	/**
	 * The HTML is read here on the FX thread, because the engine cannot be used from another
	 * thread. Only the string is handed to the worker thread.
	 */
	protected void checkContent(String url) {
		if (url.contains("about:blank")) {
			LOGGER.fine("No content check to be done for about:blank");
			return;
		}
		String html = getPageHtml();
		new Thread(new ContentMatchTask(url, html, this)).start();

	}

	private static boolean matchesPattern(String pattern, String text) {
		if (pattern == null) {
			return false;
		}

		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(text);
		return m.find() ? true : false;
	}

	@Override
	protected void prepareForShow() {
		super.prepareForShow();
		// Clears the results of any earlier session and loads a blank page so the previous site is
		// not shown. The user agent is set again on every show.
		matchedUrl = null;
		pageContent = null;

		failureCount = 0;
		loadBlankPage();

		String userAgent = UserAgentProvider.getUserAgent();
		captchaView.getEngine().setUserAgent(userAgent);
	}

	@Override
	protected void onUrlEntered(ActionEvent event) {
		loadUrlFromField();
	}

	@Override
	protected void onRetry(ActionEvent event) {
		// Each Retry counts as a failure before the input URL is reloaded, so checkDifficulty
		// inspects the page that is still displayed.
		failureCount++;
		checkDifficulty();
		loadUrl(editItem.getInputUrl());
	}

	@Override
	protected void onClose(ActionEvent event) {
		resetAndCancel();
	}

	@Override
	protected void onAbort(ActionEvent event) {
		// Reading the field once means the null check and the abort call use the same reference.
		CrawlState fetcher = linkFetcher;
		if (fetcher != null) {
			fetcher.abort();
		}
		resetAndCancel();
	}

	private void resetAndCancel() {
		loadBlankPage();
		cancelEdit();
	}

	@Override
	protected boolean canSave() {
		return true;
	}

	/**
	 * A null instruction falls back to a default text. Loading starts by firing retryButton.
	 */
	protected void showCaptcha(CaptchaUrl captchaUrl) {
		editItem = captchaUrl;
		urlField.setText(editItem.getInputUrl());
		instructionLabel
				.setText(editItem.getInstruction() == null ? "Solve capta below."
						: editItem.getInstruction());
		retryButton.fire();
	}

	protected void applyMatchedUrl(CaptchaUrl item) {
		item.setResultUrl(matchedUrl);
	}

	public synchronized CaptchaResult solveCaptcha(
			final CrawlState linkFetcher, final WebLink link, final CaptchaType captchaType, final String expectedPattern,
			final MatchMode matchMode, final String instruction) {
		return solveCaptcha(linkFetcher, link, captchaType, expectedPattern, matchMode, instruction, "Solve this captcha");
	}

	/**
	 * synchronized makes concurrent crawler threads take turns, because every call shares editItem
	 * and the result fields. runAndWait runs r on the FX thread and waits for it. An interrupt or
	 * failure is rethrown as RuntimeException, and the finally block always clears linkFetcher and
	 * captchaType. On success, matchedUrl is non-null only after a URL-mode match, and pageContent
	 * only after CAPTURE_CONTENT.
	 */
	public synchronized CaptchaResult solveCaptcha(
			final CrawlState linkFetcher, final WebLink link, final CaptchaType captchaType, final String expectedPattern,
			final MatchMode matchMode, final String instruction, final String dialogTitle) {
		LOGGER.info("br--solve");
		// blocks until the dialog closes, so it must run off the FX thread
		if (Platform.isFxApplicationThread())
			throw new RuntimeException(
					"This method should never be called on the FX thread It's an unfortunate limitation due to using Javfx webengine under the hood.");
		this.linkFetcher = linkFetcher;
		this.captchaType = captchaType;
		final CaptchaDisplayer displayer = this;

		Runnable r = () -> {
			String msg = instruction;
			if (msg == null || msg.isEmpty()) {
				msg = "Please solve the captcha puzzle below. If any error occurs for example wrong captcha, page load failed, page redirect due to popups, click Retry and try again. If successful this page will close automatically.";
			}
			CaptchaUrl captchaUrl = new CaptchaUrl(
					link.getAddress(), expectedPattern, msg,
					matchMode);

			displayer.showAndWaitFor(TelneVoApp.getPrimaryWindow(),
					dialogTitle, captchaUrl);
		};
		try {
			FxUtils.runAndWait(r);
		} catch (InterruptedException | ExecutionException e) {
			throw new RuntimeException(e);
		} finally {
			this.linkFetcher = null;
			this.captchaType = null;
		}

		if (displayer.isSettled()) {
			return new CaptchaResult(true, matchedUrl, pageContent);
		}

		return new CaptchaResult();
	}

	// after repeated retries, suggest workarounds for known hard challenges
	protected void checkDifficulty() {
		if (failureCount >= 3) {
			String html = getPageHtml();
			if (html != null) {
				if (html.contains("class=\"g-recaptcha\"")) {
					if (!TelneVoApp.getAppConfig()
							.isUseEasyRecaptchaChallenge()) {
						getMessageBox().showMessage("Having difficulty with google recaptcha challenge?",
								"It seems you are having difficulty with google recaptcha. You can enable an easy mode. To do this, abort this link search, and then go to Options > General Settings and click 'Enable easy google recaptcha mode'. After that, RESTART (compulsory) TelneVo App and try again.");
						failureCount = 0;
					}
				} else if (ChallengeDetector.isCloudflareChallenge(html)) {
					String cookieData = TelneVoApp.getAppConfig()
							.getCookiesImportData();
					if (cookieData != null && !cookieData.isEmpty()) {
						getMessageBox().showMessage("Having difficulty with cloudflare captcha challenge?",
								"It seems you are having difficulty with this cloudflare captcha challenge. It is possible the cookies you have imported previously are interfering. Either re-import cookies for this site too or totally remove all imported cookies by going to Tasks > Import browser cookies and clicking \"Clear existing cookies\" before retrying again.");
					} else {
						getMessageBox().showMessage("Having difficulty with cloudflare captcha challenge?",
								"It seems you are having difficulty with this cloudflare captcha challenge. You can try importing cookies for this web page from your browser to enable TelneVo App use the same access rights as it. If successful, you won't need to solve captchas on this site for a while and you can repeat the process when the cookies expire. To see how to do this, Google search - how to import cookies into TelneVo App.");
					}
					failureCount = 0;
				}
			}
		}
	}

    // Shift+C clears the app cache and cookies
    private void bindKeys() {
        // The shortcut works only while the retry button has keyboard focus.
        retryButton.setOnKeyPressed(event->{
            if (event.isShiftDown() && event.getCode() == KeyCode.C) {
                TelneVoApp.clearAppCache();
                TelneVoApp.clearCookies();
                LOGGER.info("clear app cache and cookies");
            }
        });
    }

	@Override
    protected  void saveItem(CaptchaUrl item) {
	    applyMatchedUrl(item);
    }

    @Override
    protected void loadItem(CaptchaUrl item) {
	    showCaptcha(item);
    }

    /**
     * Static, so it keeps no hidden reference to the dialog beyond owner. It reads editItem once
     * at construction on the FX thread. Task runs its onSucceeded handler on the FX thread, so
     * saveAndClose and loadBlankPage are called safely there.
     */
    private static class ContentMatchTask extends Task<Boolean> {
		private final String url;
		private final String content;
		private final CaptchaUrl captchaUrl;
        private final CaptchaDisplayer owner;

		private ContentMatchTask(String url, String content, CaptchaDisplayer owner) {
			this.url = url;
			this.content = content;
			this.owner = owner;
            this.captchaUrl = owner.editItem;

			setOnSucceeded(e -> {
				if (getValue()) {
					LOGGER.fine("content match okay");
					owner.saveAndClose();
					owner.loadBlankPage();
				} else {
					LOGGER.fine("content match NOT okay");
				}
			});
		}

		/**
		 * Returns false when no item was captured, when the content is null, or when the mode is
		 * not CONTENT.
		 */
		protected Boolean matchesContent() {
			CaptchaUrl url = captchaUrl;
			String content = this.content;

			if (url == null) {
				return false;
			}

			if (content == null) {
				return false;
			}

			if (MatchMode.CONTENT.equals(url.getMatchMode())) {
				return matchesPattern(url.getExpectedPattern(), content);

			}
			return false;
		}

		@Override
		protected Boolean call() {
			return matchesContent();
		}
	}
}
