/*
 * Parses a JSON string into plain Java values with Gson's strict streaming reader: objects become
 * insertion-ordered maps, arrays become lists and numbers become BigDecimal, alongside strings,
 * booleans and null. parse drives the recursive value method and requires exactly one top-level
 * object with nothing after it. The token count lives in the instance, and parse builds a new
 * instance on every call.
 */
package io.privovio.protocol;

import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Complete, strict JSON normalization with explicit nesting and token bounds. */
final class BoundedJson {
    private final JsonReader reader;
    private int tokens;

    private BoundedJson(String json) {
        reader = new JsonReader(new StringReader(json));
        reader.setStrictness(Strictness.STRICT);
    }

    static Map<String, Object> parse(String json) throws QdProtocolException {
        BoundedJson parser = new BoundedJson(json);
        try {
            Object value = parser.value(0);
            if (parser.reader.peek() != JsonToken.END_DOCUMENT
                    || !(value instanceof Map<?, ?>)) {
                throw new QdProtocolException("Expected one JSON object");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> result = (Map<String, Object>) value;
            return result;
        } catch (IOException | IllegalStateException | NumberFormatException exception) {
            if (exception instanceof QdProtocolException) {
                throw (QdProtocolException) exception;
            }
            throw new QdProtocolException("Malformed QDLink JSON", exception);
        }
    }

    private Object value(int depth) throws IOException {
        // Depth starts at 0, so 17 nested levels are allowed and an 18th throws. Every value
        // counts toward the 4096 limit, including each array element and each object member, while
        // keys do not.
        if (depth > 16 || ++tokens > 4096) {
            throw new QdProtocolException("JSON complexity limit exceeded");
        }
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                Map<String, Object> object = new LinkedHashMap<>();
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    // Duplicate keys are rejected rather than letting a later value overwrite an
                    // earlier one.
                    if (object.containsKey(name)) {
                        throw new QdProtocolException("Duplicate JSON key: " + name);
                    }
                    object.put(name, value(depth + 1));
                }
                reader.endObject();
                return object;
            case BEGIN_ARRAY:
                List<Object> array = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    array.add(value(depth + 1));
                }
                reader.endArray();
                return array;
            case STRING:
                return reader.nextString();
            case NUMBER:
                // The number's literal text goes to BigDecimal so its value is kept exactly; the
                // length cap bounds that conversion.
                String literal = reader.nextString();
                if (literal.length() > 128) {
                    throw new QdProtocolException("JSON number too long");
                }
                return new BigDecimal(literal);
            case BOOLEAN:
                return reader.nextBoolean();
            case NULL:
                reader.nextNull();
                return null;
            default:
                throw new QdProtocolException("Unexpected JSON token");
        }
    }
}
