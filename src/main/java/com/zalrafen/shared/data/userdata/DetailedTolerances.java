/*
 * Holds four tolerance values as Strings with plain accessors; Training keeps one instance in its
 * detailedTolerances field.
 */
package com.zalrafen.shared.data.userdata;

public class DetailedTolerances {
    /*
    "detailedTolerances": {
      "hr": "2",
      "power": "5",
      "cad": "3",
      "speed": "4"
    }
    */

    public String hr;
    /**
     * Values are kept unparsed, as in the sample above, so null, empty or non-numeric text passes
     * through untouched.
     */
    public String power;
    public String cad;
    public String speed;

    public String getCad() {
        return cad;
    }

    public String getHr() {
        return hr;
    }

    public String getPower() {
        return power;
    }

    public String getSpeed() {
        return speed;
    }

    public void setCad(String cad) {
        this.cad = cad;
    }

    public void setHr(String hr) {
        this.hr = hr;
    }

    public void setPower(String power) {
        this.power = power;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }
}
