// Stand-in for the outside library org.telnevo.lib (not served by any registry): an option parameter of a
// site's fetch configuration, its name and the values it accepts.
package org.telnevo.lib.linkfetcher.plf.params;

import java.util.List;

public class LFDParameter {

    private String name;
    private List<String> expectedValues;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getExpectedValues() {
        return expectedValues;
    }

    public void setExpectedValues(List<String> expectedValues) {
        this.expectedValues = expectedValues;
    }

    @Override
    public String toString() {
        return name;
    }
}
