// Stand-in for the outside library org.telnevo.lib (not served by any registry): thrown when a CrawlState cancels a
// long operation.
package org.telnevo.lib.linkfetcher;

public class OperationAbortedException extends RuntimeException {

    public OperationAbortedException() {
        super("Operation aborted");
    }

    public OperationAbortedException(String message) {
        super(message);
    }
}
