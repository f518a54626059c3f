/*
 * Asks the user for a whole-number goal and interval in an AlertDialog and passes the result to
 * abstract callbacks that a subclass supplies. showDialog fills both fields with starting values
 * and labels them with the title and optional units. On Start it parses the text, calling
 * onDialogSelected on success or onDialogError when parsing fails; Cancel calls onDialogCancel.
 */
package com.zalrafen.phone.ride.sport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;

public abstract class GoalDialog {

    public Activity mContext;
    public LayoutInflater mInflater;

    public abstract void onDialogSelected(int goal, int interval);
    public abstract void onDialogError(String errorMessage);
    public abstract void onDialogCancel();

    public GoalDialog(Activity fragment) {
        mContext = fragment;
        mInflater = fragment.getLayoutInflater();
    }

    public void showDialog(String title, int initialGoal, int initialInterval, String units) {
        View dialogView = mInflater.inflate(R.layout.goal_dialog_layout, null);

        final EditText txtGoal = (EditText)dialogView.findViewById(R.id.goalValue);
        txtGoal.setText(Integer.toString(initialGoal));
        // Selecting all on focus lets a typed number replace the starting value instead of being
        // appended to it.
        txtGoal.setSelectAllOnFocus(true);

        final EditText txtInterval = (EditText)dialogView.findViewById(R.id.goalInterval);
        txtInterval.setText(Integer.toString(initialInterval));
        txtInterval.setSelectAllOnFocus(true);

        TextView label = (TextView)dialogView.findViewById(R.id.goalLabel);
        // The title "Distance" with units "km" gives "Distance (km):", and null or empty units
        // give "Distance:".
        if(units == null || units.isEmpty()) {
            label.setText(title + ":");
        } else {
            label.setText(title + " (" + units + "):");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Enter " + title + " Goal:");
        builder.setView(dialogView);
        builder.setPositiveButton("Start", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty field, text such as "12.5" or a number beyond int range throws
                // NumberFormatException, whose message goes to onDialogError. The dialog still
                // closes, as AlertDialog buttons do.
                try {
                    int goal = Integer.parseInt(txtGoal.getText().toString());
                    int interval = Integer.parseInt(txtInterval.getText().toString());
                    onDialogSelected(goal, interval);
                } catch (Exception e) {
                    onDialogError(e.getMessage());
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDialogCancel();
            }
        });
        // The dialog is created before the focus listeners so they can reach its window. Either
        // field gaining focus requests an always-visible soft keyboard for that window.
        final AlertDialog dlg = builder.create();
        txtGoal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Window window = dlg.getWindow();
                    if (window != null)
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        txtInterval.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Window window = dlg.getWindow();
                    if (window != null)
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dlg.show();
    }
}
