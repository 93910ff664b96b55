package org.telnevo.app.config;

import java.util.ArrayList;
import java.util.List;

import org.telnevo.app.utils.ConfigBean;

/**
 * This class will hold the custom filter settings and patterns for urls
 */
@ConfigBean
public class CustomUrlFilter
{

	private boolean exclusionMode;

	private boolean regexMode;

	private List<String> patternsList;

	/**
	 * @return the exclusionMode
	 */
	public boolean isExclusionMode()
	{
		return this.exclusionMode;
	}

	/**
	 * @param exclusionMode
	 *            the exclusionMode to set
	 */
	public void setExclusionMode(boolean exclusionMode)
	{
		this.exclusionMode = exclusionMode;
	}

	/**
	 * @return the regexMode
	 */
	public boolean isRegexMode()
	{
		return this.regexMode;
	}

	/**
	 * @param regexMode
	 *            the regexMode to set
	 */
	public void setRegexMode(boolean regexMode)
	{
		this.regexMode = regexMode;
	}

	/**
	 * @return the patternsList
	 */
	public synchronized List<String> getPatternsList()
	{
		// Creates the list on first access, so this getter never returns null, even after
		// setPatternsList(null). The live list is returned, so adding to it changes this filter.
		if (this.patternsList == null)
		{
			this.patternsList = new ArrayList<>();
		}

		return this.patternsList;
	}

	/**
	 * @param patternsList
	 *            the patternsList to set
	 */
	public void setPatternsList(List<String> patternsList)
	{
		// The given list is kept as is, not copied.
		this.patternsList = patternsList;
	}

}
