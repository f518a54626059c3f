/*
 * Provides a base for a view-based window hosted by EvsService. onCreate inflates the subclass
 * layout into the root it is given and announces creation under getID(). onResume and onPause
 * register and unregister the window's controller receiver, announce the change and set the focus
 * flag, and onResume also plays an optional entry animation. onCreate must run before
 * findViewById, and each onResume should be matched by an onPause, because that pair owns the
 * receiver registration.
 */
package com.zalrafen.base;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public abstract class EvsWindow implements ControllerEventsListener{

    public static final String TAG = "EvsWindow";

    public Context _context;
    /**
     * True between onResume and onPause.
     */
    public boolean _isInFocus = false;
    /**
     * Set in onCreate and never cleared. EvsService checks it to decide between inflating and
     * re-adding the root.
     */
    public boolean _isOnCreateCalled = false;

    public ViewGroup _root;
    public ViewGroup _mainLayout;

    public EvsWindow(Context context) {
         _context = context;
    }

    public Context getContext() {
        return _context;
    }

    /**
     * Each window has its own receiver, with itself as listener. It is registered on _context in
     * onResume and unregistered in onPause.
     */
    public ControllersHandlerReceiver sControllerHandlerReceiver = new ControllersHandlerReceiver(this);

    public abstract String getID();

    public abstract int getMainLayout();

    public boolean isInFocus() {
        return _isInFocus;
    }

    public View getRoot() {
        return _root;
    }

    public boolean isOnCreateCalled() {
        return _isOnCreateCalled;
    }

    @Override
    public boolean isInFocus(String id) {
        // True only while the window is resumed and the id matches getID().
        return isInFocus() && id.equals(getID());
    }

    //activating - unpacking the window
    public void onCreate(ViewGroup rootView) {
        _root = rootView;
        _isOnCreateCalled = true;
        layoutInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout is inflated without a parent and then added to the root.
        _mainLayout = (ViewGroup)layoutInflater.inflate(getMainLayout(), null);
        _root.addView(_mainLayout);

        ControllersHandlerReceiver.onCreateDestroy(_context, false, getID());
    }

    public void onDestroy(){
        ControllersHandlerReceiver.onCreateDestroy(_context, true, getID());
    }

    public LayoutInflater layoutInflater = null;

    public boolean hasAction(){
        // Passed as the last argument of both pause and resume notifications.
        return true;
    }

    public View findViewById(int id) {
        // Searches only the main layout. Calling it before onCreate throws a NullPointerException
        // because _mainLayout is still null.
        return _mainLayout.findViewById(id);
    }

    public void onPause() {
        ControllersHandlerReceiver.onPauseResume(_context, true, getID(), hasAction());
        // The receiver is unregistered after the pause is announced.
        _context.unregisterReceiver(sControllerHandlerReceiver);
        _isInFocus = false;
    }

    public void onResume() {
        _context.registerReceiver(sControllerHandlerReceiver, ControllersHandlerReceiver.getIntentFilter(), "com.zalrafen.permission.SYSTEM", null);
        ControllersHandlerReceiver.onPauseResume(_context, false, getID(), hasAction());
        _isInFocus = true;

        int resource = getAnimationResource();
        // A resource of 0, the default, means no animation is played.
        if (resource == 0) {
            Log.d(TAG, "animationResource: setResponsiveToControls");
        } else {
            Animation animation = AnimationUtils.loadAnimation(_context, resource);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Log.d(TAG, "onAnimationEnd: setResponsiveToControls");
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // The animation is applied to _mainLayout, not the root, so it doesn't replace the
            // scale animation EvsService starts on the root.
            _mainLayout.startAnimation(animation);
        }
    }

    public int getAnimationResource() {
        return 0;
    }

    @Override
    public void onTap() {

    }

    @Override
    public void onDoubleTap() {

    }

    @Override
    public void onLongTap() {

    }

    @Override
    public void onDown() {
        // Events arriving while the window is out of focus are dropped. Subclasses override
        // onDownCompleted so this check stays in place.
        if (!isInFocus()) {
            return;
        }
        onDownCompleted();
    }

    public void onDownCompleted(){

    }

    @Override
    public void onUp() {

    }

    @Override
    public void onForward() {

    }

    @Override
    public void onBackward() {

    }
}
