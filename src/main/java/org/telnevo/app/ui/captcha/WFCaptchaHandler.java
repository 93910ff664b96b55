/*
 * Forwards a crawler's captcha callback to the main window's captcha displayer and returns the
 * displayer's result.
 */
package org.telnevo.app.ui.captcha;

import java.util.concurrent.ExecutionException;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.utils.FxUtils;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.customhandlers.CaptchaHandler;
import org.telnevo.lib.linkfetcher.customhandlers.captcha.CaptchaResult;
import org.telnevo.lib.linkfetcher.web.captcha.model.CaptchaType;
import org.telnevo.lib.linkfetcher.web.captcha.model.MatchMode;

public class WFCaptchaHandler implements CaptchaHandler{

	@Override
	public CaptchaResult handleCaptcha(CrawlState fetcher, 
			WebLink linkInitiated, 
			CaptchaType reason, 
			String targetNameToDetect, 
			MatchMode matchMode, 
			String inputUrl) 
	{
		try 
		{
			// make sure the captcha displayer is obtained on the FX thread first
			FxUtils.runAndWait(() -> TelneVoApp.getMainUi().getCaptchaDisplayer());
			
			return TelneVoApp.getMainUi().getCaptchaDisplayer().handleCaptcha(fetcher, linkInitiated, reason, targetNameToDetect, matchMode, inputUrl);
		} 
		catch (InterruptedException | ExecutionException e) 
		{
			// An interrupted or failed wait yields null instead of a CaptchaResult.
			return null;
		}
	}
}
