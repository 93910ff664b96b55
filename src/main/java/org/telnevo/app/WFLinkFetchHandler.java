package org.telnevo.app;

import org.telnevo.lib.linkfetcher.customhandlers.LinkFetchHandler;

/**
 * The app's link-fetch handler for the link-fetch library. The app's site definitions reach the
 * fetchers through DefaultLinkFetcher, so this handler adds nothing of its own.
 */
public class WFLinkFetchHandler implements LinkFetchHandler {
}
