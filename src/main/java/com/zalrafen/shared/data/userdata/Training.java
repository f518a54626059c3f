/*
 * Holds training alert settings as Strings plus a nested DetailedTolerances, with plain accessors.
 * getSoundEnum is the only method that converts data, turning sound into a VoiceType.
 */
package com.zalrafen.shared.data.userdata;

public class Training {
    /*
    training:
      tolerance: "5"
      intensityColorCodingOn: "false"
      archColorCodingOn: "false"
      voiceAlertsOn: "true"
      textAlertsOn: "true"
      sound: "voice"
      detailedTolerances:
      hr: "2"
      power: "5"
      cad: "3"
      speed: "4"
    useDetailedTolerance: "true"
     */

    public String tolerance;
    /**
     * Flags such as intensityColorCodingOn keep "true" or "false" as text, so callers must compare
     * or parse them; an unexpected value is stored unchanged.
     */
    public String intensityColorCodingOn;
    public String archColorCodingOn;
    public String voiceAlertsOn;
    public String textAlertsOn;
    public String sound;
    public DetailedTolerances detailedTolerances;
    /**
     * A text flag like the others, kept separate from detailedTolerances, which may be null.
     */
    public String useDetailedTolerance;

    /**
     * Constant names are lowercase and must match the sound text exactly, such as "voice".
     */
    public enum VoiceType {
        voice, alerts, none
    }

    public String getArchColorCodingOn() {
        return archColorCodingOn;
    }

    public DetailedTolerances getDetailedTolerances() {
        return detailedTolerances;
    }

    public String getIntensityColorCodingOn() {
        return intensityColorCodingOn;
    }

    public String getSound() {
        return sound;
    }

    /**
     * Enum.valueOf is case-sensitive: "voice" gives VoiceType.voice, "Voice" throws
     * IllegalArgumentException, and a null sound throws NullPointerException; none of these
     * exceptions is caught here.
     */
    public VoiceType getSoundEnum() {
        return VoiceType.valueOf(sound);
    }

    public String getTextAlertsOn() {
        return textAlertsOn;
    }

    public String getTolerance() {
        return tolerance;
    }

    public String getUseDetailedTolerance() {
        return useDetailedTolerance;
    }

    public String getVoiceAlertsOn() {
        return voiceAlertsOn;
    }

    public void setArchColorCodingOn(String archColorCodingOn) {
        this.archColorCodingOn = archColorCodingOn;
    }

    public void setDetailedTolerances(DetailedTolerances detailedTolerances) {
        this.detailedTolerances = detailedTolerances;
    }

    public void setIntensityColorCodingOn(String intensityColorCodingOn) {
        this.intensityColorCodingOn = intensityColorCodingOn;
    }

    /**
     * Setting sound does not check it against VoiceType, so a bad value surfaces only when
     * getSoundEnum is called.
     */
    public void setSound(String sound) {
        this.sound = sound;
    }

    public void setTextAlertsOn(String textAlertsOn) {
        this.textAlertsOn = textAlertsOn;
    }

    public void setTolerance(String tolerance) {
        this.tolerance = tolerance;
    }

    public void setUseDetailedTolerance(String useDetailedTolerance) {
        this.useDetailedTolerance = useDetailedTolerance;
    }

    public void setVoiceAlertsOn(String voiceAlertsOn) {
        this.voiceAlertsOn = voiceAlertsOn;
    }
}
