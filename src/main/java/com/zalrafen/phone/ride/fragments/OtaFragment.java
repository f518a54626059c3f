/*
 * Hosts an OtaWizard in the layout's contentView and forwards pause and resume to it. When the
 * host is a SingleFragmentActivity, it also hides that activity's header and connection toast. The
 * wizard exists only after onCreateView.
 */
package com.zalrafen.phone.ride.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrafen.phone.ride.BaseFragment;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.activities.SingleFragmentActivity;
import com.zalrafen.phone.ride.ui.ota.OtaWizard;

public class OtaFragment extends BaseFragment
{

    public static final String TAG = "OtaFragment";

    /**
     * Null until onCreateView runs; onPause and onResume dereference it.
     */
    public OtaWizard wizard;

    public OtaFragment()
    {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_ota, container, false);
        wizard = new OtaWizard(getActivity(), (ViewGroup)view.findViewById(R.id.contentView));

        // Only a SingleFragmentActivity host has its header and connection toast turned off; other
        // hosts are left as they are.
        if (getActivity() instanceof SingleFragmentActivity)
        {
            ((SingleFragmentActivity)getActivity()).setHeaderVisible(false);
            ((SingleFragmentActivity)getActivity()).setPopConnectionToast(false);
        }
        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Passes the fragment's pause on to the wizard, after the base class has handled it.
        wizard.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        wizard.onResume();
    }
}
