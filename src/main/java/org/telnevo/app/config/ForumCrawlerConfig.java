package org.telnevo.app.config;

import org.telnevo.app.utils.ConfigBean;

/**
 * This class will hold the properties that are needed to be saved in the config file for forum crawlers.
 */
@ConfigBean
public class ForumCrawlerConfig
{
	/**
	 * Forum crawler settings reuse names from CrawlerConfig but live in a separate class. There
	 * are no crawl depth, crawl domain or crawl URL filter fields here, only result-side filters.
	 */
	private String name;

	private String urlPattern;

	// filters to be applied on the resulting urls
	private CustomUrlFilter resultUrlFilter;

	/**
	 * Plain string with no check against the mode names declared in CrawlerConfig.
	 */
	private String resultDomainFilterMode;

	/**
	 * A second CustomUrlFilter, separate from resultUrlFilter. It is null until set, and the
	 * getter returns it as is.
	 */
	private CustomUrlFilter embeddedExternalHostsFilter;

	/**
	 * nextPagesCssSelector and nextPagesRegexFilter are stored as raw strings; no selector or
	 * pattern is parsed or checked when set.
	 */
	private String nextPagesCssSelector;

	private String nextPagesRegexFilter;

	/**
	 * Each boolean below has a plain is/set pair. The bean property name comes from those method
	 * names, so renaming one changes the property.
	 */
	private boolean skipIrrelevantLinks;


	private boolean skipThumbnailImages;


	private boolean extensivePageScans;

	private boolean scanOnlyCurrentPage;

	private boolean pullFromKnownExternalHosts;

	private boolean imagesRequired;
	private boolean videosRequired;
	private boolean audiosRequired;
	private boolean documentsRequired;

	/**
	 * The only flag that starts true; all other booleans here start false.
	 */
	private boolean fastMode = true;

	/**
	 * Null until set, as are the two filters; callers of the getters must handle null.
	 */
	private SizeConstraint fileSizeConstraint;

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
		// Stored as given; null or duplicate names are not checked here.
		this.name = name;
	}

	/**
	 * @return the nextPagesCssSelector
	 */
	public String getNextPagesCssSelector()
	{
		return this.nextPagesCssSelector;
	}

	/**
	 * @param nextPagesCssSelector
	 *            the nextPagesCssSelector to set
	 */
	public void setNextPagesCssSelector(String nextPagesCssSelector)
	{
		this.nextPagesCssSelector = nextPagesCssSelector;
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
	 * @return the scanOnlyCurrentPage
	 */
	public boolean isScanOnlyCurrentPage()
	{
		return this.scanOnlyCurrentPage;
	}

	/**
	 * @param scanOnlyCurrentPage
	 *            the scanOnlyCurrentPage to set
	 */
	public void setScanOnlyCurrentPage(boolean scanOnlyCurrentPage)
	{
		this.scanOnlyCurrentPage = scanOnlyCurrentPage;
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
	 * @return the nextPagesRegexFilter
	 */
	public String getNextPagesRegexFilter()
	{
		return this.nextPagesRegexFilter;
	}

	/**
	 * @param nextPagesRegexFilter
	 *            the nextPagesRegexFilter to set
	 */
	public void setNextPagesRegexFilter(String nextPagesRegexFilter)
	{
		this.nextPagesRegexFilter = nextPagesRegexFilter;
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
	 * @return the skipThumbnailImages
	 */
	public boolean isSkipThumbnailImages()
	{
		return this.skipThumbnailImages;
	}

	/**
	 * @param skipThumbnailImages
	 *            the skipThumbnailImages to set
	 */
	public void setSkipThumbnailImages(boolean skipThumbnailImages)
	{
		this.skipThumbnailImages = skipThumbnailImages;
	}

	/**
	 * @return the embeddedExternalHostsFilter
	 */
	public CustomUrlFilter getEmbeddedExternalHostsFilter()
	{
		return this.embeddedExternalHostsFilter;
	}

	/**
	 * @param embeddedExternalHostsFilter
	 *            the embeddedExternalHostsFilter to set
	 */
	public void setEmbeddedExternalHostsFilter(CustomUrlFilter embeddedExternalHostsFilter)
	{
		this.embeddedExternalHostsFilter = embeddedExternalHostsFilter;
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


}
