/*
 * Lets Gson write and read back values whose declared type is an interface by storing the runtime
 * class name next to the value's own JSON. serialize builds the two-member wrapper. deserialize
 * reads the name, loads that class and has Gson read the data member as that class.
 */
package org.telnevo.app.objects;

import java.lang.reflect.Type;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * Gson adapter for values declared as an interface: each value is written as
 * {"type": concrete class name, "data": the value's own JSON}, and read back into that class.
 */
public class InterfaceAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T> {

    private static final String TYPE = "type";
    private static final String DATA = "data";

    @Override
    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject wrapper = new JsonObject();
        wrapper.add(TYPE, new JsonPrimitive(src.getClass().getName()));
        // Serializing with the concrete class, not typeOfSrc, makes Gson write that class's own
        // fields.
        wrapper.add(DATA, context.serialize(src, src.getClass()));
        return wrapper;
    }

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject wrapper = json.getAsJsonObject();
        JsonElement typeName = wrapper.get(TYPE);
        // A value stored without the wrapper, such as plain JSON of the object, has no type member
        // and fails here.
        if (typeName == null) {
            throw new JsonParseException("No type recorded for " + typeOfT);
        }
        try {
            // The class must be loadable under the stored name when reading, or the read ends in a
            // JsonParseException.
            Class<?> type = Class.forName(typeName.getAsString());
            return context.deserialize(wrapper.get(DATA), type);
        } catch (ClassNotFoundException e) {
            throw new JsonParseException(e);
        }
    }
}
