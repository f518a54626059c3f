/*
 * Splits a duration in seconds into hours, minutes and seconds and formats at most the two largest
 * parts. Under a minute it shows seconds, under an hour it shows minutes with padded seconds, and
 * above that it shows hours with padded minutes and drops seconds.
 */
package com.zalrafen.phone.ride.utils;

public class FormattedTime {

    public long hours;
    public long minutes;
    public long seconds;

    public FormattedTime(long time) {
        // For 3725 s: hours = 1, 3725 % 3600 = 125 gives minutes = 2, and seconds = 5.
        this.hours = time / 3600;
        this.minutes = time % 3600 / 60;
        this.seconds = time % 60;
    }

    public String getLongFormat() {
        if (this.hours == 0 && this.minutes == 0) {
            return ""+this.seconds+" sec";
        }
        if (this.hours==0){
            // A zero seconds part is omitted, so 120 s gives "2 min" and 125 s gives "2:05 min".
            return ""+this.minutes+(this.seconds!=0 ? ":"+ (this.seconds<10 ? "0" : "")+this.seconds: "")+" min";
        }
        // Seconds are dropped here, so 3725 s gives "1:02 hours".
        return ""+this.hours+(this.minutes!=0 ? ":"+ (this.minutes<10 ? "0" : "")+this.minutes : "")+" hours";
    }

    /**
     * Differs from getLongFormat only under a minute, where it uses "s" instead of " sec".
     */
    public String getShortFormat() {
        if (this.hours == 0 && this.minutes == 0) {
            return ""+this.seconds+"s";
        }
        if (this.hours==0){
            return ""+this.minutes+(this.seconds!=0 ? ":"+ (this.seconds<10 ? "0" : "")+this.seconds: "")+" min";
        }
        return ""+this.hours+(this.minutes!=0 ? ":"+ (this.minutes<10 ? "0" : "")+this.minutes : "")+" hours";   }

    /**
     * Returns the label of the largest nonzero unit, matching the part that getTimeAsString leads
     * with.
     */
    public String getShortUnits(){
        if(this.hours>0){
            return "Hr";
        }
        else if(this.minutes>0){
            return "M";
        }
        return "S";
    }

    /**
     * Gives the same numbers as getLongFormat without the unit text, for example "1:02" for 3725
     * s.
     */
    public String getTimeAsString() {
        if (this.hours == 0 && this.minutes == 0) {
            return ""+this.seconds;
        }
        if (this.hours==0){
            return ""+this.minutes+(this.seconds!=0 ? ":"+ (this.seconds<10 ? "0" : "")+this.seconds: "");
        }
        return ""+this.hours+(this.minutes!=0 ? ":"+ (this.minutes<10 ? "0" : "")+this.minutes : "");
    }
}
