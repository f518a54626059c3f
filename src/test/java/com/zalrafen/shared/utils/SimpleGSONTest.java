/*
 * Runs SimpleGSON's fromJson, toJson, checkEquality and getStringByName on the app's data classes,
 * using JSON shaped as the server and the glasses send it. The cases cover nested objects and
 * numbers arriving in String fields, name overrides on fields and enum constants, arrays and
 * lists, null and empty input, and which fields are serialized. Each test parses, often serializes
 * again and parses the result back, so both directions must agree on key names.
 */
package com.zalrafen.shared.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrafen.phone.ride.data.server.stats.StatsData;
import com.zalrafen.shared.data.training.WorkoutStepGroup;
import com.zalrafen.shared.data.userdata.EvsGeneralServerResponse;
import com.zalrafen.shared.data.userdata.EvsRoutesInfo;
import com.zalrafen.shared.data.userdata.EvsUserData;
import com.zalrafen.shared.data.userdata.ScreensInfo;
import com.zalrafen.shared.events.fromGlasses.OutMsgType;
import com.zalrafen.shared.events.toGlasses.LocationEvent;
import com.zalrafen.shared.events.toGlasses.RetransmitMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * SimpleGSON on the app's own data classes, with JSON shaped as the server and the glasses send it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SimpleGSONTest {

    /**
     * JUnit makes a new test instance for each test method, so no parser state carries over
     * between tests.
     */
    private final SimpleGSON gson = new SimpleGSON();

    /**
     * The profile is meant to cover several cases at once: __v is a number headed for a String
     * field, screensInfo is a nested object, appDetails is an array, and there is a google entry
     * but no facebook one.
     */
    private static final String PROFILE = "{\"_id\":\"u1\",\"firstName\":\"Dana\",\"email\":\"dana@example.com\",\"__v\":0,"
            + "\"screensInfo\":{\"centerTextSize\":\"64\",\"layoutsConfig\":[{\"id\":\"cior\",\"arch_size\":\"24\"}],"
            + "\"screens\":[{\"name\":\"Default\",\"center\":\"0\"},{\"name\":\"Climb\",\"center\":\"3\"}]},"
            + "\"bikeDetails\":{\"bikeName\":\"Road\",\"wheelCircumference\":\"2105\"},\"google\":{\"id\":\"g-1\"},"
            + "\"address\":{\"city\":\"Lyon\"},\"appDetails\":[{\"deviceId\":\"abc123\"},{\"deviceId\":\"def456\",\"glassesName\":\"G1\"}],"
            + "\"preferences\":{\"units\":\"metric\",\"temperatureUnits\":\"C\"},\"nickname\":\"not a field\"}";

    @Test
    public void userProfileKeepsNestedObjectsAsTextAndRoundTrips() {
        EvsUserData user = gson.fromJson(PROFILE, EvsUserData.class);
        assertEquals("Dana", user.firstName);
        // The number 0 reaches the String field as its text "0".
        assertEquals("0", user.__v);
        // The address is read with optString, so it holds the parsed object rather than its text.
        assertEquals("Lyon", user.address.optString("city"));
        assertEquals("def456", user.appDetails[1].deviceId);
        assertEquals("metric", user.preferences.units);
        // A key that is absent from the JSON leaves its field null.
        assertTrue(user.google != null && user.facebook == null);

        // screensInfo is a String field that got an object: it keeps the JSON text, as ZalrafenApi re-parses it
        ScreensInfo screens = gson.fromJson(user.screensInfo, ScreensInfo.class);
        assertEquals("Climb", screens.screens[1].name);
        assertEquals("24", screens.layoutsConfig[0].arch_size);

        // Round trip: whatever toJson writes, fromJson must read back into equal values.
        EvsUserData again = gson.fromJson(gson.toJson(user), EvsUserData.class);
        assertTrue(gson.checkEquality(user, again));
        // Changing a value inside preferences makes checkEquality fail, so it compares nested
        // values and not only top-level references.
        again.preferences.units = "imperial";
        assertFalse(gson.checkEquality(user, again));
    }

    @Test
    public void nameOverridesOnFieldsAndEnumConstants() throws Exception {
        String server = "{\"month\":5,\"year\":2019,\"rides\":12,\"hr_avg\":{\"avg\":131,\"rides\":10,\"total\":1310},"
                + "\"speed_avg_moving_time_kph\":{\"avg\":27.5,\"rides\":12,\"total\":330},"
                + "\"total_distance_meters\":{\"avg\":40210.5,\"rides\":12,\"total\":482526},\"max\":{\"hr_max\":181,\"speed_max_kph\":61.2}}";
        // The server's snake_case keys, such as hr_avg, land in the camelCase fields hrAvg and the
        // others.
        StatsData stats = gson.fromJson(server, StatsData.class);
        assertEquals(131, stats.hrAvg.avg);
        assertEquals(27.5, stats.speedAvgMovingTimeKph.avg, 1e-9);
        // The integer total 482526 is read into a floating-point field.
        assertEquals(482526.0, stats.totalDistanceMeters.total, 1e-9);
        assertEquals(181, stats.max.hrMax);

        // AccountManager caches the stats as toJson and reads them back
        JSONObject cached = new JSONObject(gson.toJson(stats));
        // toJson writes the override names back out (hr_avg, not hrAvg), which is what lets the
        // cached text be parsed again on the following lines.
        assertEquals(1310, cached.getJSONObject("hr_avg").getInt("total"));
        assertFalse(cached.has("hrAvg"));
        assertEquals(61.2, gson.fromJson(cached.toString(), StatsData.class).max.speedMaxKph, 1e-9);

        RetransmitMessage retransmit = new RetransmitMessage();
        retransmit.type = OutMsgType.keyValue;
        // The enum constant keyValue is written as "kv" and read back to the same constant.
        String json = gson.toJson(retransmit);
        assertEquals("kv", new JSONObject(json).getString("type"));
        assertEquals(OutMsgType.keyValue, gson.fromJson(json, RetransmitMessage.class).type);
    }

    @Test
    public void arraysListsAndEmptyInput() {
        String steps = "[{\"repeatCount\":2,\"data\":[{\"duration\":{\"timeSec\":300},\"intensityRange\":{\"from\":120,\"to\":140},\"stepType\":\"warmup\"}]},"
                + "{\"repeatCount\":1,\"data\":[]}]";
        // The top-level JSON array is parsed directly into WorkoutStepGroup[].
        WorkoutStepGroup[] groups = gson.fromJson(steps, WorkoutStepGroup[].class);
        // CBWorkoutEntity stores the steps with toJson and reads them back with fromJson
        groups = gson.fromJson(gson.toJson(groups), WorkoutStepGroup[].class);
        assertEquals(2, groups.length);
        assertEquals(140f, groups[0].data[0].getIntensityRange().getTo(), 0f);
        assertEquals(300f, groups[0].data[0].duration.timeSec, 0f);
        // An empty JSON array gives a zero-length array, not null.
        assertEquals(0, groups[1].data.length);

        // The transactionId 1234567890123 does not fit in an int, so it needs the long field.
        // routes is a List, and the second route has no onGlasses key.
        EvsRoutesInfo routes = gson.fromJson("{\"transactionId\":1234567890123,\"routes\":[{\"_id\":\"r1\",\"onGlasses\":true},{\"_id\":\"r2\"}]}", EvsRoutesInfo.class);
        assertEquals(1234567890123L, routes.transactionId);
        assertEquals("r2", routes.routes.get(1)._id);
        assertTrue(routes.routes.get(0).onGlasses);

        // Both null and empty input return null instead of throwing.
        assertNull(gson.fromJson((String) null, WorkoutStepGroup[].class));
        assertNull(gson.fromJson("", WorkoutStepGroup[].class));
    }

    @Test
    public void getStringByNameGivesTextOfAnyValue() {
        String content = "{\"transactionId\":1234567890123,\"accessToken\":\"a.b.c\",\"dta\":{\"result\":true}}";
        // getStringByName returns the text of a value: a number as its digits, a string without
        // quotes, an object as compact JSON, and null for a missing key.
        assertEquals(1234567890123L, Long.parseLong(gson.getStringByName(content, "transactionId")));
        assertEquals("a.b.c", gson.getStringByName(content, "accessToken"));
        assertEquals("{\"result\":true}", gson.getStringByName(content, "dta"));
        assertNull(gson.getStringByName(content, "refreshToken"));

        // the glasses' envelope: an object content reaches a String field as its text
        EvsGeneralServerResponse response = gson.fromJson("{\"result\":\"ok\",\"content\":{\"free\":12}}", EvsGeneralServerResponse.class);
        assertEquals("{\"free\":12}", response.content);
    }

    @Test
    public void staticFieldsAreSkippedAndSuperclassFieldsKept() throws Exception {
        LocationEvent location = new LocationEvent();
        location.mLatitude = 45.75;
        // mLatitude is written under the key "lat".
        JSONObject json = new JSONObject(gson.toJson(location));
        assertEquals(45.75, json.getDouble("lat"), 0);
        // The static members CREATOR and enumVals are left out of the output.
        assertFalse(json.has("CREATOR"));
        assertFalse(json.has("enumVals"));

        // Both keys are read into fields of ScreensInfo, including any it inherits.
        ScreensInfo screens = gson.fromJson("{\"firstName\":\"Dana\",\"darkColor\":\"#000000\"}", ScreensInfo.class);
        assertEquals("Dana", screens.firstName);
        assertEquals("#000000", screens.darkColor);
    }
}
