/*
 * Binds JSON by reflection: toJson recurses through write, which handles scalars, arrays,
 * collections and maps itself and hands any other object to writeObject. fromJson parses with
 * org.json into JSONObject and JSONArray trees, and convert rebuilds the requested type, passing
 * each field's generic type down so list and map element types are known. fieldsOf and nameOf
 * serve both directions, so a field's key and position match when writing and reading. No state is
 * kept between calls, and reflection is redone for each object.
 */
package com.zalrafen.shared.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Maps the public instance fields of plain data classes (superclass fields included, static
 * fields skipped) to and from JSON. The JSON key is the field name unless @NameOverride gives
 * another; enum constants are written as their @NameOverride or name. toJson leaves null fields
 * out. fromJson ignores unknown keys and keeps a field's default when its key is missing; a String
 * field takes any JSON value as text, so a nested object stays as its JSON text. A Date is epoch
 * milliseconds. Malformed JSON throws IllegalArgumentException.
 */
public class SimpleGSON {

    /**
     * The JSON key of a field, or the JSON text of an enum constant.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface NameOverride {
        String value();
    }

    /**
     * A String field that already holds JSON text: toJson writes it as it is, without quotes.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface DontQuote {
    }

    /**
     * One buffer is shared by the whole recursion; a null obj gives the text null.
     */
    public String toJson(Object obj) {
        StringBuilder sb = new StringBuilder();
        write(sb, obj);
        return sb.toString();
    }

    /**
     * Null or empty json gives null.
     */
    @SuppressWarnings("unchecked")
    public <T> T fromJson(String json, Class<T> cls) {
        // Blank input is checked before parsing, so whitespace-only text gives null rather than an
        // exception.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        // cls serves as both the raw and the generic type, so a top-level List or Map gets Object
        // items, which become Maps and Lists through plain.
        return (T) convert(parse(json), cls, cls);
    }

    public <T> T fromJson(byte[] json, Class<T> cls) {
        // The bytes are decoded with the platform's default charset.
        return json == null ? null : fromJson(new String(json), cls);
    }

    /**
     * The top-level value under name as text: strings as they are, numbers and booleans as
     * written, objects and arrays as their JSON text; null when missing or null.
     */
    public String getStringByName(String json, String name) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        Object root = parse(json);
        if (!(root instanceof JSONObject)) {
            throw new IllegalArgumentException("Not a JSON object: " + json);
        }
        // opt gives null for a missing key and JSONObject.NULL for an explicit null, and both give
        // null; for {"n":5} and name n the result is "5".
        Object value = ((JSONObject) root).opt(name);
        return (value == null || value == JSONObject.NULL) ? null : value.toString();
    }

    /**
     * True when both are null or both give the same JSON.
     */
    public boolean checkEquality(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // The serialized text is compared, so field order and map iteration order count as well as
        // the values.
        return toJson(a).equals(toJson(b));
    }

    private static Object parse(String json) {
        try {
            // nextValue gives a JSONObject, JSONArray, String, Boolean, Number or JSONObject.NULL;
            // only the first value in the text is read.
            return new JSONTokener(json).nextValue();
        } catch (JSONException e) {
            throw new IllegalArgumentException("Malformed JSON: " + e.getMessage(), e);
        }
    }

    private static String nameOf(Field field) {
        NameOverride override = field.getAnnotation(NameOverride.class);
        return override != null ? override.value() : field.getName();
    }

    private static List<Field> fieldsOf(Class<?> cls) {
        List<Class<?>> hierarchy = new ArrayList<>();
        // Each class goes in at the front, so the topmost superclass comes first and inherited
        // fields are written before the subclass's own.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        List<Field> fields = new ArrayList<>();
        for (Class<?> c : hierarchy) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                // Compiler-added synthetic fields are skipped; setAccessible lets get and set
                // reach a public field whose class is not public.
                if (Modifier.isPublic(mod) && !Modifier.isStatic(mod) && !f.isSynthetic()) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    // ---------------------------------------------------------------- writing

    private void write(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof String || value instanceof Character) {
            sb.append(JSONObject.quote(value.toString()));
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof Enum) {
            sb.append(JSONObject.quote(enumName((Enum<?>) value)));
        } else if (value instanceof Date) {
            // A Date is written as its epoch milliseconds, a bare number, which convert's Date
            // branch reads back.
            sb.append(((Date) value).getTime());
        } else if (value instanceof JSONObject || value instanceof JSONArray) {
            sb.append(value);
        } else if (value.getClass().isArray()) {
            sb.append('[');
            for (int i = 0; i < Array.getLength(value); i++) {
                if (i > 0) sb.append(',');
                write(sb, Array.get(value, i));
            }
            sb.append(']');
        } else if (value instanceof Iterable) {
            sb.append('[');
            boolean first = true;
            for (Object item : (Iterable<?>) value) {
                if (!first) sb.append(',');
                first = false;
                write(sb, item);
            }
            sb.append(']');
        } else if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                // Every key goes through String.valueOf, so a key 7 is written as "7" and a null
                // key as "null".
                sb.append(JSONObject.quote(String.valueOf(e.getKey()))).append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else {
            writeObject(sb, value);
        }
    }

    private void writeObject(StringBuilder sb, Object obj) {
        sb.append('{');
        boolean first = true;
        for (Field f : fieldsOf(obj.getClass())) {
            Object v;
            try {
                v = f.get(obj);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e);
            }
            // A null field is skipped before any comma is written, so it never leaves a stray
            // separator.
            if (v == null) {
                continue;
            }
            if (!first) sb.append(',');
            first = false;
            sb.append(JSONObject.quote(nameOf(f))).append(':');
            // DontQuote takes effect only on String values; any other value is written normally.
            if (v instanceof String && f.isAnnotationPresent(DontQuote.class)) {
                sb.append(v);
            } else {
                write(sb, v);
            }
        }
        sb.append('}');
    }

    private static String enumName(Enum<?> e) {
        try {
            // The constant is looked up as a public field of its declaring class so its
            // NameOverride can be read; getDeclaringClass, unlike getClass, also works for
            // constants with bodies.
            return nameOf(e.getDeclaringClass().getField(e.name()));
        } catch (NoSuchFieldException ex) {
            return e.name();
        }
    }

    // ---------------------------------------------------------------- reading

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object convert(Object value, Class<?> type, Type genericType) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        try {
            if (type == String.class) {
                // Any JSON value becomes text: 12 gives "12" and an object gives its compact JSON.
                return value.toString();
            }
            // Numbers narrow by Java's rules: 3.9 read as int gives 3, 300 read as byte gives 44,
            // and a numeric string such as "42" is parsed as well.
            if (type == int.class || type == Integer.class) return toNumber(value).intValue();
            if (type == long.class || type == Long.class) return toNumber(value).longValue();
            if (type == double.class || type == Double.class) return toNumber(value).doubleValue();
            if (type == float.class || type == Float.class) return toNumber(value).floatValue();
            if (type == short.class || type == Short.class) return toNumber(value).shortValue();
            if (type == byte.class || type == Byte.class) return toNumber(value).byteValue();
            if (type == boolean.class || type == Boolean.class) {
                // A value that is not a Boolean is compared as text, ignoring case: "TRUE" gives
                // true, while the number 1 gives false.
                return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
            }
            if (type.isEnum()) {
                // Text that matches no constant gives null, and that null is then stored,
                // replacing the field's default.
                return enumValue((Class<? extends Enum>) type, value.toString());
            }
            if (type == Date.class) {
                return new Date(toNumber(value).longValue());
            }
            if (type == JSONObject.class) {
                return value instanceof JSONObject ? value : new JSONObject(value.toString());
            }
            if (type == JSONArray.class) {
                return value instanceof JSONArray ? value : new JSONArray(value.toString());
            }
            if (type == Object.class) {
                return plain(value);
            }
            if (type.isArray()) {
                // Items that convert to null are not stored and keep the array's default, 0 for a
                // primitive component; a value that is not a JSON array ends in the
                // ClassCastException catch.
                JSONArray arr = (JSONArray) value;
                Class<?> component = type.getComponentType();
                Object out = Array.newInstance(component, arr.length());
                for (int i = 0; i < arr.length(); i++) {
                    Object item = convert(arr.opt(i), component, component);
                    if (item != null) Array.set(out, i, item);
                }
                return out;
            }
            if (Collection.class.isAssignableFrom(type)) {
                // The declared element type, e.g. Integer for List<Integer>; a raw collection
                // gives Object, so its items go through plain.
                Type itemType = typeArgument(genericType, 0);
                // A concrete class is built through its no-argument constructor; for an interface
                // SortedSet is tested before Set, since every SortedSet is a Set, and anything
                // else, such as List or Collection, gets an ArrayList.
                Collection out = !type.isInterface() ? (Collection) newInstance(type)
                        : SortedSet.class.isAssignableFrom(type) ? new TreeSet()
                        : Set.class.isAssignableFrom(type) ? new LinkedHashSet()
                        : Queue.class.isAssignableFrom(type) ? new LinkedList() : new ArrayList();
                JSONArray arr = (JSONArray) value;
                for (int i = 0; i < arr.length(); i++) {
                    out.add(convert(arr.opt(i), rawClass(itemType), itemType));
                }
                return out;
            }
            if (Map.class.isAssignableFrom(type)) {
                Type valueType = typeArgument(genericType, 1);
                // Only the value type is used and the keys stay the JSON strings; any Map
                // interface gets a HashMap, which keeps no key order.
                Map out = type.isInterface() ? new HashMap() : (Map) newInstance(type);
                JSONObject obj = (JSONObject) value;
                for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    out.put(key, convert(obj.opt(key), rawClass(valueType), valueType));
                }
                return out;
            }
            JSONObject obj = (JSONObject) value;
            Object instance = newInstance(type);
            for (Field f : fieldsOf(type)) {
                String key = nameOf(f);
                // A missing key keeps the value the constructor left, while an explicit null
                // reaches the field unless the field is primitive.
                if (!obj.has(key)) {
                    continue;
                }
                Object v = convert(obj.opt(key), f.getType(), f.getGenericType());
                if (v == null && f.getType().isPrimitive()) {
                    continue;
                }
                f.set(instance, v);
            }
            return instance;
        } catch (JSONException | ClassCastException | IllegalAccessException | NumberFormatException e) {
            // Each nesting level wraps the failure again, so the cause chain leads down to the
            // innermost value that failed.
            throw new IllegalArgumentException("Can't read " + type.getName() + " from " + value, e);
        }
    }

    private static Number toNumber(Object value) {
        // BigDecimal parses trimmed text such as " 12.50 " without losing precision; text that is
        // not a number throws NumberFormatException, which convert catches.
        return value instanceof Number ? (Number) value : new BigDecimal(value.toString().trim());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<? extends Enum> type, String text) {
        // getFields returns only public fields, which includes every enum constant; isEnumConstant
        // filters out any other public field.
        for (Field f : type.getFields()) {
            if (f.isEnumConstant() && nameOf(f).equals(text)) {
                return Enum.valueOf(type, f.getName());
            }
        }
        return null;
    }

    private static Object newInstance(Class<?> type) {
        try {
            // Any no-argument constructor works, private included; a class without one, such as a
            // non-static inner class, gives IllegalArgumentException.
            Constructor<?> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Can't create " + type.getName(), e);
        }
    }

    private static Type typeArgument(Type genericType, int index) {
        // For example Map<String, List<Integer>> with index 1 gives List<Integer>; a raw type or
        // an index out of range gives Object.
        if (genericType instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) genericType).getActualTypeArguments();
            if (index < args.length) {
                return args[index];
            }
        }
        return Object.class;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof WildcardType) {
            // A wildcard is read as its upper bound: ? extends Number gives Number and a plain ?
            // gives Object; type variables and generic arrays fall to Object.
            return rawClass(((WildcardType) type).getUpperBounds()[0]);
        }
        return Object.class;
    }

    /**
     * JSON objects and arrays as Map and List, for fields declared as Object.
     */
    private static Object plain(Object value) throws JSONException {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            // LinkedHashMap keeps the order that keys() yields.
            Map<String, Object> out = new LinkedHashMap<>();
            for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
                String key = keys.next();
                out.put(key, plain(obj.get(key)));
            }
            return out;
        }
        if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                out.add(plain(arr.get(i)));
            }
            return out;
        }
        // Strings, booleans and numbers come back as org.json parsed them.
        return value;
    }
}
