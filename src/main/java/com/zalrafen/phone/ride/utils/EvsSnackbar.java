/*
 * Wraps a design-library Snackbar so its message text is recolored from a color resource when it
 * is built, and its action text when an action is added. It also carries an integer id that
 * callers set and read back. A null view leaves both context and snackbar unset, and only isShown
 * checks for that empty state.
 */
package com.zalrafen.phone.ride.utils;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;

public class EvsSnackbar {

    public Context context;
    public int snackbarId;
    public Snackbar snackbar;

    public EvsSnackbar(View view, int resId, int duration) {
        // The string resource is looked up only when the view is non-null; otherwise an empty
        // string is passed, and the String constructor returns early anyway.
        this(view, view != null ? view.getContext().getResources().getString(resId) : "",duration);
    }

    public static EvsSnackbar make(View view, int resId, int duration) {
        return new EvsSnackbar(view, resId, duration);
    }

    public EvsSnackbar(View view, String text, int duration) {
        if (view == null) {
            return;
        }
        context = view.getContext();
        // The message TextView is found by the design library's snackbar_text id and recolored
        // right after creation, so every wrapper shows the same text color.
        snackbar = Snackbar.make(view,text,duration);
        ((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(view.getContext().getResources().getColor(R.color.snackbarTextColor));
    }

    public static EvsSnackbar make(View view, String text, int duration) {
        return new EvsSnackbar(view, text, duration);
    }

    public void dismiss() {
        snackbar.dismiss();
    }

    public int getSnackbarId() {
        return snackbarId;
    }

    public boolean isShown() {
        if (snackbar == null) {
            return false;
        }
        return snackbar.isShown();
    }

    public void setAction(int resId, View.OnClickListener onClickListener) {
        snackbar.setAction(resId,onClickListener);
        // Uses the context saved by the constructor, so the wrapper must have been built with a
        // non-null view.
        snackbar.setActionTextColor(context.getResources().getColor(R.color.phoneGreen));
    }

    public void setSnackbarId(int snackbarId) {
        this.snackbarId = snackbarId;
    }

    public void show() {
        snackbar.show();
    }
}
