/*
 * Holds one OTA version record mapped from server JSON through SimpleGSON.NameOverride; every key
 * matches its field name except "_id", which fills id. Getters and setters only read and write the
 * public fields, so both routes see the same values. additionalProperties is filled only through
 * setAdditionalProperty.
 */
package com.zalrafen.phone.ride.data.server;

import com.zalrafen.shared.utils.SimpleGSON;

import java.util.HashMap;
import java.util.Map;

public class GlassesOTAVersion {
    /**
     * Boxed Integer, so build stays null when never set; unboxing that null into an int throws
     * NullPointerException.
     */
    @SimpleGSON.NameOverride("build")
    public Integer build;
    /**
     * Kept as raw text; nothing here parses or compares the time values.
     */
    @SimpleGSON.NameOverride("creationTime")
    public String creationTime;
    /**
     * Stored as given; no URL check happens here.
     */
    @SimpleGSON.NameOverride("dataFileUrl")
    public String dataFileUrl;
    @SimpleGSON.NameOverride("description")
    public String description;
    /**
     * The only field whose key differs from its name.
     */
    @SimpleGSON.NameOverride("_id")
    public String id;
    /**
     * Boxed like build, so major and minor can each be null; no method here orders versions by
     * them.
     */
    @SimpleGSON.NameOverride("major")
    public Integer major;
    @SimpleGSON.NameOverride("minor")
    public Integer minor;
    /**
     * Plain text; nothing here matches it against a device.
     */
    @SimpleGSON.NameOverride("model")
    public String model;
    @SimpleGSON.NameOverride("updateTime")
    public String updateTime;
    /**
     * A separate text, not derived from major, minor or build.
     */
    @SimpleGSON.NameOverride("version")
    public String version;
    /**
     * Kept apart from creationTime; nothing here ties the two times together.
     */
    @SimpleGSON.NameOverride("versionCreationTime")
    public String versionCreationTime;
    /**
     * Free text; no enum restricts its values.
     */
    @SimpleGSON.NameOverride("versionType")
    public String versionType;
    /**
     * Mutable map created with the object; getAdditionalProperties returns this same instance, not
     * a copy.
     */
    public Map<String, Object> additionalProperties = new HashMap<>();

    /**
     *
     * @return
     * The build
     */
    public Integer getBuild() {
        // May return null; callers needing an int must check first.
        return build;
    }

    /**
     *
     * @param build
     * The build
     */
    public void setBuild(Integer build) {
        // Accepts null, which returns the field to its unset state.
        this.build = build;
    }

    /**
     *
     * @return
     * The creationTime
     */
    public String getCreationTime() {
        return creationTime;
    }

    /**
     *
     * @param creationTime
     * The creationTime
     */
    public void setCreationTime(String creationTime) {
        this.creationTime = creationTime;
    }

    /**
     *
     * @return
     * The dataFileUrl
     */
    public String getDataFileUrl() {
        return dataFileUrl;
    }

    /**
     *
     * @param dataFileUrl
     * The dataFileUrl
     */
    public void setDataFileUrl(String dataFileUrl) {
        this.dataFileUrl = dataFileUrl;
    }

    /**
     *
     * @return
     * The description
     */
    public String getDescription() {
        return description;
    }

    /**
     *
     * @param description
     * The description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     *
     * @return
     * The id
     */
    public String getId() {
        return id;
    }

    /**
     *
     * @param id
     * The _id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     *
     * @return
     * The major
     */
    public Integer getMajor() {
        return major;
    }

    /**
     *
     * @param major
     * The major
     */
    public void setMajor(Integer major) {
        this.major = major;
    }

    /**
     *
     * @return
     * The minor
     */
    public Integer getMinor() {
        return minor;
    }

    /**
     *
     * @param minor
     * The minor
     */
    public void setMinor(Integer minor) {
        this.minor = minor;
    }

    /**
     *
     * @return
     * The model
     */
    public String getModel() {
        return model;
    }

    /**
     *
     * @param model
     * The model
     */
    public void setModel(String model) {
        this.model = model;
    }

    /**
     *
     * @return
     * The updateTime
     */
    public String getUpdateTime() {
        return updateTime;
    }

    /**
     *
     * @param updateTime
     * The updateTime
     */
    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    /**
     *
     * @return
     * The version
     */
    public String getVersion() {
        return version;
    }

    /**
     *
     * @param version
     * The version
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     *
     * @return
     * The versionCreationTime
     */
    public String getVersionCreationTime() {
        return versionCreationTime;
    }

    /**
     *
     * @param versionCreationTime
     * The versionCreationTime
     */
    public void setVersionCreationTime(String versionCreationTime) {
        this.versionCreationTime = versionCreationTime;
    }

    /**
     *
     * @return
     * The versionType
     */
    public String getVersionType() {
        return versionType;
    }

    /**
     *
     * @param versionType
     * The versionType
     */
    public void setVersionType(String versionType) {
        this.versionType = versionType;
    }

    /**
     * Edits through the returned map change this object directly.
     */
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public void setAdditionalProperty(String name, Object value) {
        // A second call with the same name replaces the earlier value.
        this.additionalProperties.put(name, value);
    }
}
