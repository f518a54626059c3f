/*
 * Part of the Couchbase Lite 1.x stand-in (see Manager for why the replacement exists): the JSON work
 * Couchbase Lite does when it stores properties and index keys, and its key collation.
 * - Saving is a JSON round trip: dates become epoch millis, enums their names, sets and arrays lists,
 *   floats come back as doubles, whole numbers as Integer or Long; maps and lists handed out are
 *   read-only.
 * - Collation: null < false < true < numbers (by value) < strings < arrays (element by element, a
 *   shorter prefix first) < objects (by sorted key, then value). Strings compare case-insensitively
 *   first, then lower case before upper case, then by code unit.
 */
package com.couchbase.lite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Json {
    private Json() {
    }

    /** Java value to its org.json form; throws IllegalArgumentException for what JSON can't hold. */
    static Object toJson(Object value) {
        if (value == null) return JSONObject.NULL;
        if (value instanceof String || value instanceof Boolean || value instanceof Number) return value;
        if (value instanceof Character) return value.toString();
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Date) return ((Date) value).getTime();
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                try {
                    object.put(String.valueOf(e.getKey()), toJson(e.getValue()));
                } catch (JSONException ex) {
                    throw new IllegalArgumentException(ex);
                }
            }
            return object;
        }
        JSONArray array = new JSONArray();
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) array.put(toJson(o));
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) array.put(toJson(Array.get(value, i)));
        } else {
            throw new IllegalArgumentException("not a JSON value: " + value.getClass().getName());
        }
        return array;
    }

    /** org.json value to plain read-only Java: Map, List, String, Boolean, Number or null. */
    static Object fromJson(Object json) throws JSONException {
        if (json == null || json == JSONObject.NULL) return null;
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return Collections.unmodifiableMap(map);
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) list.add(fromJson(array.get(i)));
            return Collections.unmodifiableList(list);
        }
        return json;
    }

    /** The value as it reads back after being written out as JSON text. */
    static Object roundTrip(Object value) throws CouchbaseLiteException {
        try {
            JSONArray wrapper = new JSONArray();
            wrapper.put(toJson(value));
            return fromJson(new JSONArray(wrapper.toString()).get(0));
        } catch (JSONException | IllegalArgumentException e) {
            throw new CouchbaseLiteException("cannot store as JSON: " + e.getMessage(), e);
        }
    }

    static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return ra < rb ? -1 : 1;
        switch (ra) {
            case 3:
                return compareNumbers((Number) a, (Number) b);
            case 4:
                return compareStrings((String) a, (String) b);
            case 5:
                return compareLists((List<?>) a, (List<?>) b);
            case 6:
                return compareMaps((Map<?, ?>) a, (Map<?, ?>) b);
            default:
                return 0;
        }
    }

    private static int rank(Object o) {
        if (o == null) return 0;
        if (o instanceof Boolean) return (Boolean) o ? 2 : 1;
        if (o instanceof Number) return 3;
        if (o instanceof String) return 4;
        if (o instanceof List) return 5;
        return 6;
    }

    private static int compareNumbers(Number a, Number b) {
        boolean whole = (a instanceof Integer || a instanceof Long) && (b instanceof Integer || b instanceof Long);
        if (whole) return Long.compare(a.longValue(), b.longValue());
        double x = a.doubleValue(), y = b.doubleValue();
        return x < y ? -1 : (x > y ? 1 : 0);
    }

    static int compareStrings(String a, String b) {
        int n = Math.min(a.length(), b.length());
        for (int i = 0; i < n; i++) {
            char x = Character.toLowerCase(a.charAt(i)), y = Character.toLowerCase(b.charAt(i));
            if (x != y) return x < y ? -1 : 1;
        }
        if (a.length() != b.length()) return a.length() < b.length() ? -1 : 1;
        for (int i = 0; i < n; i++) {
            char x = a.charAt(i), y = b.charAt(i);
            if (x != y) {
                if (Character.isLowerCase(x) != Character.isLowerCase(y)) return Character.isLowerCase(x) ? -1 : 1;
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static int compareLists(List<?> a, List<?> b) {
        int n = Math.min(a.size(), b.size());
        for (int i = 0; i < n; i++) {
            int c = compare(a.get(i), b.get(i));
            if (c != 0) return c;
        }
        return Integer.compare(a.size(), b.size());
    }

    private static int compareMaps(Map<?, ?> a, Map<?, ?> b) {
        Iterator<? extends Map.Entry<String, ?>> x = sorted(a).entrySet().iterator();
        Iterator<? extends Map.Entry<String, ?>> y = sorted(b).entrySet().iterator();
        while (x.hasNext() && y.hasNext()) {
            Map.Entry<String, ?> ex = x.next(), ey = y.next();
            int c = compareStrings(ex.getKey(), ey.getKey());
            if (c == 0) c = compare(ex.getValue(), ey.getValue());
            if (c != 0) return c;
        }
        return x.hasNext() ? 1 : (y.hasNext() ? -1 : 0);
    }

    private static Map<String, Object> sorted(Map<?, ?> map) {
        Map<String, Object> sorted = new TreeMap<>(Json::compareStrings);
        for (Map.Entry<?, ?> e : map.entrySet()) sorted.put(String.valueOf(e.getKey()), e.getValue());
        return sorted;
    }
}
