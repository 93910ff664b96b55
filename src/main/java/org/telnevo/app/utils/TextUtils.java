package org.telnevo.app.utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Text helpers of the app: splitting pasted text into lines and links, number and size parsing,
 * classpath text and the Java version checks.
 */
public class TextUtils {

    private static final Pattern LINE_BREAK = Pattern.compile("\\r?\\n|\\r");

    /**
     * Java feature versions below this one are reported as outdated.
     */
    private static final int MIN_JAVA_VERSION = 11;

    private TextUtils() {
    }

    /**
     * Trims the link, drops quotes or angle brackets around it and encodes inner spaces.
     */
    public static String cleanUrl(String url) {
        if (url == null) {
            return null;
        }
        String cleaned = url.trim();
        while (cleaned.length() > 1 && isWrapped(cleaned)) {
            cleaned = cleaned.substring(1, cleaned.length() - 1).trim();
        }
        return cleaned.replace(" ", "%20");
    }

    private static boolean isWrapped(String text) {
        char first = text.charAt(0);
        char last = text.charAt(text.length() - 1);
        return (first == '"' && last == '"') || (first == '\'' && last == '\'') || (first == '<' && last == '>');
    }

    /**
     * The distinct non-blank lines of the text, trimmed, in their first order.
     */
    public static Set<String> extractLines(String text) {
        return new LinkedHashSet<>(splitLines(text));
    }

    /**
     * The non-blank trimmed lines of the text. With httpOnly only the lines that are http(s)
     * links are kept.
     */
    public static Collection<String> extractLinks(String text, boolean httpOnly) {
        List<String> links = new ArrayList<>();
        for (String line : splitLines(text)) {
            if (!httpOnly || isHttpLink(line)) {
                links.add(cleanUrl(line));
            }
        }
        return links;
    }

    private static boolean isHttpLink(String text) {
        String lower = text.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * The feature version of the running Java, e.g. 8 for "1.8" and 17 for "17"; 0 if unknown.
     */
    public static int getCurrentVersion() {
        String spec = System.getProperty("java.specification.version");
        if (spec == null) {
            return 0;
        }
        if (spec.startsWith("1.")) {
            spec = spec.substring(2);
        }
        int dot = spec.indexOf('.');
        if (dot >= 0) {
            spec = spec.substring(0, dot);
        }
        return parseIntOrDefault(spec, 0);
    }

    public static boolean isJavaOutdated() {
        return getCurrentVersion() < MIN_JAVA_VERSION;
    }

    /**
     * Null is not a valid regex.
     */
    public static boolean isValidRegex(String regex) {
        if (regex == null) {
            return false;
        }
        try {
            Pattern.compile(regex);
            return true;
        } catch (PatternSyntaxException ex) {
            return false;
        }
    }

    /**
     * Null, blank or text that is not an int gives the default.
     */
    public static int parseIntOrDefault(String text, int defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * A size count as typed (the unit is chosen separately). Throws NumberFormatException for
     * text that is not a whole number.
     */
    public static long parseSize(String text) {
        if (text == null) {
            throw new NumberFormatException("No size given");
        }
        return Long.parseLong(text.trim());
    }

    /**
     * Reads a UTF-8 text resource from the classpath, e.g. "/licenses/Licenses.txt".
     */
    public static String readText(String resourcePath) throws IOException {
        try (InputStream in = TextUtils.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new IOException("Resource not found: " + resourcePath);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * "SimpleClassName[field=value,...]" over the non-static fields of the object's class and its
     * superclasses.
     */
    public static String reflectionToString(Object object) {
        if (object == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(object.getClass().getSimpleName()).append('[');
        boolean first = true;
        for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                Object value;
                try {
                    field.setAccessible(true);
                    value = field.get(object);
                } catch (ReflectiveOperationException | RuntimeException ex) {
                    value = "?";
                }
                if (!first) {
                    sb.append(',');
                }
                sb.append(field.getName()).append('=').append(value);
                first = false;
            }
        }
        return sb.append(']').toString();
    }

    /**
     * The non-blank lines of the text, trimmed. Null gives an empty list.
     */
    public static List<String> splitLines(String text) {
        List<String> lines = new ArrayList<>();
        if (text == null) {
            return lines;
        }
        for (String line : LINE_BREAK.split(text)) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                lines.add(trimmed);
            }
        }
        return lines;
    }

    /**
     * One link per non-blank line, each cleaned with cleanUrl. Null gives an empty list.
     */
    public static List<String> splitLinks(String text) {
        List<String> links = new ArrayList<>();
        for (String line : splitLines(text)) {
            links.add(cleanUrl(line));
        }
        return links;
    }

    /**
     * Lenient parse: null or text that is not a long gives -1.
     */
    public static long toLong(String text) {
        if (text == null) {
            return -1;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }
}
