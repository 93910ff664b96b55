/*
 * Decides whether two web links are related, using one of four modes: equal addresses, equal regex
 * results from the addresses, equal referring pages, or equal regex results from the referring
 * pages. The mode defaults to EXACT_LINK_MATCH. The regex is read only by the two regex modes.
 */
package org.telnevo.app.objects;

import org.telnevo.app.utils.ConfigBean;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.customhandlers.RegexUtils;

@ConfigBean
public class SimpleLinkMatchStrategy implements SimilarLinkFinderInBatch.LinkMatcher {

    private MatchMode mode;
    private String regex;

    public SimpleLinkMatchStrategy() {
        mode = MatchMode.EXACT_LINK_MATCH;
    }

    @Override
    public boolean matches(WebLink givenLink, WebLink linkToTest) {

        MatchMode mode = getMode();

        // String.equals, so the comparison is exact and case-sensitive.
        if (mode == MatchMode.EXACT_LINK_MATCH) {
            return givenLink.getAddress()
                    .equals(linkToTest.getAddress());

        } else if (mode == MatchMode.REGEX_LINK_MATCH) {
            String str1 = givenLink.getAddress();
            String str2 = linkToTest.getAddress();

            // When the given link yields null it can never match. The candidate may still yield
            // null, and then the equals call below returns false. For example, results of "123"
            // and "123" match, while "123" and "456" don't.
            String match1 = RegexUtils.findMatch(getRegex(), str1);
            if (match1 == null) {
                return false;
            }

            String match2 = RegexUtils.findMatch(getRegex(), str2);
            return match1.equals(match2);

        } else if (mode == MatchMode.EXACT_REFERRER_MATCH) {
            String ref1 = givenLink.getReferringPage();
            String ref2 = linkToTest.getReferringPage();
            // Two links that both lack a referring page don't count as related, even though their
            // empty or null values would be equal.
            if( ref1 == null || ref1.isEmpty() || ref2 == null || ref2.isEmpty() ) {
                return false;
            }
            return ref1.equals(ref2);
            
        } else if (mode == MatchMode.REGEX_REFERRER_MATCH) {
            String ref1 = givenLink.getReferringPage();
            String ref2 = linkToTest.getReferringPage();
            if( ref1 == null || ref1.isEmpty() || ref2 == null || ref2.isEmpty() ) {
                return false;
            }

            String match1 = RegexUtils.findMatch(getRegex(), ref1);
            if (match1 == null) {
                return false;
            }

            String match2 = RegexUtils.findMatch(getRegex(), ref2);
            return match1.equals(match2);
            
        } else {
            // All four constants are handled above, so this is reached only when the mode was set
            // to null.
            throw new UnsupportedOperationException("Unsupported mode: " + mode);
        }
    }

    public MatchMode getMode() {
        return mode;
    }

    public void setMode(MatchMode mode) {
        this.mode = mode;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public static enum MatchMode {
        EXACT_LINK_MATCH,
        REGEX_LINK_MATCH,
        EXACT_REFERRER_MATCH,
        REGEX_REFERRER_MATCH;
    }

}
