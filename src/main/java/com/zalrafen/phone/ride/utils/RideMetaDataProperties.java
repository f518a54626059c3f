/*
 * Keeps a ride's metadata (name, description, times, activity ID, rating, retry count, summary zip
 * path and a feature map) in a java.util.Properties object that is backed by a ride.properties
 * file in the ride's directory. The path constructor loads the file if it exists, and the getters
 * read from memory with defaults for absent keys. Plain setters change only memory, so save() must
 * be called to write them to disk. resetRetries() and uploadRideFailed() are the exceptions, since
 * they save at once.
 */
package com.zalrafen.phone.ride.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class RideMetaDataProperties {

    public final static String RIDE_NAME = "RIDE_NAME";
    public final static String DESCRIPTION = "DESCRIPTION";
    public final static String FEATURES = "FEATURES";
    public final static String ACTIVITY_ID = "ACTIVITY_ID";
    public final static String START_TIME = "START_TIME";
    public final static String END_TIME = "END_TIME";
    public final static String RATING = "RATING";
    public final static String RETRIES = "RETRIES";
    public final static String RIDE_SUMMARY_ZIP_PATH = "RIDE_SUMMARY_ZIP_PATH";
    public final static String FILE_NAME = "ride.properties";
    public final static String SEPARATOR = ",";
    /**
     * True when no ride.properties existed at construction; the no-arg constructor always sets it
     * to true.
     */
    public final boolean propertiesIsNew;
    public Properties properties;
    public String propertiesPath;

    public RideMetaDataProperties() {
        properties = new Properties();
        propertiesIsNew = true;
    }

    /**
     * A trailing slash is added so the file name can be appended directly, e.g. "rides/42" becomes
     * "rides/42/ride.properties". If loading fails, the stack trace is printed and the object
     * stays empty, while isNew() still returns false.
     */
    public RideMetaDataProperties(String ridePath) {

        propertiesPath = ridePath;

        properties = new Properties();

        if (!propertiesPath.endsWith("/")) {
            propertiesPath += "/";
        }
        File f = new File(propertiesPath + FILE_NAME);
        propertiesIsNew = !f.exists();

        if (!propertiesIsNew) {
            try {
                FileInputStream fis = new FileInputStream(f);
                properties.load(fis);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The default is passed as a string so one parse covers both cases; a stored non-numeric value
     * throws NumberFormatException.
     */
    private int getInt(String key, int defaultVal) {
        return Integer.parseInt(properties.getProperty(key, "" + defaultVal));
    }

    private long getLong(String key) {
        return Long.parseLong(properties.getProperty(key, "0"));
    }

    private String getString(String key) {
        return properties.getProperty(key);
    }

    /**
     * FILE_NAME is appended with no separator, so the given path must already end with one. The
     * constructor ensures this, but setPropertiesPath does not.
     */
    private void store(String propertiesPath) {

        File f = new File(propertiesPath + FILE_NAME);
        try {
            FileOutputStream fos = new FileOutputStream(f);
            properties.store(fos, "Post ride information");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the file does not exist or cannot be removed.
     */
    public boolean delete() {
        File f = new File(propertiesPath + FILE_NAME);
        return f.delete();
    }

    public String getActivityId() {
        return properties.getProperty(ACTIVITY_ID);
    }

    public String getDescription() {
        return properties.getProperty(DESCRIPTION, "");
    }

    public long getEndTime() {
        return Long.parseLong(properties.getProperty(END_TIME, "0"));
    }

    /**
     * Parses the "key=value," list written by setFeatures: "a=3,b=5," yields {a=3, b=5}, and the
     * trailing empty piece is dropped by split. A piece without exactly one '=' is skipped, and an
     * absent key gives an empty map. A value that is not an integer throws NumberFormatException.
     */
    public HashMap<String, Integer> getFeatures() {
        HashMap<String, Integer> features = new HashMap<>();
        String featuresStr = properties.getProperty(FEATURES, "");
        String[] featuresSegs = featuresStr.split(SEPARATOR);
        for (String t : featuresSegs) {

            String[] seg = t.split("=");
            if (seg.length == 2) {
                features.put(seg[0], Integer.parseInt(seg[1]));
            }
        }
        return features;
    }

    /**
     * Returns -1 when no rating has been stored.
     */
    public int getFeedbackRating() {
        return getInt(RATING, -1);
    }

    public String getPropertiesPath() {
        return propertiesPath;
    }

    /**
     * An absent key makes parseInt(null) throw, and that case and any non-numeric value both yield
     * 0.
     */
    public int getRetriesCount() {
        String tmpProp = properties.getProperty(RETRIES);
        int rc;
        try {
            rc = Integer.parseInt(tmpProp);
        } catch (Exception e) {
            rc = 0;
        }
        return rc;
    }

    public String getRideName() {
        return properties.getProperty(RIDE_NAME);
    }


    public String getRideSummaryZipPath() {
        return properties.getProperty(RIDE_SUMMARY_ZIP_PATH, "");
    }

    public long getStartTime() {
        return Long.parseLong(properties.getProperty(START_TIME, "0"));
    }

    public boolean isNew() {
        return propertiesIsNew;
    }

    public void resetRetries() {

        properties.setProperty(RETRIES, "0");

        // store new data
        save();
    }

    /**
     * Saves the file {@link RideMetaDataProperties#FILE_NAME} in the path {@link RideMetaDataProperties#propertiesPath}
     */
    public void save() {
        store(propertiesPath);
    }

    public void setActivityId(String activityId) {
        properties.put(ACTIVITY_ID, activityId);
    }

    public void setDescription(String rideDescription) {
        properties.setProperty(DESCRIPTION, rideDescription);
    }

    public void setEndTime(long auditStopTime) {
        properties.setProperty(END_TIME, "" + auditStopTime);
    }

    /**
     * Each pair is followed by a comma in keySet order. Keys or values containing ',' or '=' would
     * not be read back intact by getFeatures.
     */
    public void setFeatures(Map<String, Integer> features) {

        StringBuilder prop = new StringBuilder();

        for (String t : features.keySet()) {
            Integer v = features.get(t);

            prop.append(t).append("=").append(v).append(SEPARATOR);
        }
        properties.setProperty(FEATURES, prop.toString());
    }

    public void setFeedbackRating(int feedbackRating) {
        properties.put(RATING, "" + feedbackRating);
    }

    public void setPropertiesPath(String propertiesPath) {
        this.propertiesPath = propertiesPath;
    }

    public void setRideName(String rideName) {
        properties.setProperty(RIDE_NAME, rideName);
    }


    public void setRideSummaryZipPath(String xmlZipPath) {
        properties.setProperty(RIDE_SUMMARY_ZIP_PATH, xmlZipPath);
    }

    public void setStartTime(long start) {
        properties.setProperty(START_TIME, "" + start);
    }

    /**
     * Increments and saves at once, e.g. a stored "2" becomes "3"; an absent or invalid count
     * starts from 0, giving "1".
     */
    public void uploadRideFailed() {

        int retries = getRetriesCount();
        retries += 1;

        properties.setProperty(RETRIES, "" + retries);

        // store new data
        save();
    }
}
