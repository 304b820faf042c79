/*
 * Maps a subclass's public instance fields to and from a JSON object by reflection. toJsonObject
 * writes each non-null value, nests PacketBody fields with their class name under "@type", and
 * turns collections into arrays. fromJsonObject reads the supported field types back and uses the
 * "@type" name to create nested bodies. Fields that are absent or null in the JSON keep their
 * current values, and fields of other types are written but never read back. JSON errors reach
 * fromJson's callers as IllegalArgumentException.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * a JSON body made of the public fields of its subclass; a nested body keeps its class under "@type"
 */
public class PacketBody {
    /**
     * Key holding the fully qualified class name of a nested body, used to rebuild it.
     */
    private static final String TYPE = "@type";

    public String toJson() {
        return toJsonObject().toString();
    }

    public void fromJson(String json) {
        try {
            fromJsonObject(new JSONObject(json));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String describe() {
        // Simple class name followed directly by the JSON text.
        return getClass().getSimpleName() + toJson();
    }

    /**
     * Primitive fields are always written, since their boxed values are never null; null
     * references are left out, so on reading they leave the target field unchanged.
     */
    JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            for (Field field : fields()) {
                Object value = field.get(this);
                if (value instanceof PacketBody) {
                    JSONObject nested = ((PacketBody) value).toJsonObject();
                    // The type key sits inside the nested object, beside its own fields, where
                    // fromJsonObject looks for it.
                    nested.put(TYPE, value.getClass().getName());
                    json.put(field.getName(), nested);
                } else if (value instanceof Collection) {
                    // JSONArray wraps each element as it is, so a List<Short> becomes an array of
                    // numbers.
                    json.put(field.getName(), new JSONArray((Collection<?>) value));
                } else if (value != null) {
                    json.put(field.getName(), value);
                }
            }
        } catch (IllegalAccessException | JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    void fromJsonObject(JSONObject json) throws JSONException {
        try {
            for (Field field : fields()) {
                String name = field.getName();
                // Skipping absent and null keys leaves defaults or earlier values in place.
                if (!json.has(name) || json.isNull(name)) {
                    continue;
                }
                Class<?> type = field.getType();
                if (type == int.class) {
                    field.setInt(this, json.getInt(name));
                } else if (type == long.class) {
                    field.setLong(this, json.getLong(name));
                } else if (type == boolean.class) {
                    field.setBoolean(this, json.getBoolean(name));
                } else if (type == String.class) {
                    field.set(this, json.getString(name));
                } else if (PacketBody.class.isAssignableFrom(type)) {
                    JSONObject nested = json.getJSONObject(name);
                    // The nested class must be loadable by this class's loader and have a
                    // no-argument constructor; a reflective failure becomes a JSONException.
                    PacketBody body = Class.forName(nested.getString(TYPE), true, getClass().getClassLoader())
                            .asSubclass(PacketBody.class).getDeclaredConstructor().newInstance();
                    body.fromJsonObject(nested);
                    field.set(this, body);
                } else if (Collection.class.isAssignableFrom(type)) {
                    field.set(this, readCollection(field, json.getJSONArray(name)));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new JSONException(e.toString());
        }
    }

    private static Collection<Object> readCollection(Field field, JSONArray array) throws JSONException {
        // A Set-typed field gets a HashSet, so array order and duplicates are lost; any other
        // collection type gets an ArrayList.
        Collection<Object> items = Set.class.isAssignableFrom(field.getType()) ? new HashSet<>() : new ArrayList<>();
        Type generic = field.getGenericType();
        // Short is the only element type recognised; every other element is read with getString
        // and stored as a String.
        boolean shorts = generic instanceof ParameterizedType
                && ((ParameterizedType) generic).getActualTypeArguments()[0] == Short.class;
        for (int i = 0; i < array.length(); i++) {
            // Example: for ShortGroup.tags, the array [1, 2] reads back as Short 1 and Short 2,
            // through getInt and a cast that keeps the low 16 bits.
            items.add(shorts ? (Object) (short) array.getInt(i) : array.getString(i));
        }
        return items;
    }

    private Collection<Field> fields() {
        Collection<Field> result = new ArrayList<>();
        // getFields includes inherited public fields, so LoginRequestBody also carries every
        // register field; static fields are dropped.
        for (Field field : getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                result.add(field);
            }
        }
        return result;
    }
}
