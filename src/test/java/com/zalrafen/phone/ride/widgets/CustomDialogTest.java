/*
 * Checks CustomDialog as built through its Builder inside a plain Robolectric Activity. Actions
 * are tapped as children of the actions container, and the main looper is then idled so that work
 * posted by the tap runs. A DismissListener writes into the shared events list, so the order of
 * listener calls and dismissal can be asserted as a string. The tests cover the order of an action
 * and its dismissal, text read after dismissal, an action sheet closing itself and its Cancel,
 * Back with background dismiss disabled, and the order of the layout's styleable indices.
 */
package com.zalrafen.phone.ride.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalrafen.phone.ride.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CustomDialogTest {

    private Activity activity;
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list; the second
     * test also clears it midway.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private CustomDialog.DismissListener dismissRecorder() {
        return new CustomDialog.DismissListener() {
            @Override
            public void dialogDismissed() {
                events.add("dismissed");
            }
        };
    }

    /**
     * Idling runs tasks queued on the main looper; the dismissal callback appears in events only
     * after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void actionRunsItsListenerDismissesOnceAndTextStaysReadable() {
        CustomDialog.Builder builder = new CustomDialog.Builder(activity)
                .setTitle("Authentication")
                .setEditEnabled(true, true, "")
                .setDismissListener(dismissRecorder());
        // Cancel is added first, so OK is child 1 of the actions container.
        builder.addAction("Cancel", null);
        builder.addAction("OK", new CustomDialog.DialogListener() {
            @Override
            public void buttonTapped(CustomDialog dialog, View view) {
                // As WifiSearchPage does: dismiss first, then read the password.
                dialog.dismiss();
                // The text is read after dismiss() to check that the field keeps its value once
                // the dialog closes.
                events.add("ok:" + dialog.getText());
            }
        });
        CustomDialog dialog = builder.show();
        ((EditText) dialog.findViewById(R.id.custom_dialog_edit)).setText("secret");

        ViewGroup actions = (ViewGroup) dialog.findViewById(R.id.custom_dialog_actions);
        actions.getChildAt(1).performClick();
        idle();

        assertFalse(dialog.isShowing());
        // "ok" comes before "dismissed" although dismiss() ran first, so the dismiss notification
        // reaches the listener only later.
        assertEquals("[ok:secret, dismissed]", events.toString());
        assertEquals("secret", dialog.getText());
    }

    @Test
    public void actionSheetActionsAndItsCancelAndBackgroundDismissRules() {
        CustomDialog.Builder sheet = new CustomDialog.Builder(activity).setTitle("Route").asActionSheet()
                .setDismissListener(dismissRecorder());
        sheet.addAction("Delete", CustomDialog.Action.ActionType.WARNING, new CustomDialog.DialogListener() {
            @Override
            public void buttonTapped(CustomDialog dialog, View view) {
                events.add("delete");
            }
        });
        // A listener that does not dismiss still closes the sheet.
        CustomDialog sheetDialog = sheet.show();
        ((ViewGroup) sheetDialog.findViewById(R.id.custom_dialog_actions)).getChildAt(0).performClick();
        idle();
        assertFalse(sheetDialog.isShowing());
        assertEquals("[delete, dismissed]", events.toString());

        // The sheet's own Cancel closes it without running any action.
        events.clear();
        // The same builder shows a new dialog, and the events were cleared, so any entry comes
        // from this dialog alone.
        sheetDialog = sheet.show();
        View cancel = sheetDialog.findViewById(R.id.custom_dialog_cancel);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        idle();
        assertFalse(sheetDialog.isShowing());
        // Only "dismissed" is recorded, which shows Cancel runs no action listener.
        assertEquals("[dismissed]", events.toString());

        // disableBackgroundDismiss: Back leaves it up; dismissVisibleDialog still closes it.
        CustomDialog pinned = new CustomDialog.Builder(activity).setTitle("Wi-Fi")
                .disableBackgroundDismiss().show();
        pinned.onBackPressed();
        assertTrue(pinned.isShowing());
        // The static dismiss closes the dialog even though Back did not.
        CustomDialog.dismissVisibleDialog();
        assertFalse(pinned.isShowing());

        // A plain dialog closes on Back.
        CustomDialog plain = new CustomDialog.Builder(activity).setTitle("Units").addAction(android.R.string.ok).show();
        plain.onBackPressed();
        assertFalse(plain.isShowing());
    }

    @Test
    public void customDialogLayoutAttributeIndicesMatchItsReads() {
        // CustomDialogLayout reads 0 = border height, 1 = radius, 2 = tint.
        assertEquals(0, R.styleable.CustomDialogLayout_borderHeight);
        assertEquals(1, R.styleable.CustomDialogLayout_borderRadius);
        assertEquals(2, R.styleable.CustomDialogLayout_tintColor);
    }
}
