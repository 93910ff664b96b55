// Stand-in for the outside library org.telnevo.lib (not served by any registry): tells whether a URL is one the
// checker can fetch (a site definition handles it).
package org.telnevo.lib.linkfetcher.support;

public interface LinkChecker {

    boolean isAllowed(String url);
}
