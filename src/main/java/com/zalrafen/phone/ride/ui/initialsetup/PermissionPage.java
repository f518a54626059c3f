/*
 * Shared base for wizard pages that ask for a single permission. Subclasses set resource ids and
 * the requested permission, and onViewCreated copies them into the layout and wires the Not now
 * and Give access buttons. Give access either requests the permission or, if it is already
 * granted, plays the success animation and advances. Between onStart and onStop the page is
 * registered with the permissions manager, which reports granted or denied. The progress label and
 * the animator's first and last flags come from the page's position among the permission pages
 * that are not skipped.
 */
package com.zalrafen.phone.ride.ui.initialsetup;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.managers.IPermissionsManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.PermissionsManager;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.ui.BaseWizardPage;
import com.zalrafen.phone.ride.ui.IWizard;
import com.zalrafen.phone.ride.ui.initialsetup.animators.PermissionPageAnimator;
import com.zalrafen.phone.ride.utils.UIUtils;

public abstract class PermissionPage extends BaseWizardPage implements View.OnClickListener, PermissionsManager.PermissionsListener {

    public TextView progressText;
    public Button notNowButton;
    public Button giveAccessButton;
    public int buttonTextResourceId;
    public int backgroundResourceId;
    public int imageResourceId;
    public int titleTextResourceId;
    public int descriptionTextResourceId;
    /**
     * Null unless a subclass sets it. This value is what the permissions manager checks and
     * requests.
     */
    public IPermissionsManager.Permission requestedPermissions;
	
	public PermissionPageAnimator animator;

    public PermissionPage(Context context, IWizard wizard) {
        super(context, wizard);
        this.animator = new PermissionPageAnimator(this.getView());
    }

    @Override
    public int getContentLayout() {
        return R.layout.initial_setup_permission;
    }

    @Override
    public void onStart() {
        super.onStart();
        updateProgress();
        // Registers for grant and deny callbacks only while the page is started; onStop removes
        // the registration again.
        ManagerFactory.permissionsManager.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ManagerFactory.permissionsManager.removeListener(this);
    }

	@Override
	public PermissionPageAnimator getAnimator() {
		return animator;
	}
    
    @Override
    public void onViewCreated() {
        giveAccessButton  = (Button) UIUtils.findViewById(view, R.id.btnGiveAccess);
        ImageView imageView = (ImageView) UIUtils.findViewById(view, R.id.imgView);
        TextView title       = (TextView) UIUtils.findViewById(view, R.id.txtTitle);
        TextView description = (TextView) UIUtils.findViewById(view, R.id.txtDescription);
        progressText = (TextView) UIUtils.findViewById(view, R.id.txtProgress);
        // These calls read the resource ids, so the setters must run before this method.
        giveAccessButton.setText(buttonTextResourceId);
        getPageBackgroundView().setImageResource(backgroundResourceId);
        imageView.setImageResource(imageResourceId);
        title.setText(titleTextResourceId);
        description.setText(descriptionTextResourceId);
        // progressText is assigned just above. updateProgress skips the label while progressText
        // is null, so it is called both here and in onStart.
        updateProgress();
        
        notNowButton = (Button) findViewById(R.id.btnNotNow);
        notNowButton.setOnClickListener(this);
        
        giveAccessButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNotNow:
            	// Not now plays the error animation and advances after one and a half animation
            	// durations, leaving the permission ungranted.
            	animator.animateError();
            	view.postDelayed(new Runnable() {
					@Override
					public void run() {
						PhoneLog.i(getContext(), "InitialSetup", getClass().getSimpleName() + " Not now clicked - moving next");
						wizard.moveToNext();
					}
				}, UIUtils.ANIMATION_DURATION + UIUtils.ANIMATION_DURATION / 2);
                break;
            case R.id.btnGiveAccess:
                requestPermission();
                break;
        }
    }

    public void requestPermission() {
        // When the permission is already granted, no request is made: the page shows success and
        // moves on after the same delay as Not now.
        if (!ManagerFactory.permissionsManager.isPermissionsGranted(requestedPermissions)) {
            ManagerFactory.permissionsManager.requestPermissions(requestedPermissions);
        } else {
        	animator.animateSuccess();
        	view.postDelayed(new Runnable() {
				@Override
				public void run() {
					wizard.moveToNext();
				}
			}, UIUtils.ANIMATION_DURATION + UIUtils.ANIMATION_DURATION / 2);
        }
    }

    public void setRequestedPermissions(IPermissionsManager.Permission requestedPermissions) {
        this.requestedPermissions = requestedPermissions;
    }

    public void setButtonTextResourceId(int buttonTextResourceId) {
        this.buttonTextResourceId = buttonTextResourceId;
    }

    public void setBackgroundResourceId(int backgroundResourceId) {
        this.backgroundResourceId = backgroundResourceId;
    }

    public void setImageResourceId(int imageResourceId) {
        this.imageResourceId = imageResourceId;
    }

    public void setTitleTextResourceId(int titleTextResourceId) {
        this.titleTextResourceId = titleTextResourceId;
    }

    public void setDescriptionTextResourceId(int descriptionTextResourceId) {
        this.descriptionTextResourceId = descriptionTextResourceId;
    }

    /**
     * Example: if this page is the second of three non-skipped permission pages, indexes is {1,
     * 3}, the label shows 2 and 3, and both isFirst and isLast are false.
     */
    private void updateProgress() {
        int[] indexes = getIndexes();

        if (this.progressText != null) {
            progressText.setText(String.format(getContext().getResources().getString(R.string.permission_of_max), indexes[0] + 1, indexes[1]));
        }

		animator.setIsFirst(indexes[0] == 0);
    	animator.setIsLast(indexes[0] == indexes[1] - 1);

    }

    @Override
    public void permissionsGranted(final IPermissionsManager.Permission permission) {
    	// Called by the permissions manager. It plays the success animation and advances after the
    	// same delay used by the buttons.
    	animator.animateSuccess();
    	view.postDelayed(new Runnable() {
			@Override
			public void run() {
				wizard.moveToNext();
			}
		}, UIUtils.ANIMATION_DURATION + UIUtils.ANIMATION_DURATION / 2);
    }

	@Override
	public void permissionsDenied(final IPermissionsManager.Permission permission) {
		// A denial only plays the error animation; the page stays so the user can try again or tap
		// Not now.
		animator.animateError();
	}

    // Returns this page's position among the permission pages and the number of pages that are not skipped.
    private int[] getIndexes() {
        int index = 0;
        int count = 0;

        // Only PermissionPage instances are counted. index takes the running count when this page
        // is reached, so it equals the number of non-skipped permission pages before it. Example:
        // a skipped page A, then this page, then page C gives {0, 2}.
        for (BaseWizardPage page : wizard.getPagesList()) {
            if (page instanceof PermissionPage) {
                if (page.equals(this)) {
                    index = count;
                }

                if (!page.skipPage()) {
                    count++;
                }
            }
        }

        return new int[] { index, count };
    }

    @Override
    public boolean allowGoingBack() {
        // The first counted permission page cannot go back. index also stays 0 if this page is not
        // found in the list.
        return getIndexes()[0] != 0;
    }

    public IPermissionsManager.Permission getRequestedPermissions() {
        return requestedPermissions;
    }

	@Override
	public void setInteractive(boolean interactive) {
		super.setInteractive(interactive);
		
		// The buttons are assigned only in onViewCreated, so this method must not run before it.
		giveAccessButton.setEnabled(interactive);
		notNowButton.setEnabled(interactive);
	}
    
	@Override
	public boolean skipPage() {
		// getIndexes calls this on every permission page, so granting one permission changes the
		// progress numbers shown on the other pages.
		return ManagerFactory.permissionsManager.isPermissionsGranted(getRequestedPermissions());
	}
}
