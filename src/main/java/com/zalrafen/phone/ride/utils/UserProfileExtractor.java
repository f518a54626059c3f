package com.zalrafen.phone.ride.utils;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Lays the signed-in user's stored profile out for the profile screen: the plain values at the top
 * in a first section named "user", then one section per nested object with its plain values. Keys
 * stay as the server names them; lists are left out.
 */
public class UserProfileExtractor {

    public static class Cat {
        public String name;
        public ArrayList<Kvp> values = new ArrayList<>();

        public Cat(String name) {
            this.name = name;
        }
    }

    public static class Kvp {
        public String key;
        public String value;

        public Kvp(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Empty when no user data is stored. Otherwise "user" always comes first, even when it ends up
     * with no plain values, and nested sections follow in the order keys() yields them.
     */
    public static ArrayList<Cat> extractUserData(Activity activity) {
        ArrayList<Cat> sections = new ArrayList<>();
        JSONObject user = ZalrafenApi.getRawUserData(activity);
        if (user == null) {
            return sections;
        }
        Cat top = new Cat("user");
        sections.add(top);
        Iterator<String> keys = user.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = user.opt(key);
            if (value instanceof JSONObject) {
                sections.add(extractSection(key, (JSONObject) value));
            } else if (!(value instanceof JSONArray)) {
                // A JSON null arrives as JSONObject.NULL and shows as the text "null"; numbers and
                // booleans show in string form, e.g. true as "true".
                top.values.add(new Kvp(key, String.valueOf(value)));
            }
        }
        return sections;
    }

    /**
     * Goes only one level deep: objects and lists inside a nested object are dropped.
     */
    private static Cat extractSection(String name, JSONObject object) {
        Cat section = new Cat(name);
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.opt(key);
            if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
                section.values.add(new Kvp(key, String.valueOf(value)));
            }
        }
        return section;
    }
}
