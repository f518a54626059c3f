/*
 * Gives each cell data class a view type number keyed by its class name. Numbers are handed out as
 * 1, 2, 3 and so on, in the order the classes first ask, through a static map shared by all
 * instances.
 */
package com.zalrafen.phone.ride.viewholders;

import java.util.HashMap;
import java.util.Map;

public abstract class GenericCellData implements ICellData {
    public static Map<String, Integer> cellTypeMap = new HashMap<>();

    public static int getViewType(Class cls) {
        String key = cls.getName();
        if (cellTypeMap.get(key) == null) {
            cellTypeMap.put(key, cellTypeMap.size() + 1);
        }

        return cellTypeMap.get(key);
    }

    @Override
    public int getViewType() {
        return getViewType(this.getClass());
    }
}
