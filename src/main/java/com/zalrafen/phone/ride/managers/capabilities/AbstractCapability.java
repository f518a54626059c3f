/*
 * Decides whether glasses have one capability by matching them against version entries that a
 * subclass registers through addSupportedVersion. getRelevantVersion picks the entry whose keyset
 * and product bits equal those of the glasses. isSupported then requires the glasses version to be
 * greater than that entry, via isGreaterThan. getVersionAsString reads the current glasses version
 * from ManagerFactory's glasses manager and shows the matched entry.
 */
package com.zalrafen.phone.ride.managers.capabilities;

import com.zalrafen.phone.ride.data.GlassesVersion;
import com.zalrafen.phone.ride.managers.ManagerFactory;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCapability implements ICapability {

    //<editor-fold desc="Members">
    public List<GlassesVersion> supportedVersions;
    //</editor-fold>

    //<editor-fold desc="Private Methods">
    private GlassesVersion getRelevantVersion(GlassesVersion version) {
        // The first entry with equal keyset and product bits wins, so a later entry for the same
        // pair is never consulted.
        for (GlassesVersion supportedVersion : supportedVersions) {
            if (supportedVersion.getKeysetBit() == version.getKeysetBit()
                    && supportedVersion.getProductBit() == version.getProductBit()) {
                return supportedVersion;
            }
        }
        // Null means no entry exists for this keyset and product pair.
        return null;
    }
    //</editor-fold>

    //<editor-fold desc="Public Methods">
    public void addSupportedVersion(GlassesVersion version) {
        // The list is created on the first add.
        if (supportedVersions == null) {
            supportedVersions = new ArrayList<>();
        }
        supportedVersions.add(version);
    }

    public String getVersionAsString() {
        GlassesVersion currentVersion = ManagerFactory.glassesManager.getGlassesVersion();
        if (currentVersion == null) {
            return "Unknown";
        }
        GlassesVersion relevantVersion = getRelevantVersion(currentVersion);
        // "Unknown" covers both cases: no glasses version is known, or no entry matches it.
        return relevantVersion != null ? relevantVersion.toString() : "Unknown";
    }
    //</editor-fold>

    //<editor-fold desc="ICapability Implementation">
    @Override
    public boolean isSupported(GlassesVersion version) {
        // Glasses whose keyset and product have no entry don't have the capability.
        GlassesVersion relevantVersion = getRelevantVersion(version);
        return relevantVersion != null && version.isGreaterThan(relevantVersion);
    }
    //</editor-fold>

}
