// Stand-in for the outside library org.telnevo.lib (not served by any registry): JSON helpers on Gson
// (object <-> JSON text or stream, JSON detection, URLs inside JSON values).
package org.telnevo.lib.utils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.ToNumberPolicy;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import org.telnevo.lib.exceptions.SerializationException;

public class JsonUtils {

    /** Shared settings: whole numbers read into Object/Map slots become Long, URLs are not HTML-escaped. */
    static GsonBuilder builder() {
        return new GsonBuilder()
                .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
                .disableHtmlEscaping();
    }

    static final Gson GSON = builder().create();

    private JsonUtils() {
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /**
     * Writes object as JSON with the given Gson type adapters (key = type, value = adapter).
     * Stream failures are IOExceptions; anything the adapters or Gson reject is a SerializationException.
     */
    public static void toJson(Object object, Writer writer, Map<Type, Object> typeAdapters)
            throws IOException, SerializationException {
        try {
            create(typeAdapters).toJson(object, writer);
            writer.flush();
        } catch (JsonIOException e) {
            throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e);
        } catch (RuntimeException e) {
            throw new SerializationException("Could not write " + object.getClass().getName() + " as JSON", e);
        }
    }

    /** Reads a T from JSON with the given Gson type adapters (key = type, value = adapter). */
    public static <T> T fromJson(Reader reader, Class<T> type, Map<Type, Object> typeAdapters)
            throws IOException, SerializationException {
        try {
            return create(typeAdapters).fromJson(reader, type);
        } catch (JsonIOException e) {
            throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e);
        } catch (JsonParseException | IllegalStateException | ClassCastException e) {
            throw new SerializationException("Could not read " + type.getName() + " from JSON", e);
        }
    }

    /** True when the whole text is one strictly valid JSON object or array. */
    public static boolean isJson(String text) {
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        if (!(trimmed.startsWith("{") || trimmed.startsWith("["))) {
            return false;
        }
        try (JsonReader reader = new JsonReader(new StringReader(trimmed))) {
            reader.setStrictness(Strictness.STRICT);
            GSON.getAdapter(JsonElement.class).read(reader);
            return reader.peek() == JsonToken.END_DOCUMENT;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** Every http(s)/ftp URL found in the string values of the JSON text, in document order. */
    public static Collection<String> extractLinks(String json) {
        List<String> links = new ArrayList<>();
        collectLinks(JsonParser.parseString(json), links);
        return links;
    }

    private static void collectLinks(JsonElement element, List<String> links) {
        if (element.isJsonObject()) {
            element.getAsJsonObject().entrySet().forEach(e -> collectLinks(e.getValue(), links));
        } else if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(e -> collectLinks(e, links));
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            links.addAll(LinkUtils.extractLinks(element.getAsString(), null));
        }
    }

    private static Gson create(Map<Type, Object> typeAdapters) {
        GsonBuilder builder = builder();
        if (typeAdapters != null) {
            typeAdapters.forEach(builder::registerTypeAdapter);
        }
        return builder.create();
    }
}
