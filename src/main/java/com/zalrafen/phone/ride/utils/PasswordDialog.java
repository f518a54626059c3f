/*
 * Shows an alert with one masked text field and passes what was typed to the subclass. Ok calls
 * onOK with the text; Cancel cancels the dialog and then calls onCancel. The short overload uses a
 * Wi-Fi password prompt.
 */
package com.zalrafen.phone.ride.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

public abstract class PasswordDialog {

    public void show(Context context) {
        show(context,"Authentication", "Please enter the WiFi network password:");
    }

    public void show(Context context, String header, String msg)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        final EditText input = new EditText(context);
        // The masking changes only what is drawn; onOK still receives the plain text.
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        alert.setView(input);
        alert.setTitle(header);
        alert.setIcon(android.R.drawable.ic_menu_help);
        alert.setMessage(msg);
        alert.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // An empty field gives an empty string here, not null.
                        onOK(input.getText().toString());
                    }
                });

        alert.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        dialog.cancel();
                        onCancel();
                    }
                });
        alert.show();
    }

    public abstract void onCancel();

    public abstract void onOK(String payload);
}
