// Stand-in for the outside library org.telnevo.lib (not served by any registry): a downloadable link: address,
// referring page, request method, POST data, headers, free-form string properties, hotlink flag
// and data mode. Plain fields only, so Gson stores it as is. Equal by address.
package org.telnevo.lib.linkfetcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.telnevo.lib.utils.PostData;

public class WebLink {

    private String address;
    private String referringPage;
    private String requestMethod;
    private PostData postData;
    private Map<String, String> headers;
    private Map<String, String> properties;
    private boolean hotlinkProtected;
    /** Non-null marks a data/export link (no request is made for it). */
    private String dataMode;

    public WebLink() {
    }

    public WebLink(String address) {
        this.address = address;
    }

    public WebLink copy() {
        WebLink c = new WebLink(address);
        c.referringPage = referringPage;
        c.requestMethod = requestMethod;
        c.postData = PostData.copy(postData);
        c.headers = headers == null ? null : new LinkedHashMap<>(headers);
        c.properties = properties == null ? null : new LinkedHashMap<>(properties);
        c.hotlinkProtected = hotlinkProtected;
        c.dataMode = dataMode;
        return c;
    }

    /** Probes the address now with the current request method (see LinkInfo). */
    public LinkInfo getLinkInfo() {
        LinkInfo info = new LinkInfo(this);
        info.reload();
        return info;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getReferringPage() {
        return referringPage;
    }

    public void setReferringPage(String referringPage) {
        this.referringPage = referringPage;
    }

    /** "GET" when none was set. */
    public String getRequestMethod() {
        return requestMethod == null ? "GET" : requestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public PostData getPostData() {
        return postData;
    }

    public void setPostData(PostData postData) {
        this.postData = postData;
    }

    public String getDataMode() {
        return dataMode;
    }

    public boolean isHotlinkProtected() {
        return hotlinkProtected;
    }

    public void setHotlinkProtected(boolean hotlinkProtected) {
        this.hotlinkProtected = hotlinkProtected;
    }

    public Map<String, String> getHeaderPropertiesMap() {
        return headers;
    }

    public void setHeaderPropertiesMap(Map<String, String> headers) {
        this.headers = headers == null ? null : new LinkedHashMap<>(headers);
    }

    public String getHeader(String name) {
        return headers == null ? null : headers.get(name);
    }

    public void putHeader(String name, String value) {
        if (headers == null) {
            headers = new LinkedHashMap<>();
        }
        headers.put(name, value);
    }

    public void removeHeader(String name) {
        if (headers != null) {
            headers.remove(name);
        }
    }

    public String getProperty(String key) {
        return properties == null ? null : properties.get(key);
    }

    public void putProperty(String key, String value) {
        if (properties == null) {
            properties = new LinkedHashMap<>();
        }
        properties.put(key, value);
    }

    public void removeProperty(String key) {
        if (properties != null) {
            properties.remove(key);
        }
    }

    /** One link per distinct address, in the given order. */
    public static Set<WebLink> toWebLinks(Collection<String> addresses) {
        Set<WebLink> links = new LinkedHashSet<>();
        if (addresses != null) {
            for (String a : addresses) {
                links.add(new WebLink(a));
            }
        }
        return links;
    }

    /** One link per address in the given order; removeDuplicates keeps only the first of equal addresses. */
    public static Collection<WebLink> toWebLinksAsList(Collection<String> addresses, boolean removeDuplicates) {
        if (removeDuplicates) {
            return new ArrayList<>(toWebLinks(addresses));
        }
        List<WebLink> links = new ArrayList<>();
        if (addresses != null) {
            for (String a : addresses) {
                links.add(new WebLink(a));
            }
        }
        return links;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WebLink)) {
            return false;
        }
        String other = ((WebLink) o).address;
        return address == null ? other == null : address.equals(other);
    }

    @Override
    public int hashCode() {
        return address == null ? 0 : address.hashCode();
    }

    @Override
    public String toString() {
        return address;
    }
}
