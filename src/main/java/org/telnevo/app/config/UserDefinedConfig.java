/*
 * Groups the user-defined configurations into five lists, one per kind of configuration. The
 * accessors store and return the list references they are given without copying, so a list changed
 * by a caller is changed here too, and any list may be null.
 */
package org.telnevo.app.config;

import java.util.List;

import org.telnevo.app.utils.ConfigBean;

@ConfigBean
public class UserDefinedConfig {

	private List<CrawlerConfig>      crawlerConfigs;
	/**
	 * Holds CrawlerConfig elements like crawlerConfigs, but is kept and exposed as a separate
	 * list.
	 */
	private List<CrawlerConfig>      openDirectoryConfigs;
	private List<ForumCrawlerConfig> forumCrawlerConfigs;
	private List<PLFCodeConfig>      plfCodeConfigs;
	
	private List<ImageSearchConfig>  imageSearchConfigs;
	
	
	public List<CrawlerConfig> getCrawlerConfigs() {
		return crawlerConfigs;
	}
	
	public void setCrawlerConfigs(List<CrawlerConfig> crawlerConfigs) {
		this.crawlerConfigs = crawlerConfigs;
	}
	
	public List<ForumCrawlerConfig> getForumCrawlerConfigs() {
		return forumCrawlerConfigs;
	}

	public void setForumCrawlerConfigs(List<ForumCrawlerConfig> forumCrawlerConfigs) {
		this.forumCrawlerConfigs = forumCrawlerConfigs;
	}


	public List<PLFCodeConfig> getPlfCodeConfigs() {
		return plfCodeConfigs;
	}
	

	public void setPlfCodeConfigs(List<PLFCodeConfig> plfCodeConfigs) {
		this.plfCodeConfigs = plfCodeConfigs;
	}

	public List<CrawlerConfig> getOpenDirectoryConfigs() {
		return openDirectoryConfigs;
	}

	public void setOpenDirectoryConfigs(List<CrawlerConfig> openDirectoryConfigs) {
		this.openDirectoryConfigs = openDirectoryConfigs;
	}

	public List<ImageSearchConfig> getImageSearchConfigs() {
		return imageSearchConfigs;
	}

	public void setImageSearchConfigs(List<ImageSearchConfig> imageSearchConfigs) {
		this.imageSearchConfigs = imageSearchConfigs;
	}

}
