// Stand-in for the outside library org.telnevo.lib (not served by any registry): text and JSON helpers
// (Gson object <-> JSON text, JSON bean files, JSON string escapes, readable dumps of links).
package org.telnevo.lib.utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import org.apache.commons.io.FileUtils;
import org.telnevo.lib.linkfetcher.WebLink;

public class TextUtils {

    /** Files are written indented so they stay readable; in-memory JSON is compact. */
    private static final Gson FILE_GSON = JsonUtils.builder().setPrettyPrinting().create();
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() { }.getType();
    /** A JSON escape: backslash followed by one of "\/bfnrt or a uXXXX code. */
    private static final Pattern ESCAPE = Pattern.compile("\\\\([\"\\\\/bfnrt]|u[0-9a-fA-F]{4})");

    private TextUtils() {
    }

    public static String toJson(Object object) {
        return JsonUtils.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return JsonUtils.GSON.fromJson(json, type);
    }

    /** Parses a JSON object into a map; whole numbers come back as Long, others as Double. */
    public static Map<String, Object> jsonToMap(String json) {
        return JsonUtils.GSON.fromJson(json, MAP_TYPE);
    }

    /** Reads a bean saved by writeToFile. */
    public static <T> T readFromFile(File file, Class<T> type) throws IOException {
        String json = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        try {
            return FILE_GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            throw new IOException("Not a valid " + type.getSimpleName() + " file: " + file, e);
        }
    }

    /** Saves a bean as a JSON file (UTF-8). */
    public static void writeToFile(Object object, File file) throws IOException {
        FileUtils.writeStringToFile(file, FILE_GSON.toJson(object), StandardCharsets.UTF_8);
    }

    /** True when the text holds at least one JSON string escape (backslash plus one of "\\/bfnrt, or a uXXXX code). */
    public static boolean isEscaped(String text) {
        return text != null && ESCAPE.matcher(text).find();
    }

    /** Replaces the JSON string escapes in text by the characters they stand for. */
    public static String unescape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\' || i + 1 >= text.length()) {
                out.append(c);
                continue;
            }
            char next = text.charAt(++i);
            switch (next) {
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    if (i + 4 < text.length() && text.substring(i + 1, i + 5).matches("[0-9a-fA-F]{4}")) {
                        out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                        i += 4;
                    } else {
                        out.append('\\').append(next);
                    }
                    break;
                default: out.append(next); // \" \\ \/ and any other escaped character
            }
        }
        return out.toString();
    }

    /**
     * All fields of the link, one "name=value" line each; nested maps and lists give dotted and
     * indexed names, e.g. "properties.CustomFileName=a.jpg".
     */
    public static String toPropertiesString(WebLink link) {
        StringBuilder out = new StringBuilder();
        appendProperties(out, "", JsonUtils.GSON.toJsonTree(link));
        return out.toString();
    }

    private static void appendProperties(StringBuilder out, String name, JsonElement element) {
        if (element.isJsonObject()) {
            element.getAsJsonObject().entrySet().forEach(e ->
                    appendProperties(out, name.isEmpty() ? e.getKey() : name + "." + e.getKey(), e.getValue()));
        } else if (element.isJsonArray()) {
            for (int i = 0; i < element.getAsJsonArray().size(); i++) {
                appendProperties(out, name + "[" + i + "]", element.getAsJsonArray().get(i));
            }
        } else if (!element.isJsonNull()) {
            out.append(name).append('=').append(element.getAsString()).append('\n');
        }
    }

    /**
     * Prepares a link for a readable JSON export. This replacement's WebLink keeps every field in
     * plain form, so there is nothing to expand.
     */
    public static void expandCompressedFields(WebLink link) {
    }
}
