package org.telnevo.app.config;

import org.telnevo.app.utils.ConfigBean;

/**
 * This class will hold all the properties that we want to save the user's
 * crawler configurations.
 */
@ConfigBean
public class CrawlerConfig
{
	/**
	 * Three filter mode names kept as plain strings. The two domain filter mode fields below are
	 * String-typed and their setters store whatever they are given, so nothing in this class ties
	 * them to these values.
	 */
	public static final String SITE_LINKS_ONLY = "SITE_LINKS_ONLY";
	public static final String EXTERNAL_LINKS_ONLY = "EXTERNAL_LINKS_ONLY";
	public static final String ALL_LINKS = "ALL_LINKS";

	private String name;

	private String urlPattern;

	/**
	 * A fresh config allows a crawl depth of 10 until the user changes it.
	 */
	private int maxCrawlDepth = 10;

	/**
	 * Both fetch depth bounds start at -1 rather than 0, and the setters store any int, so a
	 * minimum above the maximum is not rejected here.
	 */
	private int minFetchDepthAllowed = -1;
	private int maxFetchDepthAllowed = -1;
	private boolean skipIrrelevantLinks;

	private boolean extensivePageScans;

	private boolean imagesRequired;
	private boolean videosRequired;
	private boolean audiosRequired;
	private boolean documentsRequired;
	/**
	 * The bean property name follows this flag's getter and setter, javaScriptRequired with a
	 * capital S; ImageSearchConfig spells its own flag javascriptRequired, so the two are separate
	 * property names.
	 */
	private boolean javaScriptRequired;
	/**
	 * Only fastMode and skipQueryUrlsInOpenDirectoryMode start true; every other flag in this
	 * class starts false.
	 */
	private boolean fastMode = true;
	private boolean skipQueryUrlsInOpenDirectoryMode = true;

	/**
	 * Null until set, so the getters return null for a config that never set them.
	 */
	private String crawlDomainFilterMode;
	private String resultDomainFilterMode;

	/**
	 * Both filters and the size constraint below stay null until set. Their getters hand back the
	 * held object itself, so a caller must handle null, and any change made to a returned filter
	 * changes this config.
	 */
	private CustomUrlFilter crawlUrlFilter;
	private CustomUrlFilter resultUrlFilter;


	private SizeConstraint fileSizeConstraint;

	/**
	 * @return the minFetchDepthAllowed
	 */
	public int getMinFetchDepthAllowed()
	{
		return this.minFetchDepthAllowed;
	}

	/**
	 * @param minFetchDepthAllowed
	 *            the minFetchDepthAllowed to set
	 */
	public void setMinFetchDepthAllowed(int minFetchDepthAllowed)
	{
		this.minFetchDepthAllowed = minFetchDepthAllowed;
	}

	/**
	 * @return the maxFetchDepthAllowed
	 */
	public int getMaxFetchDepthAllowed()
	{
		return this.maxFetchDepthAllowed;
	}

	/**
	 * @param maxFetchDepthAllowed
	 *            the maxFetchDepthAllowed to set
	 */
	public void setMaxFetchDepthAllowed(int maxFetchDepthAllowed)
	{
		this.maxFetchDepthAllowed = maxFetchDepthAllowed;
	}

	/**
	 * @return the skipIrrelevantLinks
	 */
	public boolean isSkipIrrelevantLinks()
	{
		return this.skipIrrelevantLinks;
	}

	/**
	 * @param skipIrrelevantLinks
	 *            the skipIrrelevantLinks to set
	 */
	public void setSkipIrrelevantLinks(boolean skipIrrelevantLinks)
	{
		this.skipIrrelevantLinks = skipIrrelevantLinks;
	}

	/**
	 * @return the imagesRequired
	 */
	public boolean isImagesRequired()
	{
		return this.imagesRequired;
	}

	/**
	 * @param imagesRequired
	 *            the imagesRequired to set
	 */
	public void setImagesRequired(boolean imagesRequired)
	{
		this.imagesRequired = imagesRequired;
	}

	/**
	 * @return the videosRequired
	 */
	public boolean isVideosRequired()
	{
		return this.videosRequired;
	}

	/**
	 * @param videosRequired
	 *            the videosRequired to set
	 */
	public void setVideosRequired(boolean videosRequired)
	{
		this.videosRequired = videosRequired;
	}

	/**
	 * @return the crawlDomainFilterMode
	 */
	public String getCrawlDomainFilterMode()
	{
		return this.crawlDomainFilterMode;
	}

	/**
	 * @param crawlDomainFilterMode
	 *            the crawlDomainFilterMode to set
	 */
	public void setCrawlDomainFilterMode(String crawlDomainFilterMode)
	{
		this.crawlDomainFilterMode = crawlDomainFilterMode;
	}

	/**
	 * @return the resultDomainFilterMode
	 */
	public String getResultDomainFilterMode()
	{
		return this.resultDomainFilterMode;
	}

	/**
	 * @param resultDomainFilterMode
	 *            the resultDomainFilterMode to set
	 */
	public void setResultDomainFilterMode(String resultDomainFilterMode)
	{
		this.resultDomainFilterMode = resultDomainFilterMode;
	}

	/**
	 * @return the crawlUrlFilter
	 */
	public CustomUrlFilter getCrawlUrlFilter()
	{
		return this.crawlUrlFilter;
	}

	/**
	 * @param crawlUrlFilter
	 *            the crawlUrlFilter to set
	 */
	public void setCrawlUrlFilter(CustomUrlFilter crawlUrlFilter)
	{
		this.crawlUrlFilter = crawlUrlFilter;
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
	 * @return the maxCrawlDepth
	 */
	public int getMaxCrawlDepth()
	{
		return this.maxCrawlDepth;
	}

	/**
	 * @param maxCrawlDepth
	 *            the maxCrawlDepth to set
	 */
	public void setMaxCrawlDepth(int maxCrawlDepth)
	{
		// Stored as given; zero or negative values pass through unchanged.
		this.maxCrawlDepth = maxCrawlDepth;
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
	 * @return the audiosRequired
	 */
	public boolean isAudiosRequired()
	{
		return this.audiosRequired;
	}

	/**
	 * @param audiosRequired
	 *            the audiosRequired to set
	 */
	public void setAudiosRequired(boolean audiosRequired)
	{
		this.audiosRequired = audiosRequired;
	}

	/**
	 * @return the documentsRequired
	 */
	public boolean isDocumentsRequired()
	{
		return this.documentsRequired;
	}

	/**
	 * @param documentsRequired
	 *            the documentsRequired to set
	 */
	public void setDocumentsRequired(boolean documentsRequired)
	{
		this.documentsRequired = documentsRequired;
	}

	/**
	 * @return the fastMode
	 */
	public boolean isFastMode()
	{
		return this.fastMode;
	}

	/**
	 * @param fastMode
	 *            the fastMode to set
	 */
	public void setFastMode(boolean fastMode)
	{
		this.fastMode = fastMode;
	}

	/**
	 * @return the fileSizeConstraint
	 */
	public SizeConstraint getFileSizeConstraint()
	{
		return this.fileSizeConstraint;
	}

	/**
	 * @param fileSizeConstraint
	 *            the fileSizeConstraint to set
	 */
	public void setFileSizeConstraint(SizeConstraint fileSizeConstraint)
	{
		this.fileSizeConstraint = fileSizeConstraint;
	}

	/**
	 * @return the extensivePageScans
	 */
	public boolean isExtensivePageScans()
	{
		return this.extensivePageScans;
	}

	/**
	 * @param extensivePageScans
	 *            the extensivePageScans to set
	 */
	public void setExtensivePageScans(boolean extensivePageScans)
	{
		this.extensivePageScans = extensivePageScans;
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
	 * @return the javaScriptRequired
	 */
	public boolean isJavaScriptRequired()
	{
		return this.javaScriptRequired;
	}

	/**
	 * @param javaScriptRequired
	 *            the javaScriptRequired to set
	 */
	public void setJavaScriptRequired(boolean javaScriptRequired)
	{
		this.javaScriptRequired = javaScriptRequired;
	}

	/**
	 * @return the skipQueryUrlsInOpenDirectoryMode
	 */
	public boolean isSkipQueryUrlsInOpenDirectoryMode()
	{
		return this.skipQueryUrlsInOpenDirectoryMode;
	}

	/**
	 * @param skipQueryUrlsInOpenDirectoryMode
	 *            the skipQueryUrlsInOpenDirectoryMode to set
	 */
	public void setSkipQueryUrlsInOpenDirectoryMode(boolean skipQueryUrlsInOpenDirectoryMode)
	{
		this.skipQueryUrlsInOpenDirectoryMode = skipQueryUrlsInOpenDirectoryMode;
	}
}
