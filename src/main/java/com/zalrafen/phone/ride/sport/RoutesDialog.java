/*
 * Shows route names as a multi-choice list and hands the ids of the checked routes to
 * onPositiveClick or onNegativeClick, which do nothing until overridden. mItems holds ids and
 * mItemNames holds the labels at the same positions, so index which in the click listener picks
 * the id behind the shown label. onCreateDialog restores texts and lists from saved state when
 * needed, starts each build with an empty selection, and wires the list and both buttons to
 * mSelectedItems.
 */
package com.zalrafen.phone.ride.sport;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrafen.phone.ride.SportTrackerFragment;

import java.util.ArrayList;

/**
 * ValidFragment is suppressed because of the argument constructor; the dialog texts and items
 * are kept in the saved state, while overridden callbacks and the tracker fragment are lost on
 * re-creation.
 */
@SuppressLint("ValidFragment")
public class RoutesDialog extends DialogFragment {

    public String mTitle;
    public String mPositiveText;
    public String mNegativeText;
    public ArrayList<String> mItems;
    public ArrayList<String> mItemNames;
    /**
     * Holds ids, not labels, in the order they were checked.
     */
    public ArrayList<String> mSelectedItems;// Where we track the selected items

    public void onPositiveClick(ArrayList<String> routeIds) {
    }

    public void onNegativeClick(ArrayList<String> routeIds) {
    }

    public void init(String title, String positiveText, String negativeText, ArrayList<String> items, ArrayList<String> itemNames) {
        mTitle = title;
        mPositiveText = positiveText;
        mNegativeText = negativeText;
        mItems = items;
        mItemNames = itemNames;
    }

    public RoutesDialog(String title, String positiveText, String negativeText, ArrayList<String> items, ArrayList<String> itemNames) {
        mTitle = title;
        mPositiveText = positiveText;
        mNegativeText = negativeText;
        mItems = items;
        mItemNames = itemNames;
    }

    public RoutesDialog() {
    }

    public SportTrackerFragment sportTrackerFragment;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Saved values are read only while mItemNames is still null, which is the case for a
        // fragment re-created through the empty constructor. Otherwise init or the argument
        // constructor must have set mItemNames before the dialog is created.
        if (savedInstanceState != null && mItemNames == null) {
            mTitle = savedInstanceState.getString("routesDialogTitle");
            mPositiveText = savedInstanceState.getString("routesDialogPositiveText");
            mNegativeText = savedInstanceState.getString("routesDialogNegativeText");
            mItems = savedInstanceState.getStringArrayList("routesDialogItems");
            mItemNames = savedInstanceState.getStringArrayList("routesDialogItemNames");
        }

        // Reset on every build to match the null checked array passed below, which shows every box
        // unchecked; a selection made before re-creation is not carried over.
        mSelectedItems = new ArrayList<>();

        CharSequence[] listItems = new CharSequence[mItemNames.size()];
        for(int i = 0; i < listItems.length; ++i) {
            listItems[i] = mItemNames.get(i);
        }
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mTitle)
                .setMultiChoiceItems(listItems, null, new DialogInterface.OnMultiChoiceClickListener() { @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // Checking the row at index 2 adds mItems.get(2), and unchecking it removes
                    // that id again.
                    String item = mItems.get(which);
                    if (isChecked) {
                        mSelectedItems.add(item);
                    } else if (mSelectedItems.contains(item)) {
                        mSelectedItems.remove(item);
                    }
                }
                })
                .setPositiveButton(mPositiveText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Both buttons pass the live selection list itself, so a caller that keeps
                        // it sees any later changes made while the dialog is still open.
                        onPositiveClick(mSelectedItems);
                    }
                })
                .setNegativeButton(mNegativeText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onNegativeClick(mSelectedItems);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("routesDialogTitle", mTitle);
        outState.putString("routesDialogPositiveText", mPositiveText);
        outState.putString("routesDialogNegativeText", mNegativeText);
        outState.putStringArrayList("routesDialogItems", mItems);
        outState.putStringArrayList("routesDialogItemNames", mItemNames);
    }

    public void setSportTrackerFragment(SportTrackerFragment rideFragment) {
        sportTrackerFragment = rideFragment;
    }
}
