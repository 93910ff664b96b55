// Stand-in for the outside library org.telnevo.lib (not served by any registry): evaluates a JSON path against a
// JSON text with Gson: "$" (optional) then ".name", "['name']", "[index]" (negative counts from
// the end), "[*]" or ".*", and "..name" (any depth). Texts are returned as is, other values as JSON.
// In test mode a bad path or JSON is an IllegalArgumentException; otherwise it gives no results.
package org.telnevo.lib.linkfetcher.json;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;

public class JsonPathNavigator {

    private boolean testMode;

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public List<String> navigate(String path, String json) {
        try {
            JsonReader reader = new JsonReader(new StringReader(json == null ? "" : json));
            reader.setStrictness(Strictness.LENIENT);
            List<JsonElement> current = new ArrayList<>();
            current.add(JsonParser.parseReader(reader));
            for (Step step : parse(path.trim())) {
                List<JsonElement> next = new ArrayList<>();
                for (JsonElement e : current) {
                    step.apply(e, next);
                }
                current = next;
            }
            List<String> out = new ArrayList<>();
            for (JsonElement e : current) {
                out.add(e.isJsonPrimitive() ? e.getAsString() : e.toString());
            }
            return out;
        } catch (RuntimeException e) {
            if (testMode) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
            return Collections.emptyList();
        }
    }

    /** One step of a path: a key ("*" for all), an index, or a key searched at any depth. */
    private static final class Step {

        final String key;
        final Integer index;
        final boolean deep;

        Step(String key, Integer index, boolean deep) {
            this.key = key;
            this.index = index;
            this.deep = deep;
        }

        void apply(JsonElement e, List<JsonElement> out) {
            if (deep) {
                collectDeep(e, out);
                return;
            }
            select(e, out);
        }

        private void select(JsonElement e, List<JsonElement> out) {
            if (index != null) {
                if (e.isJsonArray()) {
                    JsonArray a = e.getAsJsonArray();
                    int i = index < 0 ? a.size() + index : index;
                    if (i >= 0 && i < a.size()) {
                        out.add(a.get(i));
                    }
                }
            } else if ("*".equals(key)) {
                if (e.isJsonArray()) {
                    e.getAsJsonArray().forEach(out::add);
                } else if (e.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                        out.add(m.getValue());
                    }
                }
            } else if (e.isJsonObject() && e.getAsJsonObject().has(key)) {
                out.add(e.getAsJsonObject().get(key));
            }
        }

        private void collectDeep(JsonElement e, List<JsonElement> out) {
            select(e, out);
            if (e.isJsonObject()) {
                JsonObject o = e.getAsJsonObject();
                for (Map.Entry<String, JsonElement> m : o.entrySet()) {
                    collectDeep(m.getValue(), out);
                }
            } else if (e.isJsonArray()) {
                for (JsonElement c : e.getAsJsonArray()) {
                    collectDeep(c, out);
                }
            }
        }
    }

    private static List<Step> parse(String path) {
        List<Step> steps = new ArrayList<>();
        int i = path.startsWith("$") ? 1 : 0;
        boolean first = true;
        while (i < path.length()) {
            char c = path.charAt(i);
            boolean deep = false;
            if (c == '.') {
                i++;
                if (i < path.length() && path.charAt(i) == '.') {
                    deep = true;
                    i++;
                }
            } else if (c != '[' && !first) {
                throw new IllegalArgumentException("Unexpected '" + c + "' at " + i + " in path " + path);
            }
            first = false;
            if (i < path.length() && path.charAt(i) == '[') {
                int end = path.indexOf(']', i);
                if (end < 0) {
                    throw new IllegalArgumentException("Missing ']' in path " + path);
                }
                String inner = path.substring(i + 1, end).trim();
                i = end + 1;
                if (inner.equals("*")) {
                    steps.add(new Step("*", null, deep));
                } else if (inner.startsWith("'") || inner.startsWith("\"")) {
                    steps.add(new Step(inner.substring(1, inner.length() - 1), null, deep));
                } else {
                    try {
                        steps.add(new Step(null, Integer.parseInt(inner), deep));
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Bad index [" + inner + "] in path " + path);
                    }
                }
            } else {
                int start = i;
                while (i < path.length() && path.charAt(i) != '.' && path.charAt(i) != '[') {
                    i++;
                }
                String name = path.substring(start, i).trim();
                if (name.isEmpty()) {
                    throw new IllegalArgumentException("Empty name at " + start + " in path " + path);
                }
                steps.add(new Step(name, null, deep));
            }
        }
        return steps;
    }
}
