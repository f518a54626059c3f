/*
 * Holds a glasses firmware version as numeric parts plus a build number, either given directly or
 * parsed from a version string, and compares two versions. The part getters return 0 when a
 * position is missing, so a failed parse reads as zeros rather than throwing. isGreaterThan only
 * ranks versions whose product and keyset parts match.
 */
package com.zalrafen.phone.ride.data;

import android.content.Context;

import com.zalrafen.phone.ride.managers.PhoneLog;

public class GlassesVersion {
    public static final int KEYSET_STAGING = 0;
    public static final int KEYSET_PRODUCTION = 1;
    public static final int PRODUCT_RAPTOR_PLUS = 2;


    public String version;
    public String releaseNotes;
    /**
     * Dotted parts before the first '-': index 0 is major, 1 product, 2 keyset; stays null if
     * parsing fails before it is assigned.
     */
    public int[] versionBits;
    public int build;
    public boolean release;

    /**
     * Leaves version and releaseNotes null and release false.
     */
    public GlassesVersion(int major, int product, int keyset, int build) {
        this.versionBits = new int[]{major, product, keyset};
        this.build = build;
    }

    public GlassesVersion(Context context, String version) {
        this(context, version, null);
    }

    public GlassesVersion(Context context, String version, String releaseNotes) {
        this.version = version;
        this.releaseNotes = releaseNotes;
        // For "3.2.1-debug.57", the text before '-' gives parts [3, 2, 1], the text after the last
        // '.' gives build 57, and release is false because "debug" appears; a string without '-'
        // makes substring throw.
        try {
            final String archivedFile = version;
            int archivedIndex = archivedFile.indexOf("-");
            final String[] split = archivedFile.substring(0, archivedIndex).split("[.]");
            versionBits = new int[split.length];
            for (int i = 0; i < split.length; i++) {
                versionBits[i] = Integer.parseInt(split[i]);
            }
            final String s = archivedFile.substring(archivedFile.lastIndexOf(".") + 1);
            build = Integer.parseInt(s);
            release = !version.toLowerCase().contains("debug"); ///if debug is included in version then it is debug
        } catch (Exception e) {
            // Fields assigned before the failure keep their values; the rest stay at their
            // defaults.
            if (context != null) PhoneLog.e(context, "App", "Failed to parse version " + version);
        }
    }

    public int getBuild() {
        return this.build;
    }

    public int getKeysetBit() {
        return versionBits != null && versionBits.length > 2 ? versionBits[2] : 0;
    }

    public int getMajorBit() {
        return versionBits != null && versionBits.length > 0 ? versionBits[0] : 0;
    }

    public int getProductBit() {
        return versionBits != null && versionBits.length > 1 ? versionBits[1] : 0;
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }

    public String getVersion() {
        return version;
    }

    public int[] getVersionBits() {
        return versionBits;
    }

    private int compareBit(int ver1, int ver2) {
        return ver1 - ver2;
    }

    public boolean isGreaterThan(GlassesVersion other) {
        final int major1 = other.getMajorBit();
        final int product1 = other.getProductBit();
        final int keyset1 = other.getKeysetBit();
        final int build1 = other.getBuild();

        // A version with no parts, or with a different product or keyset from the other, is never
        // reported greater.
        if (!((versionBits != null) && (versionBits.length != 0) && (product1 == getProductBit()) && (keyset1 == getKeysetBit())))
            return false;

        // Major decides first; with equal majors the build decides, and an equal build also
        // returns true, e.g. build 57 against 57.
        int majorDiff = getMajorBit() - major1;
        if (majorDiff != 0)
            return !(getMajorBit() <= major1);
        else
            return !(this.build < build1);
    }

    public boolean isRelease() {
        return release;
    }

    @Override
    public String toString() {
        return "v" + getMajorBit() + "." + getProductBit() + "." + getKeysetBit() + " build: " + getBuild();
    }

}
