/*
 * Keeps CapabilitiesManager's behaviour and registers with ManagerFactory as an active mock
 * manager. Its IMockManager methods all return null, so it gives no actions, custom view or title.
 */
package com.zalrafen.phone.ride.managers.mocks;

import android.content.Context;
import android.view.View;

import com.zalrafen.phone.ride.managers.CapabilitiesManager;
import com.zalrafen.phone.ride.managers.ICapabilitiesManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;

import java.util.List;

public class MockCapabilitiesManager extends CapabilitiesManager implements ICapabilitiesManager, IMockManager {

    //<editor-fold desc="Constructor">
    public MockCapabilitiesManager() {
        // Registration makes this instance visible alongside the other active mock managers.
        ManagerFactory.addActiveMockManager(this);
    }
    //</editor-fold>

    //<editor-fold desc="IMockManager Implementation">
    @Override
    public List<MockAction> getActions() {
        return null;
    }

    @Override
    public View getCustomView(Context context) {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }
    //</editor-fold>

}
