package com.zalrafen.phone.ride.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.CallSuper;

import com.zalrafen.phone.ride.bt.service.IGlassesService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for managers.
 */
public abstract class BaseManager<T> implements IBaseManager<T> {

    /**
     * Listener callback object
     */
    public interface Callback<T> {
        void on(T item);
    }

    /**
     * {@link Handler} to post tasks to the main thread
     */
    public final static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Handler for background threads
     */
    public final static Handler backgroundHandler;

    static {
        // A single background thread shared by all managers, started when the class loads.
        HandlerThread handlerThread = new HandlerThread("BaseManagerBackgroundThread");
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * List of registered listeners
     */
    public ArrayList<WeakReference<T>> listeners = new ArrayList<>();

    /**
     * Current context
     */
    public Context context;

    /**
     * Boolean to indicate if the manager received a command to be destroyed and it's no longer in valid state.
     */
    public boolean destroyed;

    /**
     * Application context
     */
    public Context applicationContext;

    /**
     * Boolean to indicate if the manager is active
     */
    public boolean isResumed = false;

    /**
     * Receives the close broadcast and destroys the manager.
     */
    public BroadcastReceiver closeServiceReceiver;

    /**
     * Called when the context is about to change but before onContextChanged is called
     */
    public void contextAboutToChange() {
    }


    /**
     * Called when the context has changed. This could be a null context.
     */
    public abstract void onContextChanged();

    /**
     * Called when the manager needs to free up resources
     */
    public abstract void onDestroy();


    /**
     * Builds the close receiver only once, so repeated calls never replace the instance that is
     * registered.
     */
    private void createReceiverIfNotExists() {
        if (closeServiceReceiver != null) {
            return;
        }

        closeServiceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                destroy();
            }
        };
    }

    /**
     * Initialize the manager.
     */
    @Override
    public final void init(Context context) {
        // Registration happens only on the first init; after destroy sets applicationContext back
        // to null, the next init registers again.
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext();
            createReceiverIfNotExists();
            IntentFilter intentFilter = new IntentFilter("com.zalrafen.phone.close");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                applicationContext.registerReceiver(closeServiceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                applicationContext.registerReceiver(closeServiceReceiver, intentFilter);
            }
        }

        // A null context always triggers onContextChanged, even when the context was already null;
        // contextAboutToChange runs only for a non-null new context.
        if (context == null || !context.equals(this.context)) {
            if (context != null) {
                contextAboutToChange();
            }
            this.context = context;
            onContextChanged();
        }
    }

    @Override
    public List<WeakReference<T>> getListeners(){
        return listeners;
    }

    /**
     * Called when the first listener is registered; marks the manager as active.
     */
    @CallSuper
    public void onResume() {
        isResumed = true;
    }

    /**
     * Called when the last listener is removed; marks the manager as inactive.
     */
    @CallSuper
    public void onPause() {
        isResumed = false;
    }

    /**
     * Check to see if the manager should pause, meaning there are no listeners.
     */
    public boolean isPaused() {
        return listeners.isEmpty();
    }


    /**
     * Destroys the manager: clears the listeners, pauses, frees resources and unregisters the close receiver.
     */
    public void destroy() {
        destroyed = true;

        // Clearing listeners first means the onPause below runs with no listeners left.
        listeners.clear();

        // Each step is wrapped on its own so an exception in one still lets the later cleanup run.
        try {
            onPause();
        } catch (Exception e) {
            PhoneLog.e(applicationContext, "App", "Exception on manager onPause", e);
        }

        try {
            onDestroy();
        } catch (Exception e) {
            PhoneLog.e(applicationContext, "App", "Exception on manager onDestroy", e);
        }

        if (applicationContext != null) {
            try {
                applicationContext.unregisterReceiver(closeServiceReceiver);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            applicationContext = null;
        }
    }

    /**
     * The duplicate check compares identity; onResume fires only when the first listener is added
     * to an empty list.
     */
    @Override
    public synchronized void addListener(T listener) {
        boolean isEmpty = listeners.isEmpty();
        boolean isContains = false;

        for (WeakReference<T> item : listeners) {
            if (item.get() == listener) {
                isContains = true;
            }
        }

        if (!isContains) {
            listeners.add(new WeakReference<>(listener));

            if (isEmpty) {
                onResume();
            }
        }
    }

    /**
     * Rebuilds the list without the listener and without cleared weak references, and pauses when
     * nothing is left. Matching here uses equals, while addListener compares identity.
     */
    @Override
    public synchronized boolean removeListener(T listener) {
        if (listeners.isEmpty()) {
            return false;
        }

        ArrayList<WeakReference<T>> updatedList = new ArrayList<>();
        boolean contains = false;
        for (WeakReference<T> item : listeners) {
            T ref = item.get();
            if (ref != null) {
                if (ref.equals(listener)) {
                    contains = true;
                } else {
                    updatedList.add(item);
                }
            }
        }

        listeners = updatedList;

        if (listeners.isEmpty()) {
            onPause();
        }

        return contains;
    }

    /**
     * Go over listeners and post an operation on those that are still alive to the main thread
     *
     * @param callback callback operation to run
     */
    public void forEachOnMainThread(final Callback<T> callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                forEach(callback);
            }
        });
    }

    /**
     * Go over listeners and post an operation on those that are still alive
     *
     * @param callback callback operation to run
     */
    public void forEach(Callback<T> callback) {
        // Listeners that have been garbage collected are skipped, not removed.
        for (WeakReference<T> weakReference : listeners) {
            T wrapped = weakReference.get();
            if (wrapped != null) {
                callback.on(wrapped);
            }
        }
    }

    /**
     * Returns the current context
     */
    public Context getContext() {
        return context;
    }

    public IGlassesService getBtService() {
        ManagerFactory instance = ManagerFactory.instance;
        return ManagerFactory.getBtService();
    }

    /**
     * Whether the manager has been destroyed
     */
    public boolean isDestroyed() {
        return destroyed;
    }
}
