/*
 * Shows a list of activities in a dialog and reports which ones the user picked through
 * onPositiveClick and onNegativeClick, which do nothing until overridden. onCreateDialog builds
 * the dialog, its optional buttons and the list view. onActivityCreated then fills that list
 * through ActivitiesDialogAdapter and handles row taps. Both share _selectedItems, a list of
 * positions into _activities. Title, button texts, list mode and activities survive re-creation
 * through onSaveInstanceState; the selection does not and starts empty.
 */
package com.zalrafen.phone.ride.sport;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.shared.events.common.ActivityData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class ActivitiesDialog extends DialogFragment {

    public static final String TAG = "Strava";

    /**
     * A ListView choice mode: CHOICE_MODE_MULTIPLE shows checkboxes and lets taps toggle them,
     * while any other value closes the dialog on the first tap.
     */
    public int _listViewMode;
    /**
     * Shared with the adapter, which also adds and removes positions when a checkbox itself is
     * clicked.
     */
    public List<Integer> _selectedItems = new ArrayList<>();
    public String _title;
    public String[] _actions;
    public List<ActivityData> _activities;
    public ListView _list;

    /**
     * Maps each stored position back to its activity in selection order, so taps on rows 3 then 1
     * return the activities at 3 and 1 in that order.
     */
    private ArrayList<ActivityData> getSelectedActivities() {
        ArrayList<ActivityData> acts = new ArrayList<>();
        for (Integer i : _selectedItems) {
            acts.add(_activities.get(i));
        }
        return acts;
    }

    public void onPositiveClick(ArrayList<ActivityData> activities) {
    }

    public void onNegativeClick(ArrayList<ActivityData> activities) {
    }

    /**
     * Fragments re-created by the system use the empty constructor; the fields set here or in init
     * are kept in the saved state and restored in onCreateDialog.
     */
    public ActivitiesDialog(int listViewMode, String title, String[] actions, List<ActivityData> activities) {
        _title = title;
        _actions = actions;
        _activities = activities;
        _listViewMode = listViewMode;
    }

    public ActivitiesDialog() {
    }

    /**
     * Lets a caller of the empty constructor set the same fields as the argument constructor. It
     * must run before the dialog is first created, because onCreateDialog reads _actions.length.
     */
    public void init(int listViewMode, String title, String[] actions, List<ActivityData> activities) {
        _title = title;
        _actions = actions;
        _activities = activities;
        _listViewMode = listViewMode;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        List<Map<String, String>> listData = new ArrayList<>();
        for (ActivityData activityData : _activities) {
            Map<String, String> tempMap = new HashMap<>(2);
            tempMap.put("routeName", activityData.RouteName);
            tempMap.put("date", activityData.Date);
            listData.add(tempMap);
        }
        ActivitiesDialogAdapter adapter;
        adapter = new ActivitiesDialogAdapter(_listViewMode, getActivity(), _activities, _selectedItems);

        _list.setAdapter(adapter);
        _list.setChoiceMode(_listViewMode);
        _list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In single-choice mode the tapped row replaces any earlier selection, so the
                // callback gets exactly one activity; the dialog is dismissed before the callback
                // runs.
                if(_listViewMode != ListView.CHOICE_MODE_MULTIPLE) {
                    getDialog().dismiss();
                    _selectedItems.clear();
                    _selectedItems.add(position);
                    ArrayList<ActivityData> act = getSelectedActivities();
                    onPositiveClick(act);
                } else {
                    Log.d(TAG, "onItemClick: " + position);
                    // Toggling the row's checkbox here keeps what is shown in step with
                    // _selectedItems.
                    CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkBox);
                    checkbox.toggle();
                    Log.d(TAG, "isChecked: " + checkbox.isChecked());
                    if(checkbox.isChecked()) {
                        _selectedItems.add(position);
                    } else {
                        // Integer.valueOf makes remove drop the position by value rather than
                        // treating it as a list index.
                        _selectedItems.remove(Integer.valueOf(position));
                    }
                }
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only a fragment re-created through the empty constructor still has _actions null, so
        // values a caller passed in are never overwritten by saved ones.
        if (savedInstanceState != null && _actions == null) {
            _listViewMode = savedInstanceState.getInt("activitiesDialogListViewMode");
            _title = savedInstanceState.getString("activitiesDialogTitle");
            _actions = savedInstanceState.getStringArray("activitiesDialogActions");
            _activities = (List<ActivityData>) savedInstanceState.getSerializable("activitiesDialogActivities");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(_title);

        // _actions[0] labels the negative button and _actions[1] the positive one, and an empty
        // array gives no buttons. Each button passes the current selection.
        if(_actions.length > 0) {
            builder.setNegativeButton(_actions[0], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ArrayList<ActivityData> act = getSelectedActivities();
                    onNegativeClick(act);
                }
            });
        }

        if(_actions.length > 1) {
            builder.setPositiveButton(_actions[1], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ArrayList<ActivityData> act = getSelectedActivities();
                    onPositiveClick(act);
                }
            });
        }

        View v = getActivity().getLayoutInflater().inflate(R.layout.activities_dialog_fragment, null, false);
        _list = (ListView) v.findViewById(R.id.activities_list);
        builder.setView(v);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("activitiesDialogListViewMode", _listViewMode);
        outState.putString("activitiesDialogTitle", _title);
        outState.putStringArray("activitiesDialogActions", _actions);
        // Copied into an ArrayList, which is Serializable, whatever List type was passed in.
        outState.putSerializable("activitiesDialogActivities", new ArrayList<>(_activities));
    }
}
