/*
 * Maps server type texts to three constants.
 */
package com.zalrafen.phone.ride.data.server;

public enum LegalType {
    TERMS("terms"),
    PRIVACY("privacy"),
    LICENSE("license");

    public final String type;

    LegalType(String s) {
        type = s;
    }

    /**
     * Case-sensitive linear search; unknown or null text returns null.
     */
    public static LegalType typeByText(String text) {
        for (LegalType lType : values()) {
            if (lType.type.equals(text))
                return lType;
        }
        return null;
    }
}
