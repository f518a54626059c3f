/*
 * Keeps a set of rows and checks each row whose getId equals the given id while unchecking all the
 * others. If no row has that id, every row ends up unchecked. Adding the same row twice has no
 * effect, because the rows are held in a set.
 */
package com.zalrafen.phone.ride.adapters;

import java.util.HashSet;
import java.util.Set;

public class RadioButtonRowsGroup {

    public Set<GenericRadioButtonRow> rowsSet = new HashSet<>();

    public void addRow (GenericRadioButtonRow row) {
        this.rowsSet.add(row);
    }

    public void setChecked(int id) {
        for (GenericRadioButtonRow row : this.rowsSet) {
            boolean isSelected = (row.getId() == id);
            row.setChecked(isSelected);
        }
    }
}
