/*
 * Wraps a document's property map as a typed entity. Every typed getter reads the current map
 * through CBUtils, using an enum constant's name as the key. Every setter writes into the document
 * and then asks for a delayed flush. A save first stamps a new document with its type, taken from
 * the runtime class's simple name, and a UTC creation timestamp, then flushes. Equality and
 * hashing both come from the property map, so two entities with equal properties compare equal.
 */
package com.zalrafen.phone.ride.data.repository.couchbase;

import com.zalrafen.phone.ride.data.repository.IEntity;
import com.zalrafen.shared.utils.SimpleGSON;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Base of Couch Entities
 */
public abstract class CBEntity implements IEntity {


    /**
     * Holds the properties and persistence state; every read, write, delete and flush here goes
     * through it.
     */
    public final DocumentData documentData;

    public static final String TAG = CBEntity.class.getSimpleName();

    public final static SimpleGSON mGson = new SimpleGSON();

    public final String entityType;

    public CBEntity(DocumentData documentData) {
        this.documentData = documentData;
        // Uses the concrete subclass name, such as CBPostRideEntity, which save writes as the
        // document type; this matches the type string the post-ride repository passes to its base.
        entityType = this.getClass().getSimpleName(); //default value
    }

    @Override
    public boolean delete(){
        return this.documentData.delete();
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only when obj's class accepts this instance and the two property maps are equal;
        // getId is not consulted.
        return (obj.getClass().isInstance(this) &&
            getProperties().equals(((CBEntity)obj).getProperties()));
    }

    public boolean getBoolean(Enum key) {
        return CBUtils.getBoolean(getProperties(), key.name());
    }

    public Date getDate(Enum key) {
        return CBUtils.getDate(getProperties(), key.name());
    }

    public String getEntityType() {
        return entityType;
    }

    /**
     * clazz is the enum's values array, passed to CBUtils with the key name and the fallback.
     */
    public <T extends Enum<T>> T getEnum(T[] clazz, Enum key, T defaultValue) {
        return CBUtils.getEnum(getProperties(), clazz, key.name(), defaultValue);
    }

    public float getFloat(Enum key) {
        return CBUtils.getFloat(getProperties(), key.name());
    }

    @Override
    public final String getId() {
        return this.documentData.getId();
    }

    public int getInt(Enum key) {
        return CBUtils.getInt(getProperties(), key.name());
    }

    public long getLong(Enum key) {
        return CBUtils.getLong(getProperties(), key.name());
    }

    public <K, V> Map<K, V> getMap(Enum key) {
        return CBUtils.getMap(getProperties(), key.name());
    }

    @Override
    public Map<String, Object> getProperties() {
        return documentData.getPropertiesMap();
    }

    public <T> Set<T> getSet(Enum key) {
        return CBUtils.getSet(getProperties(), key.name());
    }

    public String getString(Enum key) {
        return CBUtils.getString(getProperties(), key.name());
    }

    @Override
    public int hashCode() {
        // Hashes the same map that equals compares, so equal entities hash alike; the value
        // changes whenever a property changes.
        return getProperties().hashCode();
    }

    @Override
    public boolean isNew() {
        return this.documentData.isNewDocument();
    }

    @Override
    public void purge() {
        this.documentData.purge();
    }

    @Override
    public void save() {
        save(false);
    }

    /**
     * Saves entity with delay
     */
    public void saveDelayed() {
        save(true);
    }

    public <T> boolean setValue(Enum key, T value) {
        // The put result is returned, and a delayed save is scheduled whether or not the put
        // reports success.
        boolean retval = this.documentData.put(key.name(), value);
        saveDelayed();
        return retval;
    }

    private void save(boolean delayed) {
        // Type and creation date are written only while the document reports itself new.
        if (this.documentData.isNewDocument()) {
            this.documentData.setType(getEntityType());
            // Formats the time in UTC and appends a literal Z to label it as UTC.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US);
            // Without this the pattern would print device-local time while still labelled Z.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String timestamp = sdf.format(GregorianCalendar.getInstance().getTime());
            this.documentData.put("creationDate", timestamp);
        }
        // delayed is true for setValue and saveDelayed, and false for save.
        this.documentData.flush(delayed);
    }

    /**
     * These overloads pass a caller-chosen fallback through to CBUtils along with the key name.
     */
    public boolean getBoolean(Enum key, boolean defaultValue) {
        return CBUtils.getBoolean(getProperties(), key.name(), defaultValue);
    }

    public float getFloat(Enum key, float defaultValue) {
        return CBUtils.getFloat(getProperties(), key.name(), defaultValue);
    }

    public int getInt(Enum key, int defaultValue) {
        return CBUtils.getInt(getProperties(), key.name(), defaultValue);
    }

    public long getLong(Enum key, long defaultValue) {
        return CBUtils.getLong(getProperties(), key.name(), defaultValue);
    }

    public String getString(Enum key, String defaultValue) {
        return CBUtils.getString(getProperties(), key.name(), defaultValue);
    }
}
