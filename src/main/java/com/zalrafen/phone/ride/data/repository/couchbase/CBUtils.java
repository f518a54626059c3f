/*
 * Static helpers that read typed values out of Couchbase Lite property maps without throwing on
 * missing or mistyped properties, returning a default or null instead. They also compare two
 * property maps while ignoring the _rev key, and pick a display name for an entity.
 */
package com.zalrafen.phone.ride.data.repository.couchbase;

import com.zalrafen.phone.ride.data.repository.IEntity;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CBUtils {
    /**
     * Accepts a Date or a Long of epoch milliseconds; anything else, an Integer included, gives
     * null.
     */
    public static Date getDate(Map<String, Object> document, String name) {
        Object value = document.get(name);
        Date date = null;
        if (value instanceof Date) {
            date = (Date) value;
        } else if (value instanceof Long) {
            date = new Date((Long) value);
        }
        return date;
    }

    /**
     * Matching is on the exact, case-sensitive constant name. With Status values, "DELETED"
     * matches but "deleted" falls back to defaultValue, as does a missing or non-string property.
     */
    public static <T extends Enum<T>> T getEnum(Map<String, Object> document, T[] values, String name, T defaultValue) {
        T enumType = defaultValue;

        String enumString = getString(document, name, null);
        if (enumString == null) {
            return defaultValue;
        }

        for (T type : values) {
            if (type.name().equals(enumString)) {
                enumType = type;
                break;
            }
        }

        return enumType;
    }

    public static String[] getStringArray(Map<String, Object> document, Enum name, String[] defaultValue) {
        return defaultValue;
    }

    /**
     * Copies a List or Set into a new HashSet, so duplicates collapse: ["a","a","b"] gives {a, b}.
     * Null or any other type gives null.
     */
    public static <K> Set<K> getSet(Map<String, Object> document, String name) {
        Object value = document.get(name);
        Set<K> set = null;
        if (value == null) {
            return null;
        } else {
            set = new HashSet<>();
            if (value instanceof List) {
                set.addAll((List) value);
            } else if (value instanceof Set) {
                set.addAll((Set) value);
            } else {
                return null;
            }
        }

        return set;
    }

    /**
     * Returns the stored map itself, not a copy, so edits to the result change the document map.
     * The cast is unchecked, so wrong key or value types show up only when elements are used.
     */
    public static <K, V> Map<K, V> getMap(Map<String, Object> document, String name) {
        Object value = document.get(name);
        if (value == null) {
            return null;
        } else if (value instanceof Map) {
            Map<K, V> castedValue = (Map<K, V>) value;
            return castedValue;
        }
        return null;
    }

    /**
     * Works like getMap for lists: the stored list itself, with an unchecked cast, or null.
     */
    public static <V> List<V> getList(Map<String, Object> document, String name) {
        Object value = document.get(name);
        if (value == null) {
            return null;
        } else if (value instanceof List) {
            List<V> castedValue = (List<V>) value;
            return castedValue;
        }
        return null;
    }

    /**
     * The maps must be the same size, and every key of the first, except null and _rev, must have
     * an equal value in the second. {_rev:1-a, name:x} and {_rev:2-b, name:x} are equal, but a map
     * without _rev differs in size from one with it and is unequal.
     */
    public static boolean isPropertiesEquals(Map<String, Object> properties1, Map<String, Object> properties2) {
        if (properties1 == properties2) {
            return true;
        }

        if ((properties1 == null) || (properties2 == null)) {
            return false;
        }

        if (properties1.size() != properties2.size()) {
            return false;
        }

        Set<String> keys1 = properties1.keySet();

        for (String key1 : keys1) {

            try {
                if (key1 == null) {
                    continue;
                }

                if (key1.equals("_rev")) {
                    continue;
                }

                Object value1 = properties1.get(key1);
                Object value2 = properties2.get(key1);

                if (!isPropertyEqual(value1, value2)) {
                    return false;
                }
            } catch (Exception ex) {
                // An exception on one key is printed and that key counts as equal.
                ex.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Values of different boxed types are unequal, e.g. Integer 1 and Long 1; nested lists and
     * maps compare through their own equals.
     */
    public static boolean isPropertyEqual(Object value1, Object value2) {
        if (value1 == value2) {
            return true;
        }

        if ((value1 == null) || (value2 == null)) {
            return false;
        }

        return value1.equals(value2);
    }

    public static boolean getBoolean(Map<String, Object> document, String name) {
        return getBoolean(document, name, false);
    }

    /**
     * Only a real Boolean counts; the string "true" gives defaultValue.
     */
    public static boolean getBoolean(Map<String, Object> document, String name, boolean defaultValue) {
        Object value = document.get(name);
        if (value == null) {
            return defaultValue;
        } else if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        return defaultValue;
    }

    public static float getFloat(Map<String, Object> document, String name) {
        return getFloat(document, name, 0.0f);
    }

    /**
     * Takes any Number or a parsable String: 3 gives 3.0f, "1.5" gives 1.5f and "abc" gives
     * defaultValue.
     */
    public static float getFloat(Map<String, Object> document, String name, float defaultValue) {
        Object value = document.get(name);
        if (value == null) {
            return defaultValue;
        } else if (value instanceof Number) {
            return ((Number) value).floatValue();
        } else if (value instanceof String) {
            try {
                return Float.parseFloat(value.toString());
            } catch (NumberFormatException e) {
            }
        }
        return defaultValue;
    }

    public static int getInt(Map<String, Object> document, String name) {
        return getInt(document, name, 0);
    }

    /**
     * Numbers are truncated, so 2.9 gives 2, but the string "2.9" fails Integer.parseInt and gives
     * defaultValue.
     */
    public static int getInt(Map<String, Object> document, String name, int defaultValue) {
        Object value = document.get(name);
        if (value == null) {
            return defaultValue;
        } else if (value instanceof Number) {
            return ((Number) value).intValue();
        } else if (value instanceof String) {
            try {
                return Integer.parseInt(value.toString());
            } catch (NumberFormatException e) {
            }
        }
        return defaultValue;
    }

    public static long getLong(Map<String, Object> document, String name) {
        return getLong(document, name, 0);
    }

    /**
     * Same rules as getInt with long range; a Double 2.9 gives 2.
     */
    public static long getLong(Map<String, Object> document, String name, long defaultValue) {
        Object value = document.get(name);
        if (value == null) {
            return defaultValue;
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof String) {
            try {
                return Long.parseLong(value.toString());
            } catch (NumberFormatException e) {
            }
        }
        return defaultValue;
    }

    public static String getString(Map<String, Object> document, String name) {
        return getString(document, name, null);
    }

    /**
     * Only String values are returned; a number such as 5 gives defaultValue, not "5".
     */
    public static String getString(Map<String, Object> document, String name, String defaultValue) {
        Object value = document.get(name);
        if ((value == null) || !(value instanceof String)) {
            return defaultValue;
        } else if (value instanceof String) {
            return value.toString();
        }
        return defaultValue;
    }

    /**
     * Uses the ride name or the route name for those two entity classes and the id for any other.
     * The entity must not be null, or the getId call throws.
     */
    public static String getHumanReadableIdentifier(IEntity entity) {
        if (entity instanceof CBRideEntity) {
            CBRideEntity ride = (CBRideEntity) entity;
            return ride.getRideName();
        } else if (entity instanceof CBRouteEntity) {
            CBRouteEntity route = (CBRouteEntity) entity;
            return route.getName();
        }

        return entity.getId();
    }
}
