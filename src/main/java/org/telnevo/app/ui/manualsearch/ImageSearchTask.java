package org.telnevo.app.ui.manualsearch;

import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.telnevo.app.config.CustomUrlFilter;
import org.telnevo.app.config.ImageSearchConfig;
import org.telnevo.app.ui.misc.RegexFilterConstants;
import org.telnevo.app.utils.FilterUtils;
import org.telnevo.lib.linkfetcher.LinkInfo;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.support.LinkChecker;
import org.telnevo.lib.linkfetcher.LinkFilter;
import org.telnevo.lib.linkfetcher.LinkFindListener;
import org.telnevo.lib.utils.HttpRequestMethod;
import org.telnevo.lib.utils.PageElement;
import org.telnevo.lib.utils.UrlHostUtils;

/**
 * Provides the basic building blocks needed to find image links in any given URL.
 * <p>
 * Such building blocks include:
 * <ul>
 * <li><b>publishLinks()</b>: When executing an actual search, we will publish found links in this method.</li>
 * <li><b>publishLink()</b>: When executing an actual search, we will publish 1 link at a time in this method.</li>
 * <li><b>updateMessage()</b>: A place to update the text that describes current search state.</li>
 * <li><b>updateProgress()</b>: A place to update the progress when executing a particular search action.</li>
 * <li><b>updateCounts()</b>: A place to update the complete, total, track and skip counts for substeps required in a process.</li>
 * </ul> 
 *    
 */
public abstract class ImageSearchTask 
{	
    private static final Logger LOGGER = Logger.getLogger(ImageSearchTask.class.getName());	
    
    /**
     * Extension must end the URL or be followed by '#' or '?', case-insensitive. "a.JPG?x=1" and
     * "b.png#f" match, but "c.png/page" does not.
     */
    protected static final Pattern IMAGE_EXTENSION_PATTERN = Pattern.compile(
    		"(?i)\\.(jpg|jpeg|gif|png|bmp|webp)($|#|\\?)"
    );
    
    protected static final Pattern IMAGE_EXCLUDE_PATTERN = Pattern.compile(
    		RegexFilterConstants.IMAGE_HOST_PATTERN
    );
    
    protected static final Pattern LINK_EXCLUDE_PATTERN = Pattern.compile(
    		RegexFilterConstants.SOCIAL_SITE_PATTERN
    );
    
    protected ImageSearchConfig searchConfig;
    protected String url;
    protected Mode mode;
    protected CrawlState crawlState;
    protected int crawlDelay;
    protected Listener listener;
    protected CacheProvider cacheProvider;
    protected LinkFilter urlFilter;    
    
    /**
     * Find links in a given url
     * @return Links found after searching the pre-configured url.
     */
    public abstract List<WebLink> findLinks();
    
    /**
     * When executing an actual search, we will publish found links in this method.
     * @param links The links found during the search process to be published.
     */
    protected void publishLinks(Collection<WebLink> links) {
    	
    	// All publish and update helpers forward to listener, which must be set before a search
    	// runs.
    	listener.publishLinks(links);
    }
    
    /**
     * When executing an actual search, we will publish 1 link at a time in this method.
     * @param link Links found during the search process to be published.
     */
    protected void publishLink(WebLink link) {
    	listener.publishLink(link);
    }
    
    /**
     * Update text that describes current search state.
     * @param message Description of current search state.
     */
    protected void updateMessage(String message) {
    	
    	listener.updateMessage(message);
    }
    
    /**
     * Update the progress when executing a particular search action.
     * @param workDone Work done so far.
     * @param max Total work to be done.
     */
    protected void updateProgress(long workDone, long max) {
    	
    	listener.updateProgress(workDone, max);
    }
    
    /**
     * Update the complete, total, track and skip counts for substeps required in a process.
     * @param completedCount Count of completed steps.
     * @param totalCount Total count of steps.
     * @param trackEmittedCount Current count of emitted links.
     * @param skipEmittedCount Skipped count of emitted links.
     */
    protected void updateCounts(int completedCount, int totalCount,
    		int trackEmittedCount, int skipEmittedCount) {
    	
    	listener.updateCounts(completedCount, totalCount, trackEmittedCount, skipEmittedCount);
    }
    
    /**
     * Notify the listener that the search operation is complete.
     */
    protected void notifyDone() {
    	
    	listener.notifyDone();
    }
    
    /**
     * Accepts only anchor ("a") links, case-insensitive. Checks short-circuit, so the checker and
     * filter only see URLs that passed the earlier tests.
     */
    protected boolean acceptsLink(PageElement link, LinkChecker checker) {
    	
    	String url = link.getUrl();
    	
        return (link.getType().toLowerCase().equals("a")
        		&& UrlHostUtils.isValidUrl(url)
        		&& checker.isAllowed(url)
        		&& passesFilter(urlFilter, url))
        		&& !LINK_EXCLUDE_PATTERN.matcher(url).find();
    }
    
    protected boolean acceptsUrl(String url, LinkChecker checker) {
    	
        return UrlHostUtils.isValidUrl(url)
        		&& checker.isAllowed(url)
        		&& passesFilter(urlFilter, url)
    			&& !LINK_EXCLUDE_PATTERN.matcher(url).find();
    }
    
    /**
     * Performs a HEAD request for the given url (retrying with GET on failure),
     * using the cache when possible, and returns the content type.
     * @param url Url to test for content-type header.
     * @return The content-type header based on the given url.
     */
    protected final String fetchContentType(String url) {
    	
    	// The current page url is sent as referrer.
    	WebLink webLink = new WebLink(url);
    	webLink.setReferringPage(this.url);
    	webLink.setRequestMethod(HttpRequestMethod.HEAD);  
    	
    	LinkInfo info = cacheProvider.getCachedInfo(webLink);
    	
    	if(info == null) {
    		
    		info = webLink.getLinkInfo();
    		
    		// A HEAD answered with a 4xx or 5xx status is retried once as GET on the same info
    		// object.
    		if(info.getResponseCode() >= 400) {
            	LOGGER.log(Level.INFO, "HEAD request failed for {0}. Retrying with GET.", webLink);
            	webLink.setRequestMethod(HttpRequestMethod.GET);
                info.reload();
            }
    		
    		// Only a 200 result is cached. Failed lookups are refetched on every call.
    		if(info.getResponseCode() == 200) {
    			cacheProvider.storeInfo(webLink, info);
    		}
    	}
    	
    	// May be null if the server sends no content type.
    	return info.getContentType();
    }
    
    /**
     * Determines whether or not we are really dealing with an image url
     * as opposed to one that just looks like it.
     * @param url Url to test.
     * @return True if the url has content-type headers sent back
     * that indicates an image, false otherwise
     */
    protected boolean isImageUrl(String url) 
    {
    	// Any exception while fetching is logged and counts as "not an image".
    	String contentType = null;
    	
		try {
			
			contentType = fetchContentType(url);			
		} 
		catch (Exception e) {
			
			LOGGER.log(Level.SEVERE, null, e);
		}
		
    	// Substring match, so "image/png" and "IMAGE/JPEG" pass but "text/html" does not.
    	return contentType != null 
    			&& contentType.toLowerCase().contains("image");
	}
    
    protected final boolean isImgType(PageElement link) {
    	
    	return link.getType().toLowerCase().equals("img");
    }
    
    protected final boolean isImgTypeName(String type) {
    	
    	return type.toLowerCase().equals("img");
    }
    
    protected final boolean matchesImageExtension(String url) {
    	
    	// Needs an image extension and no match against the excluded image host pattern.
    	return IMAGE_EXTENSION_PATTERN.matcher(url).find() 
    			&& !IMAGE_EXCLUDE_PATTERN.matcher(url).find();
    }
    
    /**
     * Converts a list of string urls into WebLink objects
     * @param urls A list of urls under a single content page.
     * @param referrerUrl The referring content page of the given urls.
     * @return The links with the referrer set.
     */
    protected final Collection<WebLink> toLinks(List<String> urls, String referrerUrl) {
    	Collection<WebLink> links = WebLink.toWebLinksAsList(urls, false);
    	// Every link gets the same referring page.
    	links.forEach(link -> link.setReferringPage(referrerUrl));
    	return links;
    }
    
    protected boolean passesFilter(LinkFilter urlFilter, String url) {
    	
    	// A null filter accepts everything.
    	if(urlFilter == null) {
    		return true;
    	}
    	
    	try {
    		return urlFilter.acceptsUrl(url);
    	} catch (Exception ex) {
        	// A filter that throws also accepts the URL, so filter errors never drop links.
        	LOGGER.log(Level.WARNING, "Errror occured filtering: " + url + ". Will pass it automatically.", ex);
    	}
    	
		return true;
    }
    
    protected LinkFilter createFilter(CustomUrlFilter urlFilterOpts) {
    	
    	return FilterUtils.createFilter(urlFilterOpts);
    }
    
    protected LinkFindListener createListener() {
    	
    	// Forwards only found links and messages. Start, skip, error and completion events are
    	// ignored.
    	return new LinkFindListener() {

			@Override
			public void onStart(String url) {}

			@Override
			public void onLinkSkipped(WebLink link) {}

			@Override
			public void onLinkFound(WebLink link) {

				publishLink(link);
			}

			@Override
			public void onMessage(String message) {

				updateMessage(message);
			}

			@Override
			public void onError(Exception msg) {}

			@Override
			public void onComplete(String url, boolean success, Exception exception) {}
    	};
    }
    
    /**
     * Volatile so that cancel() called from another thread is seen by the searching thread.
     */
    private volatile boolean cancelled;
    
    public final void cancel() {
    	
    	// The flag is set before stopping the crawl, so a search loop woken by the stop sees it.
    	cancelled = true;
    	crawlState.stop();
    }
    
    public final boolean isCancelled() {
    	
    	return cancelled;
    }
    
    /**
     * Search steps call this to abort. The crawl is stopped again and an unchecked exception
     * unwinds findLinks.
     */
    protected final void throwIfCancelled() {
    	
    	if(isCancelled()) {

    		crawlState.stop();
    		throw new RuntimeException("This task was cancelled");
    	}
    }
    
    protected Mode parseMode(String mode) {
    	
    	if(mode == null) {
    		return Mode.QUICK;
    	} else {
    		// valueOf is case-sensitive and throws IllegalArgumentException for any name other
    		// than QUICK, STANDARD or DEEP.
    		return Mode.valueOf(mode);
    	}
    }
    
    protected ScrollMethod parseScrollMethod(String mode) {
    	
    	if(mode == null) {
    		// null selects DEFAULT. Other values must exactly match a constant name.
    		return ScrollMethod.DEFAULT;
    	} else {
    		return ScrollMethod.valueOf(mode);
    	}
    }
    
    public LinkFilter getUrlFilter() {
    	
		return urlFilter;
	}

	public void setUrlFilter(LinkFilter urlFilter) {
		
		this.urlFilter = urlFilter;
	}
    
    public static interface Listener {
    	
    	/**
    	 * Update text that describes current search state.
    	 * @param message Description of current search state.
    	 */
    	public void updateMessage(String message);
    	
    	/**
         * When executing an actual search, we will publish found links in this method.
         * @param links The links found during the search process to be published.
         */
    	public void publishLinks(Collection<WebLink> links);
    	
    	/**
         * When executing an actual search, we will publish 1 link at a time in this method.
         * @param link Links found during the search process to be published.
         */
    	public void publishLink(WebLink link);
    	
    	/**
         * Update the progress when executing a particular search action.
         * @param workDone Work done so far.
         * @param max Total work to be done.
         */
    	public void updateProgress(long workDone, long max);
    	
    	/**
         * Update the complete, total, track and skip counts for substeps required in a process.
         * @param completedCount Count of completed steps.
         * @param totalCount Total count of steps.
         * @param trackEmittedCount Current count of emitted links.
         * @param skipEmittedCount Skipped count of emitted links.
         */
    	public void updateCounts(int completedCount, int totalCount, 
    			int trackEmittedCount, int skipEmittedCount);
    	
    	/**
         * Notify that the search operation is complete.
         */
    	public void notifyDone();
    }
    
    public static enum Mode {
    	QUICK, STANDARD, DEEP
    }
    
    public static enum ScrollMethod {
    	DEFAULT, SMALL_JUMPS
    }
    
    /**
     * fetchContentType stores only infos with status 200 here.
     */
    public static interface CacheProvider {
    	
    	public LinkInfo getCachedInfo(WebLink link);
    	
		public void storeInfo(WebLink link, LinkInfo info);
    }
}
