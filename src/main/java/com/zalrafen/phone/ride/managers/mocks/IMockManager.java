/*
 * Lets a mock manager offer a titled list of debug actions and an optional status view.
 */
package com.zalrafen.phone.ride.managers.mocks;

import android.content.Context;
import android.view.View;

import java.util.List;

public interface IMockManager {

    List<MockAction> getActions();

    View getCustomView(Context context);

    String getTitle();

}
