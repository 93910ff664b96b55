// Stand-in for the outside library org.telnevo.lib (not served by any registry): the option values of the site
// definitions a fetcher was given, keyed "<siteId>.<option name>".
package org.telnevo.lib.linkfetcher.fetcher.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class PluginConfig {

    private final Map<String, String> values = new LinkedHashMap<>();

    public Map<String, String> getValues() {
        return values;
    }
}
