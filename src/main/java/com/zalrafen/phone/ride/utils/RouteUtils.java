/*
 * Loads route geometry from files on disk into LatLng arrays for map display. A ride's route is
 * read from "<rideId>_reduced.geojson" in the server rides directory, always as GeoJSON. A route
 * entity's file name is taken from the last segment of its URL and read from the default routes
 * directory. Reduced route files are parsed as GeoJSON and full ones as CSV lines of "lat,lon".
 * All paths end in routeUrlToCoordinates, which returns null for a missing file or a failed parse.
 * With the reverse flag set, it stops after the first valid point.
 */
package com.zalrafen.phone.ride.utils;

import android.content.Context;
import android.util.Log;

import com.zalrafen.phone.ride.data.repository.IRideEntity;
import com.zalrafen.phone.ride.data.repository.IRouteEntity;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteUtils {
    public static String generateRideReducedRouteFilename(IRideEntity ride) {
        return generateRideReducedRouteFilename(ride.getRideId());
    }

    /**
     * Generate the filename from a route ID.
     * Reduced route file name has the format: "route_id"_reduced.geojson
     */
    public static String generateRideReducedRouteFilename(String routeId) {

        return routeId + "_reduced.geojson";
    }

    /**
     * Always reads the reduced file as GeoJSON from the server rides directory; with isReverse
     * true only the first point is returned.
     */
    public static LatLng[] rideToCoordinates(Context context, IRideEntity ride, boolean isReverse) {

        String file = generateRideReducedRouteFilename(ride.getRideId());

        String fileName = file;
        try {
            // Percent-decodes the name, e.g. "a%20b" becomes "a b", and URLDecoder also turns '+'
            // into a space. If the charset name is rejected, the undecoded name is used.
            fileName = URLDecoder.decode(file, Charset.defaultCharset().name());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return routeUrlToCoordinates(FileUtils.getServerRidesDir(context) + fileName, true, isReverse);
    }


    /**
     * @param context     context used to resolve the routes directory
     * @param reversePath if true, only the first coordinate is returned
     */
    public static LatLng[] routeToCoordinates(Context context, IRouteEntity r, boolean isReduced, boolean reversePath) {

        String routeUrl = isReduced ? r.getReducedRouteUrl() : r.getRouteUrl();
        // Returns null when the entity has no URL of the requested kind.
        if  (routeUrl==null) return null;
        // Takes the text after the last '/', e.g. "x/routes/r%201.csv" gives "r%201.csv"; with no
        // '/', lastIndexOf gives -1 and the whole string is kept.
        String fileName = routeUrl.substring(routeUrl.lastIndexOf("/") + 1);

        // fileName will hold the filename in percent-encoding (UTF-8 escape sequences like %20 for space)
        try {
            fileName = URLDecoder.decode(fileName, Charset.defaultCharset().name());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // isReduced also chooses the file format: reduced files are read as GeoJSON, full ones as
        // CSV.
        return routeUrlToCoordinates(FileUtils.getDefaultRoutesDir(context) + fileName, isReduced, reversePath);
    }

    /**
     * @param routeFileName   - route File path
     * @param isGeoJson       - whether the format is GeoJSON or CSV
     * @param isReverse - if true, only the first coordinate is returned
     */
    public static LatLng[] routeUrlToCoordinates(String routeFileName, boolean isGeoJson, boolean isReverse) {

        List<LatLng> coordinates = new ArrayList<>();

        BufferedReader br = null;

        File f = new File(routeFileName);

        String line;
        try {
            // A missing file returns null before any reader is opened.
            if (!f.exists()) {
                return null;
            }

            FileReader fr = new FileReader(f);


            Log.d("ROUTE COORDINATES", "file name: " + f.getName());

            br = new BufferedReader(fr);
            if (!isGeoJson) {
                String prev = null;
                while ((line = br.readLine()) != null) {

                    //[0] = latitude, [1] = Longitude
                    String[] latlong = line.split(",");

                    try {
                        // Values are parsed as float and then widened to double, and extra columns
                        // are ignored. A line with fewer than two fields or a non-numeric value is
                        // logged with the previous line and skipped.
                        coordinates.add(new LatLng(Float.parseFloat(latlong[0]), Float.parseFloat(latlong[1])));

                        // In reverse mode the first parsed point is returned alone.
                        if (isReverse) {
                            LatLng[] fromReversed = coordinates.toArray(new LatLng[coordinates.size()]);
                            return fromReversed;
                        }
                    } catch (Exception e) {
                        Log.d("ROUTE COORDINATES", "Exception! " + Arrays.toString(latlong) + " PREVIOUS: " + prev);
                        e.printStackTrace();
                    }
                    prev = line;
                }
            } else {
                // Only the first line is read, so the whole GeoJSON object must be on one line and
                // hold a top-level "coordinates" array.
                line = br.readLine();

                JSONObject geoJson = new JSONObject(line);
                JSONArray coordArray = geoJson.getJSONArray("coordinates");

                for (int i = 0; i < coordArray.length(); i++) {
                    // Points with a null longitude or latitude are skipped.
                    JSONArray point = (JSONArray) coordArray.get(i);
                    //[0] = longitude, [1] = latitude
                    if ((point.isNull(0)) || (point.isNull(1))) {
                        Log.d("ROUTE COORDINATES", "Nulls received!");

                        continue;
                    }

                    // GeoJSON stores [longitude, latitude], so the order is swapped: [-3.25, 12.5]
                    // becomes LatLng(12.5, -3.25).
                    coordinates.add(new LatLng(point.getDouble(1), point.getDouble(0)));

                    if (isReverse) {
                        LatLng[] fromReversed = coordinates.toArray(new LatLng[coordinates.size()]);
                        return fromReversed;
                    }
                }
            }
            // If every line was skipped, the result is a zero-length array, not null.
            LatLng[] routeCoordinates = coordinates.toArray(new LatLng[coordinates.size()]);
            return routeCoordinates;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit once the reader exists, including the early returns in reverse
            // mode.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an exception, which has already been printed.
        return null;
    }
}
