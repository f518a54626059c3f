package com.zalrafen.phone.ride.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The catalogue of what a ride screen can show, read from the server's JSON: a "categories" array
 * of categories, each with its fields. It is also cached as SimpleGSON JSON of this class.
 */
public class RideScreenConfiguration {

    public List<RideScreenCategory> categoriesList;

    /**
     * Leaves categoriesList null; only the JSON constructor fills it.
     */
    public RideScreenConfiguration() {
    }

    public RideScreenConfiguration(JSONObject configuration) throws JSONException {
        // Throws JSONException when "categories" is missing or is not an array; an empty array
        // gives an empty list.
        JSONArray categories = configuration.getJSONArray("categories");
        categoriesList = new ArrayList<>();
        for (int i = 0; i < categories.length(); i++) {
            categoriesList.add(new RideScreenCategory(categories.getJSONObject(i)));
        }
    }

    public List<RideScreenCategory> getCategoriesList() {
        return categoriesList;
    }
}
