/*
 * Holds one period's ride statistics mapped from server JSON through SimpleGSON.NameOverride: the
 * ints month, year and rides plus nested records, each of its own type. Keys mix camelCase, as
 * with cadenceAvg, and snake_case such as "hr_avg". Nested references stay null when never set
 * while the ints stay 0, so readers must null-check each nested part before use.
 */
package com.zalrafen.phone.ride.data.server.stats;

import com.zalrafen.shared.utils.SimpleGSON;

import java.util.HashMap;
import java.util.Map;

public class StatsData {
    /**
     * A CadenceAvg carrying its own avg, rides and total.
     */
    @SimpleGSON.NameOverride("cadenceAvg")
    public CadenceAvg cadenceAvg;
    /**
     * Key "hr_avg" fills this field; like the other nested fields it stays null when absent.
     */
    @SimpleGSON.NameOverride("hr_avg")
    public HrAvg hrAvg;
    /**
     * Key "max" fills a Max record holding the peak figures.
     */
    @SimpleGSON.NameOverride("max")
    public Max max;
    /**
     * Plain int with no range check; 0 when never set.
     */
    @SimpleGSON.NameOverride("month")
    public int month;
    /**
     * Nested MovingTimeSec object under "moving_time_sec", whereas Max maps the same key name to a
     * plain int.
     */
    @SimpleGSON.NameOverride("moving_time_sec")
    public MovingTimeSec movingTimeSec;
    @SimpleGSON.NameOverride("pictures")
    public Pictures pictures;
    @SimpleGSON.NameOverride("power_avg")
    public PowerAvg powerAvg;
    /**
     * Top-level count; the nested records carry their own rides fields, and nothing here keeps
     * them in step with this one.
     */
    @SimpleGSON.NameOverride("rides")
    public int rides;
    /**
     * Key "speed_avg_moving_time_kph" fills this field; no conversion of units happens here.
     */
    @SimpleGSON.NameOverride("speed_avg_moving_time_kph")
    public SpeedAvgMovingTimeKph speedAvgMovingTimeKph;
    @SimpleGSON.NameOverride("total_ascending_meters")
    public TotalAscendingMeters totalAscendingMeters;
    @SimpleGSON.NameOverride("total_distance_meters")
    public TotalDistanceMeters totalDistanceMeters;
    @SimpleGSON.NameOverride("videos")
    public Videos videos;
    /**
     * Plain int like month, 0 when unset and never range-checked.
     */
    @SimpleGSON.NameOverride("year")
    public int year;
    /**
     * Getter returns this live map; a repeated name in setAdditionalProperty replaces the earlier
     * value.
     */
    public Map<String, Object> additionalProperties = new HashMap<>();

    /**
     *
     * @return
     * The cadenceAvg
     */
    public CadenceAvg getCadenceAvg() {
        // Null when cadenceAvg was never set.
        return cadenceAvg;
    }

    /**
     *
     * @param cadenceAvg
     * The cadenceAvg
     */
    public void setCadenceAvg(CadenceAvg cadenceAvg) {
        this.cadenceAvg = cadenceAvg;
    }

    /**
     *
     * @return
     * The hrAvg
     */
    public HrAvg getHrAvg() {
        return hrAvg;
    }

    /**
     *
     * @param hrAvg
     * The hrAvg
     */
    public void setHrAvg(HrAvg hrAvg) {
        this.hrAvg = hrAvg;
    }

    /**
     *
     * @return
     * The max
     */
    public Max getMax() {
        // Null when max was never set, so check before reading maxima.
        return max;
    }

    /**
     *
     * @param max
     * The max
     */
    public void setMax(Max max) {
        this.max = max;
    }

    /**
     *
     * @return
     * The month
     */
    public int getMonth() {
        return month;
    }

    /**
     *
     * @param month
     * The month
     */
    public void setMonth(int month) {
        // Accepts any int, including 0 or values past 12.
        this.month = month;
    }

    /**
     *
     * @return
     * The movingTimeSec
     */
    public MovingTimeSec getMovingTimeSec() {
        // Returns the nested object, not the int that Max holds under the same key name.
        return movingTimeSec;
    }

    /**
     *
     * @param movingTimeSec
     * The moving_time_sec
     */
    public void setMovingTimeSec(MovingTimeSec movingTimeSec) {
        this.movingTimeSec = movingTimeSec;
    }

    /**
     *
     * @return
     * The pictures
     */
    public Pictures getPictures() {
        return pictures;
    }

    /**
     *
     * @param pictures
     * The pictures
     */
    public void setPictures(Pictures pictures) {
        this.pictures = pictures;
    }

    /**
     *
     * @return
     * The powerAvg
     */
    public PowerAvg getPowerAvg() {
        return powerAvg;
    }

    /**
     *
     * @param powerAvg
     * The power_avg
     */
    public void setPowerAvg(PowerAvg powerAvg) {
        this.powerAvg = powerAvg;
    }

    /**
     *
     * @return
     * The rides
     */
    public int getRides() {
        // Returns only the top-level count.
        return rides;
    }

    /**
     *
     * @param rides
     * The rides
     */
    public void setRides(int rides) {
        this.rides = rides;
    }

    /**
     *
     * @return
     * The speedAvgMovingTimeKph
     */
    public SpeedAvgMovingTimeKph getSpeedAvgMovingTimeKph() {
        return speedAvgMovingTimeKph;
    }

    /**
     *
     * @param speedAvgMovingTimeKph
     * The speed_avg_moving_time_kph
     */
    public void setSpeedAvgMovingTimeKph(SpeedAvgMovingTimeKph speedAvgMovingTimeKph) {
        this.speedAvgMovingTimeKph = speedAvgMovingTimeKph;
    }

    /**
     *
     * @return
     * The totalAscendingMeters
     */
    public TotalAscendingMeters getTotalAscendingMeters() {
        return totalAscendingMeters;
    }

    /**
     *
     * @param totalAscendingMeters
     * The total_ascending_meters
     */
    public void setTotalAscendingMeters(TotalAscendingMeters totalAscendingMeters) {
        this.totalAscendingMeters = totalAscendingMeters;
    }

    /**
     *
     * @return
     * The totalDistanceMeters
     */
    public TotalDistanceMeters getTotalDistanceMeters() {
        return totalDistanceMeters;
    }

    /**
     *
     * @param totalDistanceMeters
     * The total_distance_meters
     */
    public void setTotalDistanceMeters(TotalDistanceMeters totalDistanceMeters) {
        this.totalDistanceMeters = totalDistanceMeters;
    }

    /**
     *
     * @return
     * The videos
     */
    public Videos getVideos() {
        return videos;
    }

    /**
     *
     * @param videos
     * The videos
     */
    public void setVideos(Videos videos) {
        this.videos = videos;
    }

    /**
     *
     * @return
     * The year
     */
    public int getYear() {
        return year;
    }

    /**
     *
     * @param year
     * The year
     */
    public void setYear(int year) {
        // No check ties year to month.
        this.year = year;
    }

    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public void setAdditionalProperty(String name, Object value) {
        // Replaces any value already stored under name.
        this.additionalProperties.put(name, value);
    }
}
