package org.telnevo.app.config;

import org.telnevo.app.utils.ConfigBean;

/**
 * This class will hold the properties required for image searches
 */
@ConfigBean
public class ImageSearchConfig
{
	/**
	 * Search depth names kept as plain strings; no String field in this class is checked against
	 * them when set.
	 */
	public static final String QUICK = "QUICK";
	public static final String STANDARD = "STANDARD";
	public static final String DEEP = "DEEP";

	/**
	 * name given by user to this config
	 */
	private String name;

	private String urlPattern;

	private boolean smartImageSearch;

	/**
	 * Plain string, stored as given without checks.
	 */
	private String manualModeValue;

	private boolean pullFromKnownExternalHosts;

	/**
	 * Property name is javascriptRequired with a lower-case s, unlike javaScriptRequired in
	 * CrawlerConfig, so the two flags do not share a bean property name.
	 */
	private boolean javascriptRequired;

	private boolean scrollRequired;

	/**
	 * Free text; nothing here ties it to scrollRequired or checks its value.
	 */
	private String scrollMethod;

	/**
	 * Null until set; the getter returns null in that case.
	 */
	private CustomUrlFilter resultUrlFilter;

	// maximum number of scrolls to apply
	private int maxScrolls = -1;

	// minimum number of scrolls to apply
	private int minScrolls = -1;

	// The number of scrolls with no new changes seen
	private int consecutiveEmptyScrollThreshold = -1;

	/**
	 * @return the smartImageSearch
	 */
	public boolean isSmartImageSearch()
	{
		return this.smartImageSearch;
	}

	/**
	 * @param smartImageSearch
	 *            the smartImageSearch to set
	 */
	public void setSmartImageSearch(boolean smartImageSearch)
	{
		this.smartImageSearch = smartImageSearch;
	}

	/**
	 * @return the manualModeValue
	 */
	public String getManualModeValue()
	{
		return this.manualModeValue;
	}

	/**
	 * @param manualModeValue
	 *            the manualModeValue to set
	 */
	public void setManualModeValue(String manualModeValue)
	{
		this.manualModeValue = manualModeValue;
	}

	/**
	 * @return the pullFromKnownExternalHosts
	 */
	public boolean isPullFromKnownExternalHosts()
	{
		return this.pullFromKnownExternalHosts;
	}

	/**
	 * @param pullFromKnownExternalHosts
	 *            the pullFromKnownExternalHosts to set
	 */
	public void setPullFromKnownExternalHosts(boolean pullFromKnownExternalHosts)
	{
		this.pullFromKnownExternalHosts = pullFromKnownExternalHosts;
	}

	/**
	 * @return the javascriptRequired
	 */
	public boolean isJavascriptRequired()
	{
		return this.javascriptRequired;
	}

	/**
	 * @param javascriptRequired
	 *            the javascriptRequired to set
	 */
	public void setJavascriptRequired(boolean javascriptRequired)
	{
		this.javascriptRequired = javascriptRequired;
	}

	/**
	 * @return the scrollRequired
	 */
	public boolean isScrollRequired()
	{
		return this.scrollRequired;
	}

	/**
	 * @param scrollRequired
	 *            the scrollRequired to set
	 */
	public void setScrollRequired(boolean scrollRequired)
	{
		this.scrollRequired = scrollRequired;
	}

	/**
	 * @return the resultUrlFilter
	 */
	public CustomUrlFilter getResultUrlFilter()
	{
		return this.resultUrlFilter;
	}

	/**
	 * @param resultUrlFilter
	 *            the resultUrlFilter to set
	 */
	public void setResultUrlFilter(CustomUrlFilter resultUrlFilter)
	{
		this.resultUrlFilter = resultUrlFilter;
	}

	/**
	 * @return the maxScrolls
	 */
	public int getMaxScrolls()
	{
		// All three scroll counts start at -1 rather than 0, and the setters accept any int, so
		// minScrolls may exceed maxScrolls here.
		return this.maxScrolls;
	}

	/**
	 * @param maxScrolls
	 *            the maxScrolls to set
	 */
	public void setMaxScrolls(int maxScrolls)
	{
		this.maxScrolls = maxScrolls;
	}

	/**
	 * @return the minScrolls
	 */
	public int getMinScrolls()
	{
		return this.minScrolls;
	}

	/**
	 * @param minScrolls
	 *            the minScrolls to set
	 */
	public void setMinScrolls(int minScrolls)
	{
		this.minScrolls = minScrolls;
	}

	/**
	 * @return the consecutiveEmptyScrollThreshold
	 */
	public int getConsecutiveEmptyScrollThreshold()
	{
		return this.consecutiveEmptyScrollThreshold;
	}

	/**
	 * @param consecutiveEmptyScrollThreshold
	 *            the consecutiveEmptyScrollThreshold to set
	 */
	public void setConsecutiveEmptyScrollThreshold(int consecutiveEmptyScrollThreshold)
	{
		this.consecutiveEmptyScrollThreshold = consecutiveEmptyScrollThreshold;
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return this.name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return the urlPattern
	 */
	public String getUrlPattern()
	{
		return this.urlPattern;
	}

	/**
	 * @param urlPattern
	 *            the urlPattern to set
	 */
	public void setUrlPattern(String urlPattern)
	{
		this.urlPattern = urlPattern;
	}

	/**
	 * @return the scrollMethod
	 */
	public String getScrollMethod()
	{
		return this.scrollMethod;
	}

	/**
	 * @param scrollMethod
	 *            the scrollMethod to set
	 */
	public void setScrollMethod(String scrollMethod)
	{
		this.scrollMethod = scrollMethod;
	}

}
