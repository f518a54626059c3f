/*
 * Reports the result of a server-side ride deletion started by RidesFragment. Success shows an
 * info toast and then posts a refresh of the fragment's list through its handler. Failure shows an
 * error toast and leaves the list as it is.
 */
package com.zalrafen.phone.ride.fragments;

import android.app.Activity;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.PhoneToast;

public class DeleteRideCallback implements ZalrafenApi.RequestCompleted {
	private final RidesFragment fragment;

	DeleteRideCallback(RidesFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void RequestCompleted(Object result) {
		PhoneToast.from(fragment.getContext()).setMessage(R.string.ride_deleted_successfully).setType(PhoneToast.INFO).show();
		fragment.mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Passing true marks this refresh as user-triggered, so a server failure during it
				// also shows an error toast.
				fragment.onRefresh(true);
			}
		});
	}

	@Override
	public void RequestFailed(String errorCode) {
		PhoneToast.from((Activity) fragment.getContext()).setMessage(R.string.ride_deletion_failed).setType(PhoneToast.ERROR).show();
	}
}
