/*
 * Common manager contract: initialise with a Context, add and remove listeners, and expose them as
 * a list of weak references.
 */
package com.zalrafen.phone.ride.managers;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.List;

public interface IBaseManager<T> {

    void init(Context context);

    void addListener(T listener);
    boolean removeListener(T listener);

    List<WeakReference<T>> getListeners();

}
