package org.telnevo.app;

import org.telnevo.lib.linkfetcher.customhandlers.CustomHandler;

/**
 * The app's own custom handler for the link-fetch library. The app adds nothing to the library's
 * custom handling, so the library's default behaviour applies.
 */
public class WFCustomHandler implements CustomHandler {
}
