package com.zalrafen.phone.ride.utils;

import java.util.List;

/**
 * String helpers.
 */
public class StringUtils {

    /**
     * The items in order with the separator between them: ["a", "b"] and "&user=" give
     * "a&user=b". Items are not encoded.
     */
    public static String join(List<String> items, String separator) {
        // An empty list gives the empty string, and a single item comes back without a separator.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(items.get(i));
        }
        return sb.toString();
    }
}
