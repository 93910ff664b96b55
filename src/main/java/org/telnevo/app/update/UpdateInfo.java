/*
 * Holds update metadata as a config bean: a version number, name and URL, plus a separate lfd
 * version and lfd URL. It is a plain holder with no checks, so unset ints read as 0 and unset
 * strings as null.
 */
package org.telnevo.app.update;

import org.telnevo.app.utils.ConfigBean;

@ConfigBean
public class UpdateInfo {
	private int version;
	private String name;
	private String url;
	
	private int lfdVersion;
	private String lfdUrl;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getLfdVersion() {
		return lfdVersion;
	}

	public void setLfdVersion(int lfdversion) {
		this.lfdVersion = lfdversion;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLfdUrl() {
		return lfdUrl;
	}

	public void setLfdUrl(String lfdUrl) {
		this.lfdUrl = lfdUrl;
	}
}
