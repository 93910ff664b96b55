// Stand-in for the outside library org.telnevo.lib (not served by any registry): the built-in handler of pin
// pages; downgradeOriginalImageUrls makes it give the 750px images instead of the originals.
package org.telnevo.lib.linkfetcher.customhandlers.impl;

import org.telnevo.lib.linkfetcher.customhandlers.CustomHandler;

public class PinterestFetchHandler implements CustomHandler {

    public static boolean downgradeOriginalImageUrls;
}
