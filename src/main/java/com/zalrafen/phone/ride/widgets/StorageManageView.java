/*
 * Shows a storage category card with a title, description lines, an action button and an optional
 * link, plus a delete confirmation dialog drawn over a blurred copy of the card. init inflates the
 * layout, caches the child views, wires every click to the StorageActionsListener and applies the
 * XML attributes. showWarningDialog fills the message, blurs the content into the overlay image
 * and cross-fades the content out and the overlay and dialog in; hideWarningDialog reverses that.
 * dialogVisible records which state was last requested, and listener calls are skipped while no
 * listener is set.
 */
package com.zalrafen.phone.ride.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.utils.BlurBuilder;
import com.zalrafen.phone.ride.utils.UIUtils;

public class StorageManageView extends FrameLayout {

    public TextView titleTextView;
    public TextView descriptionView;
    public ImageButton actionButton;
    public Button forceDeleteButton;
    public Button cancelDialogButton;
    public ImageView blurImageView;
    public LinearLayout dialogLayout;
    public View contentView;
    public boolean dialogVisible;

    /**
     * Receives all user actions. It may be null; then clicks only hide the dialog where they would
     * anyway.
     */
    public StorageActionsListener storageActionsListener;
    public Button linkButton;
    public String description;
    public String title;
    public TextView dialogMessageView;
    public String descriptionLine1;
    public String descriptionLine2;
    public TextView descriptionLine1View;
    public TextView descriptionLine2View;
    public int backgroundResourceId;
    public boolean linkEnabled;

    public StorageManageView(Context context) {
        super(context);
        init(context, null);
    }

    public StorageManageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public StorageManageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Inflated against this as parent but attached explicitly, so the root takes its layout
        // params from this FrameLayout.
        View view = LayoutInflater.from(context).inflate(R.layout.view_storage_manage, this, false);
        addView(view);
        titleTextView = (TextView)view.findViewById(R.id.txtTitle);
        descriptionView = (TextView)view.findViewById(R.id.txtDescription);
        descriptionLine1View = (TextView)view.findViewById(R.id.txtDescriptionLine1);
        descriptionLine2View = (TextView)view.findViewById(R.id.txtDescriptionLine2);
        linkButton = (Button) view.findViewById(R.id.linkAction);
        actionButton = (ImageButton)view.findViewById(R.id.btnAction);
        blurImageView = (ImageView)view.findViewById(R.id.imgBlur);
        dialogLayout = (LinearLayout)view.findViewById(R.id.layoutDialog);
        forceDeleteButton = (Button)view.findViewById(R.id.btnDelete);
        cancelDialogButton = (Button)view.findViewById(R.id.btnCancel);
        contentView = view.findViewById(R.id.contentView);
        dialogMessageView = (TextView)view.findViewById(R.id.dialogMessage);

        // Card taps are only reported to the listener; the view itself changes nothing.
        contentView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (null != storageActionsListener) {
                    storageActionsListener.contentViewClicked();
                }
            }
        });

        // Made clickable so the blurred overlay consumes touches that land on it while the dialog
        // is shown.
        blurImageView.setClickable(true);
        // Confirming in the dialog reports a forced delete, then hides the dialog whether or not a
        // listener is set.
        forceDeleteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null != storageActionsListener) {
                    storageActionsListener.deleteActionClicked(StorageManageView.this, true);
                }
                StorageManageView.this.hideWarningDialog();
            }
        });
        cancelDialogButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                StorageManageView.this.hideWarningDialog();
            }
        });

        // The link reports a download and also hides the dialog; hideWarningDialog returns early
        // when the dialog is not visible.
        linkButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (null != storageActionsListener) {
                    storageActionsListener.downloadActionClicked(StorageManageView.this);
                }
                StorageManageView.this.hideWarningDialog();
            }
        });

        // The main action only reports a non-forced delete; it neither shows nor hides the dialog
        // here.
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != storageActionsListener) {
                    storageActionsListener.deleteActionClicked(StorageManageView.this, false);
                }
            }
        });

        if (null != attrs) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.StorageManageView,
                    0, 0);
            try {
                // Indexes are positions in the StorageManageView styleable array. When attrs is
                // null these fields stay null, 0 and false, so the texts are set to null and the
                // link is hidden.
                backgroundResourceId = a.getResourceId(0, 0);
                title = a.getString(5);
                description = a.getString(1);
                descriptionLine1 = a.getString(2);
                descriptionLine2 = a.getString(3);
                linkEnabled = a.getBoolean(4, false);

            } finally {
                a.recycle();
            }
        }
        if (0 != backgroundResourceId) {
            contentView.setBackgroundResource(backgroundResourceId);
        }
        titleTextView.setText(title);
        descriptionView.setText(description);
        descriptionLine1View.setText(descriptionLine1);
        descriptionLine2View.setText(descriptionLine2);
        // The link button keeps its layout visibility only when the link attribute is true;
        // otherwise it is removed from layout.
        if (!linkEnabled) {
            linkButton.setVisibility(View.GONE);
        }

    }

    public ImageButton getActionButton() {
        return actionButton;
    }

    public Button getLinkButton() {
        return linkButton;
    }

    /**
     * Fades the card back to full opacity and the overlay and dialog to transparent. The overlay
     * and dialog become INVISIBLE only when their fades end, so they stay on screen while fading.
     */
    public void hideWarningDialog() {
        if (!dialogVisible) { return; }
        dialogVisible = false;
        UIUtils.animate(contentView).alpha(1).setListener(null);
        UIUtils.animate(blurImageView)
                .alpha(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        blurImageView.setVisibility(View.INVISIBLE);
                    }
                });
        UIUtils.animate(dialogLayout)
                .alpha(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        dialogLayout.setVisibility(View.INVISIBLE);
                    }
                });
    }


    public boolean isDialogVisible() {
        return dialogVisible;
    }

    public void setDescriptionLine1(String descriptionLine1) {
        this.descriptionLine1 = descriptionLine1;
        descriptionLine1View.setText(this.descriptionLine1);
    }

    public void setDescriptionLine2(String descriptionLine2) {
        this.descriptionLine2 = descriptionLine2;
        descriptionLine2View.setText(this.descriptionLine2);
    }

    public TextView getDescriptionLine1View() {
        return descriptionLine1View;
    }

    public TextView getDescriptionLine2View() {
        return descriptionLine2View;
    }

    /**
     * Callbacks from the card: download from the link button, delete from the action button or the
     * dialog, and content taps.
     */
    public interface StorageActionsListener {
        void downloadActionClicked(StorageManageView storageManageView);

        /**
         * forceDelete is true only from the dialog's delete button and false from the action
         * button.
         */
        void deleteActionClicked(StorageManageView storageManageView, boolean forceDelete);

        void contentViewClicked();
    }

    public void setStorageActionsListener(StorageActionsListener storageActionsListener) {
        this.storageActionsListener = storageActionsListener;
    }

    /**
     * There is no visibility check, so calling this while the dialog is shown restarts the fades
     * from zero and blurs the content again.
     */
    public void showWarningDialog(int mediaCount) {
        dialogVisible = true;
        // The count fills the format specifier in the delete_media_message string resource.
        dialogMessageView.setText(String.format(getResources().getString(R.string.delete_media_message), mediaCount));
        // The overlay and dialog are made visible at alpha 0 before their fades start, so they
        // rise from transparent instead of appearing at once.
        dialogLayout.setAlpha(0);
        dialogLayout.setVisibility(View.VISIBLE);
        blurImageView.setAlpha(0);
        blurImageView.setVisibility(View.VISIBLE);
        // Blur the content view into the overlay image behind the dialog
        BlurBuilder.with(getContext()).blur(contentView).setRadius(7.5f)
                .setBlurTintColor(Color.parseColor("#77ffffff"))
                .into(blurImageView);
        // The fade-ins pass a null listener, so no end action is attached to them; the card fades
        // out while the overlay and dialog fade in.
        UIUtils.animate(contentView).alpha(0).setListener(null);
        UIUtils.animate(blurImageView).alpha(1).setListener(null);
        UIUtils.animate(dialogLayout).alpha(1).setListener(null);
    }
}
