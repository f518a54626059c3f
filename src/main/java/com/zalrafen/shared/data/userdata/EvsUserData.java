/*
 * Aggregates one user's profile: identity strings plus nested BikeDetails, Google, Facebook,
 * Strava, an address JSONObject, an AppDetails array, preferences, performance, training and
 * tokens. Every field is public and has a getter, and every field except address has a setter;
 * getAddress returns the address serialized as text. No logic links the fields, so callers fill
 * the object field by field and read nested objects through their own accessors.
 */
package com.zalrafen.shared.data.userdata;

import android.location.Location;

import org.json.JSONObject;

public class EvsUserData {

    public String _id;
    public String firstName;
    public String lastName;
    public String creationTime;
    public String email;
    /**
     * Held as text; ScreensInfo, which extends this class, is a separate typed model and is not
     * filled from this string here.
     */
    public String screensInfo;
    public String permissions;
    public BikeDetails bikeDetails;
    public Google google;
    public Facebook facebook;
    public Strava strava;
    /**
     * Kept as a raw JSONObject rather than a typed class, so its keys are not checked here.
     */
    public JSONObject address;
    /**
     * An array, so one user can hold several AppDetails entries; it stays null until set.
     */
    public AppDetails []appDetails;
    public EvsUserPreferences preferences;
    public EvsUserPerformance performance;
    public Training training;
    public Tokens tokens;

    public String bio;
    public String category;
    public String gender;
    public String imageUrl;
    public String __v;

    /**
     * An Android Location, set only through setLastLocation or direct field access.
     */
    public Location lastLocation;

    /**
     * Leaves every field null, since all fields are reference types.
     */
    public EvsUserData() {
    }

    /**
     * Returns the compact JSON text of address, for example {"city":"x"}. Address must be set
     * first, because a null address throws a NullPointerException here.
     */
    public String getAddress() {
        return address.toString();
    }

    /**
     * Returns the array itself, so changes to its elements are seen through this object.
     */
    public AppDetails[] getAppDetails() {
        return appDetails;
    }

    public BikeDetails getBikeDetails() {
        return bikeDetails;
    }

    public String getBio() {
        return bio;
    }

    public String getCategory() {
        return category;
    }

    public String getCreationTime() {
        return creationTime;
    }

    public String getEmail() {
        return email;
    }

    public Facebook getFacebook() {
        return facebook;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getGender() {
        return gender;
    }

    public Google getGoogle() {
        return google;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public String getLastName() {
        return lastName;
    }

    public EvsUserPerformance getPerformance() {
        return performance;
    }

    public String getPermissions() {
        return permissions;
    }

    public EvsUserPreferences getPreferences() {
        return preferences;
    }

    public String getScreensInfo() {
        return screensInfo;
    }

    public Strava getStrava() {
        return strava;
    }

    public Tokens getTokens() {
        return tokens;
    }

    public Training getTraining() {
        return training;
    }

    public String get__v() {
        return __v;
    }

    public String get_id() {
        return _id;
    }

    public void setAppDetails(AppDetails[] appDetails) {
        this.appDetails = appDetails;
    }

    public void setBikeDetails(BikeDetails bikeDetails) {
        this.bikeDetails = bikeDetails;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCreationTime(String creationTime) {
        this.creationTime = creationTime;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFacebook(Facebook facebook) {
        this.facebook = facebook;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setGoogle(Google google) {
        this.google = google;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPerformance(EvsUserPerformance performance) {
        this.performance = performance;
    }

    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }

    public void setPreferences(EvsUserPreferences preferences) {
        this.preferences = preferences;
    }

    public void setScreensInfo(String screensInfo) {
        this.screensInfo = screensInfo;
    }

    public void setStrava(Strava strava) {
        this.strava = strava;
    }

    public void setTokens(Tokens tokens) {
        this.tokens = tokens;
    }

    public void setTraining(Training training) {
        this.training = training;
    }

    public void set__v(String __v) {
        this.__v = __v;
    }

    public void set_id(String _id) {
        this._id = _id;
    }
}
