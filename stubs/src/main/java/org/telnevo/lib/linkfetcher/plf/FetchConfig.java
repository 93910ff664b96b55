// Stand-in for the outside library org.telnevo.lib (not served by any registry): per-site fetch configuration:
// the site, its option parameters with the chosen values, range filters and the next-pages settings.
package org.telnevo.lib.linkfetcher.plf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.telnevo.lib.linkfetcher.plf.params.LFDParameter;

public class FetchConfig extends FetchConfigBase {

    private String siteId;
    private String displayName;
    private List<LFDParameter> parameters = new ArrayList<>();
    private Map<String, String> valuesMap = new LinkedHashMap<>(); // parameter name -> chosen value
    private Map<String, String> filterValuesMap = new LinkedHashMap<>(); // filter name -> range text

    public FetchConfig() {
    }

    public FetchConfig(String siteId) {
        this.siteId = siteId;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<LFDParameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<LFDParameter> parameters) {
        this.parameters = parameters;
    }

    public Map<String, String> getValuesMap() {
        return valuesMap;
    }

    public Map<String, String> getFilterValuesMap() {
        return filterValuesMap;
    }

    public void setFilterValuesMap(Map<String, String> filterValuesMap) {
        this.filterValuesMap = filterValuesMap;
    }

    /** A parameter without a list of expected values takes any value. */
    public boolean isValidValue(LFDParameter param, String value) {
        List<String> expected = param.getExpectedValues();
        return expected == null || expected.isEmpty() || expected.contains(value);
    }

    /** @throws IllegalArgumentException when the parameter does not accept the value */
    public void setParameterValue(LFDParameter param, String value) {
        if (!isValidValue(param, value)) {
            throw new IllegalArgumentException("'" + value + "' is not a valid value of " + param.getName());
        }
        valuesMap.put(param.getName(), value);
    }

    public String getOptionValue(LFDParameter param) {
        return valuesMap.get(param.getName());
    }

    public FetchConfig copy() {
        FetchConfig copy = new FetchConfig(siteId);
        copy.displayName = displayName;
        copy.parameters = parameters == null ? null : new ArrayList<>(parameters);
        copy.valuesMap = new LinkedHashMap<>(valuesMap);
        copy.filterValuesMap = filterValuesMap == null ? null : new LinkedHashMap<>(filterValuesMap);
        copyTo(copy);
        return copy;
    }

    @Override
    public String toString() {
        return displayName != null ? displayName : siteId;
    }
}
