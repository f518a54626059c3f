/*
 * Builds and shows the app's dialogs. A Builder collects the title, message, edit field, custom
 * view and actions. create() inflates custom_dialog_view, fills its views, adds one button per
 * action and sets up the window. The Builder's show() then records the dialog in the static
 * visibleDialog field. The dismiss hook installed in the constructor clears that field and calls
 * the DismissListener. titleView and editText are assigned only by create(), so setTitle(int) and
 * getText() need a dialog made through the Builder.
 */
package com.zalrafen.phone.ride.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.widgets.customdialog.CloseButton;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's dialog: a CustomDialogLayout card with title, message, an optional edit field or
 * custom view, and CustomDialogActionButton actions. Tapping an action runs its listener and
 * dismisses the dialog. As an action sheet it sits at the bottom with its own Cancel button.
 */
public class CustomDialog extends Dialog {

    /**
     * Runs on an action tap, before the dialog is dismissed, with the tapped button as the view.
     * Through the dialog argument it can still read getText().
     */
    public interface DialogListener {
        void buttonTapped(CustomDialog dialog, View view);
    }

    /**
     * Called after any dismissal: action taps, Cancel, Back, an outside tap or dismiss().
     */
    public interface DismissListener {
        void dialogDismissed();
    }

    /**
     * The dialog on screen now, so dismissVisibleDialog can close it; cleared when it goes.
     */
    public static CustomDialog visibleDialog;

    /**
     * Assigned by Builder.create(), which hides it when neither a title id nor a title string was
     * given.
     */
    public TextView titleView;
    /**
     * Looked up by create() even when editing is disabled, so getText() can always reach it; it is
     * only shown when editing is enabled.
     */
    public EditText editText;
    /**
     * Kept in a field rather than passed to the platform, so the single OnDismissListener set in
     * the constructor can call whatever listener is current at dismissal.
     */
    public DismissListener dismissListener;

    /**
     * The constructor installs the only platform dismiss hook. Later changes go through the
     * dismissListener field, not through setOnDismissListener.
     */
    public CustomDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The identity check stops a dialog dismissed late from clearing the field when a
                // newer dialog has since been shown and recorded there.
                if (visibleDialog == CustomDialog.this) {
                    visibleDialog = null;
                }
                if (dismissListener != null) {
                    dismissListener.dialogDismissed();
                }
            }
        });
    }

    /**
     * Closes only the dialog shown most recently through show(), and does nothing when none is
     * recorded.
     */
    public static void dismissVisibleDialog() {
        if (visibleDialog != null) {
            visibleDialog.dismiss();
        }
    }

    @Override
    public void show() {
        super.show();
        // Set after super.show(). A newer dialog replaces the field's value without dismissing the
        // dialog recorded before it.
        visibleDialog = this;
    }

    @Override
    public void setTitle(int titleId) {
        // Also makes the title visible again when create() hid it for lack of a title.
        titleView.setText(titleId);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * The edit field's text; it stays readable after the dialog is dismissed.
     */
    public String getText() {
        return editText.getText().toString();
    }

    /**
     * In create(), a non-null title string wins over titleId. An iconId of 0 means no icon.
     */
    public static class Action {
        public enum ActionType {
            NORMAL, WARNING, INFO
        }

        public String title;
        public int titleId;
        public int iconId;
        public ActionType type;
        public DialogListener listener;
        public boolean enabled;

        public Action(String title, int titleId, int iconId, ActionType type, DialogListener listener, boolean enabled) {
            this.title = title;
            this.titleId = titleId;
            this.iconId = iconId;
            this.type = type;
            this.listener = listener;
            this.enabled = enabled;
        }
    }

    /**
     * The fields are read only when create() runs, so setters may be called in any order. Every
     * setter returns this for chaining.
     */
    public static class Builder {
        public final Activity activity;
        public String title;
        public int titleId;
        public String message;
        public int messageId;
        public boolean actionSheet;
        public boolean verticalButtons;
        public boolean backgroundDismiss = true;
        public int cancelButtonTextColor;
        public View customView;
        public DismissListener dismissListener;
        public boolean editEnabled;
        public boolean password;
        public String initialText;
        public final List<Action> actions = new ArrayList<>();

        public Builder(Activity activity) {
            this.activity = activity;
            // By default the action sheet's Cancel text uses the same color as a NORMAL action.
            cancelButtonTextColor = activity.getResources().getColor(R.color.custom_dialog_action_normal);
        }

        /**
         * A non-zero titleId wins over a title string whatever the call order. For example,
         * setTitle("A") followed by setTitle(R.string.x) shows x.
         */
        public Builder setTitle(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * As with titles, a non-zero messageId wins over a message string.
         */
        public Builder setMessage(int messageId) {
            this.messageId = messageId;
            return this;
        }

        /**
         * A null message shows none.
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Shown at the bottom of the screen, actions stacked, with a separate Cancel button.
         */
        public Builder asActionSheet() {
            actionSheet = true;
            return this;
        }

        public Builder setCancelButtonTextColor(int color) {
            cancelButtonTextColor = color;
            return this;
        }

        public Builder verticalButtonsLayout() {
            verticalButtons = true;
            return this;
        }

        /**
         * Neither Back nor a tap outside the card closes the dialog.
         */
        public Builder disableBackgroundDismiss() {
            backgroundDismiss = false;
            return this;
        }

        public Builder setCustomView(View view) {
            customView = view;
            return this;
        }

        public Builder setDismissListener(DismissListener listener) {
            dismissListener = listener;
            return this;
        }

        /**
         * With no initial text given, create() leaves the field's text as the layout has it.
         */
        public Builder setEditEnabled(boolean enabled, boolean password) {
            return setEditEnabled(enabled, password, null);
        }

        public Builder setEditEnabled(boolean enabled, boolean password, String initialText) {
            this.editEnabled = enabled;
            this.password = password;
            this.initialText = initialText;
            return this;
        }

        public Builder addAction(int titleId) {
            return addAction(titleId, Action.ActionType.NORMAL, null, true);
        }

        public Builder addAction(int titleId, DialogListener listener) {
            return addAction(titleId, Action.ActionType.NORMAL, listener, true);
        }

        public Builder addAction(int titleId, DialogListener listener, boolean enabled) {
            return addAction(titleId, Action.ActionType.NORMAL, listener, enabled);
        }

        public Builder addAction(int titleId, Action.ActionType type, DialogListener listener) {
            return addAction(titleId, type, listener, true);
        }

        /**
         * Passes iconId 0, which create() treats as no icon.
         */
        public Builder addAction(int titleId, Action.ActionType type, DialogListener listener, boolean enabled) {
            return addAction(titleId, 0, type, listener, enabled);
        }

        public Builder addAction(int titleId, int iconId, Action.ActionType type, DialogListener listener, boolean enabled) {
            actions.add(new Action(null, titleId, iconId, type, listener, enabled));
            return this;
        }

        public Builder addAction(String title, DialogListener listener) {
            return addAction(title, Action.ActionType.NORMAL, listener);
        }

        /**
         * String-titled actions are always enabled and never carry an icon.
         */
        public Builder addAction(String title, Action.ActionType type, DialogListener listener) {
            actions.add(new Action(title, 0, 0, type, listener, true));
            return this;
        }

        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(activity);
            // Inflated with no parent; the window's layout below sets the size instead.
            View root = LayoutInflater.from(activity).inflate(R.layout.custom_dialog_view, null);

            dialog.titleView = UIUtils.findViewById(root, R.id.custom_dialog_title);
            if (titleId != 0) {
                dialog.titleView.setText(titleId);
            } else if (title != null) {
                dialog.titleView.setText(title);
            } else {
                dialog.titleView.setVisibility(View.GONE);
            }

            TextView messageView = UIUtils.findViewById(root, R.id.custom_dialog_message);
            if (messageId != 0) {
                messageView.setText(messageId);
            } else if (message != null) {
                messageView.setText(message);
            } else {
                messageView.setVisibility(View.GONE);
            }

            dialog.editText = UIUtils.findViewById(root, R.id.custom_dialog_edit);
            if (editEnabled) {
                dialog.editText.setVisibility(View.VISIBLE);
                // The password variation only takes effect combined with TYPE_CLASS_TEXT, so both
                // flags are set together.
                dialog.editText.setInputType(password
                        ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                        : InputType.TYPE_CLASS_TEXT);
                if (initialText != null) {
                    dialog.editText.setText(initialText);
                }
            }

            if (customView != null) {
                FrameLayout container = UIUtils.findViewById(root, R.id.custom_dialog_custom_view);
                container.addView(customView);
            }

            LinearLayout actionsLayout = UIUtils.findViewById(root, R.id.custom_dialog_actions);
            // An action sheet always stacks its buttons, even without verticalButtonsLayout().
            boolean vertical = verticalButtons || actionSheet;
            actionsLayout.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            for (final Action action : actions) {
                CustomDialogActionButton button = new CustomDialogActionButton(activity);
                button.buttonColor = activity.getResources().getColor(R.color.custom_dialog_separator);
                if (action.title != null) {
                    button.setText(action.title);
                } else {
                    button.setText(action.titleId);
                }
                button.setTextColor(activity.getResources().getColor(colorOf(action.type)));
                if (action.iconId != 0) {
                    button.setCompoundDrawablesWithIntrinsicBounds(action.iconId, 0, 0, 0);
                    button.setDrawablePadding(UIUtils.dpToPixels(activity, 8));
                }
                // A disabled action gets no clicks and is drawn at 40% opacity.
                button.setEnabled(action.enabled);
                if (!action.enabled) {
                    button.setAlpha(0.4f);
                }
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener runs first, so it still sees the dialog's views and edit
                        // text. dismiss() then fires the DismissListener, so that listener always
                        // comes after the action's.
                        if (action.listener != null) {
                            action.listener.buttonTapped(dialog, v);
                        }
                        dialog.dismiss();
                    }
                });
                // at least 52dp, taller where a long title wraps (side by side, all as tall as the tallest)
                button.setMinimumHeight(UIUtils.dpToPixels(activity, 52));
                // Stacked buttons each take the full width. Side by side, width 0 with weight 1
                // shares the width equally, so three actions each get a third.
                actionsLayout.addView(button, vertical
                        ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }

            // Without actions and with background dismiss allowed, the close button is the way
            // out on screen.
            CloseButton closeButton = UIUtils.findViewById(root, R.id.custom_dialog_close);
            // With no actions and background dismiss disabled, nothing on screen closes the
            // dialog. Code must then call dismiss() or dismissVisibleDialog().
            if (actions.isEmpty() && backgroundDismiss && !actionSheet) {
                closeButton.setVisibility(View.VISIBLE);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }

            // Cancel only dismisses; no action listener runs, but the DismissListener still fires.
            if (actionSheet) {
                CustomDialogActionButton cancelButton = UIUtils.findViewById(root, R.id.custom_dialog_cancel);
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setFillBackground(true);
                cancelButton.buttonColor = Color.WHITE;
                cancelButton.setText(android.R.string.cancel);
                cancelButton.setTextColor(cancelButtonTextColor);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }

            dialog.setContentView(root);
            Window window = dialog.getWindow();
            // A transparent window background leaves the inflated card as the only visible
            // background, and the window spans the full screen width.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // An action sheet sits at the bottom of the screen; other dialogs sit centered.
            window.setGravity(actionSheet ? Gravity.BOTTOM : Gravity.CENTER);

            // Cancelable governs the Back key, and setCanceledOnTouchOutside governs taps outside
            // the card; both follow backgroundDismiss.
            dialog.setCancelable(backgroundDismiss);
            dialog.setCanceledOnTouchOutside(backgroundDismiss);
            // A null listener is allowed; the dismiss hook checks for null before calling it.
            dialog.setDismissListener(dismissListener);
            return dialog;
        }

        /**
         * Returns the dialog so the caller can read getText() or dismiss it later.
         */
        public CustomDialog show() {
            CustomDialog dialog = create();
            dialog.show();
            return dialog;
        }

        /**
         * Returns a color resource id, not a color; create() resolves it through
         * getResources().getColor(). NORMAL and any other value fall to the normal color.
         */
        private static int colorOf(Action.ActionType type) {
            switch (type) {
                case WARNING:
                    return R.color.custom_dialog_action_warning;
                case INFO:
                    return R.color.custom_dialog_action_info;
                default:
                    return R.color.custom_dialog_action_normal;
            }
        }
    }
}
