// Stand-in for the outside library org.telnevo.lib (not served by any registry): whether a site needs the user
// logged in (cookies) for its pages.
package org.telnevo.lib.linkfetcher.fetcher;

public enum LoginRequirement {
    NONE, PARTIAL, REQUIRED
}
