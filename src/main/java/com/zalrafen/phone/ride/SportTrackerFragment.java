package com.zalrafen.phone.ride;

/**
 * The sport tracker screen that the sport dialogs report to; no screen of the app opens it.
 */
public class SportTrackerFragment extends BaseFragment {
}
