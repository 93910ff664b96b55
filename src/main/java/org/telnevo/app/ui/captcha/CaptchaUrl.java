/*
 * Carries one captcha request between the dialog and its caller: the start URL, the regex the page
 * reached after solving must match, instructions and a match mode, plus a result URL that starts
 * null and is filled in through its setter.
 */
package org.telnevo.app.ui.captcha;

import org.telnevo.lib.linkfetcher.web.captcha.model.MatchMode;

public class CaptchaUrl {
	
	private String inputUrl;
	private String resultUrl;
	private String expectedPattern;
	private String instruction;
	private MatchMode matchMode;

	/**
	 * Rejects a null or blank pattern ("  " trims to empty) and a null match mode; inputUrl and
	 * instruction may be null. The pattern has no setter, so it stays fixed.
	 */
	public CaptchaUrl(String inputUrl, String expectedPatternForTarget, String instruction, MatchMode matchMode) 
	{
		if(expectedPatternForTarget == null || expectedPatternForTarget.trim().equals(""))
			throw new IllegalArgumentException("You did not provide a regex pattern that the expected target url/content should conform to after the captcha has been solved by user.");
		
		if(matchMode == null)
			throw new IllegalArgumentException("A value for matchMode must be provided");
		
		this.inputUrl = inputUrl;
		this.expectedPattern = expectedPatternForTarget;
		this.instruction = instruction;
		this.matchMode = matchMode;
	}
	
	public String getInputUrl() {
		return inputUrl;
	}

	public void setInputUrl(String value) {
		this.inputUrl = value;
	}
	
	public String getResultUrl() {
		return resultUrl;
	}

	public void setResultUrl(String value) {
		this.resultUrl = value;
	}

	public String getInstruction() {
		return instruction;
	}

	public void setInstruction(String value) {
		this.instruction = value;
	}

	public MatchMode getMatchMode() {
		return matchMode;
	}

	public void setMatchMode(MatchMode value) {
		this.matchMode = value;
	}

	public String getExpectedPattern() {
		return expectedPattern;
	}

}
