package com.zalrafen.phone.ride.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RideScreenCategory {

    public String name;
    public String icon;
    public String tag;
    public List<RideScreenField> fieldsList;
    /**
     * Leaves every field null.
     */
    public RideScreenCategory(){}


    public RideScreenCategory(JSONObject category) {

        // Expects "name", "icon", "tag" and a "fields" object whose values are field definitions
        try {
            name = category.getString("name");
            icon = category.getString("icon");
            tag = category.getString("tag");
            JSONObject fieldsJson = category.getJSONObject("fields");
            Iterator<String> keys = fieldsJson.keys();
            fieldsList = new ArrayList<>();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each value must be a JSON object; any other value throws JSONException and stops
                // the loop.
                fieldsList.add(new RideScreenField(fieldsJson.getJSONObject(key)));
            }

        } catch (JSONException e) {
            // Errors are only printed; fields after the failing point stay null, e.g. a missing
            // "tag" leaves tag and fieldsList null.
            e.printStackTrace();
        }
    }

    public List<RideScreenField> getFieldsList() {
        return fieldsList;
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getTag() {
        return tag;
    }
}
