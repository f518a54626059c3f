/*
 * A welcome page with two routes: connecting glasses advances to the next page, and declining
 * jumps past the Bluetooth pairing page. Both buttons are looked up in onViewCreated and enabled
 * or disabled together with the page's interactive state. Going back from this page is refused.
 */
package com.zalrafen.phone.ride.ui.initialsetup;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.ui.BasePageAnimator;
import com.zalrafen.phone.ride.ui.BaseWizardPage;
import com.zalrafen.phone.ride.ui.IWizard;
import com.zalrafen.phone.ride.ui.initialsetup.animators.WelcomePageAnimator;
import com.zalrafen.phone.ride.utils.UIUtils;

public class WelcomePage extends BaseWizardPage {

    public WelcomePageAnimator animator;
    public Button connectGlassesButton;
    public Button dontHaveGlassesButton;

    public WelcomePage(Context context, IWizard wizard) {
        super(context, wizard);
        // This animator receives the page itself rather than its view.
        animator = new WelcomePageAnimator(this);
    }

    @Override
    public int getContentLayout() {
        return R.layout.initial_setup_welcome;
    }

    @Override
    public void onViewCreated() {
        connectGlassesButton = (Button) UIUtils.findViewById(this.getView(), R.id.btnConnectGlasses);
        dontHaveGlassesButton = (Button) UIUtils.findViewById(this.getView(), R.id.btnDontHaveGlasses);
        connectGlassesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wizard.moveToNext();
            }
        });

        dontHaveGlassesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jump to the page that follows the Bluetooth pairing page.
                int pageNum = 0;
            	// pageNum is the list index of the page being checked. Example: a list of Welcome,
            	// BluetoothPairPage and more stops at index 1 and moves to page 2. If the list has
            	// no BluetoothPairPage, the click does nothing.
            	for (BaseWizardPage page : wizard.getPagesList()) {
            		if (page instanceof BluetoothPairPage) {
            			wizard.moveToPage(pageNum + 1);
            			break;
            		}
            		pageNum++;
				}
            }
        });
    }

    @Override
    public void setInteractive(boolean interactive) {
        super.setInteractive(interactive);
        // The buttons are assigned in onViewCreated, so this method must not run before it.
        connectGlassesButton.setEnabled(interactive);
        dontHaveGlassesButton.setEnabled(interactive);
    }

    @Override
    public boolean allowGoingBack() {
        return false;
    }

    @Override
    public BasePageAnimator getAnimator() {
        return animator;
    }
}
