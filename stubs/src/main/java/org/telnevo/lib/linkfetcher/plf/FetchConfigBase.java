// Stand-in for the outside library org.telnevo.lib (not served by any registry): the next-pages part of a
// site's fetch configuration (how far a paginated gallery is followed).
package org.telnevo.lib.linkfetcher.plf;

public class FetchConfigBase {

    /** How the next pages of a paginated page are followed. */
    public enum NextPagesMode {
        /** the current page and all next pages, also those linked from next pages */
        ALL_PAGES,
        /** the current page only */
        CURRENT_PAGE,
        /** the current page and the next pages linked directly from it */
        DIRECT_LINKS
    }

    private NextPagesMode nextPagesMode;
    private boolean nextPagesModeEditable;
    private String nextPagesFilterRegex;
    private String nextPagesFilterRegexVal;

    public NextPagesMode getNextPagesMode() {
        return nextPagesMode;
    }

    public void setNextPagesMode(NextPagesMode nextPagesMode) {
        this.nextPagesMode = nextPagesMode;
    }

    public boolean isNextPagesModeEditable() {
        return nextPagesModeEditable;
    }

    public void setNextPagesModeEditable(boolean nextPagesModeEditable) {
        this.nextPagesModeEditable = nextPagesModeEditable;
    }

    /** Regex a next-page URL must match; its last group is the page number. */
    public String getNextPagesFilterRegex() {
        return nextPagesFilterRegex;
    }

    public void setNextPagesFilterRegex(String nextPagesFilterRegex) {
        this.nextPagesFilterRegex = nextPagesFilterRegex;
    }

    /** Page range such as "1-5, 8, 11+" applied to the page numbers, or null for all. */
    public String getNextPagesFilterRegexVal() {
        return nextPagesFilterRegexVal;
    }

    public void setNextPagesFilterRegexVal(String nextPagesFilterRegexVal) {
        this.nextPagesFilterRegexVal = nextPagesFilterRegexVal;
    }

    protected void copyTo(FetchConfigBase other) {
        other.nextPagesMode = nextPagesMode;
        other.nextPagesModeEditable = nextPagesModeEditable;
        other.nextPagesFilterRegex = nextPagesFilterRegex;
        other.nextPagesFilterRegexVal = nextPagesFilterRegexVal;
    }
}
