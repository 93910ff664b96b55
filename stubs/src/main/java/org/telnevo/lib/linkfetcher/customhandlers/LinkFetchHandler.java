// Stand-in for the outside library org.telnevo.lib (not served by any registry): the program's link-fetch handler
// as registered with CustomHandlerRegistry.
package org.telnevo.lib.linkfetcher.customhandlers;

public interface LinkFetchHandler {
}
