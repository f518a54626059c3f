/*
 * Shows the user data returned by ZalrafenApi.getUserData: the first and last name become the
 * collapsing toolbar title, and the image URL is loaded into the profile image view with a circle
 * crop. The base fragment header is turned off for this screen.
 */
package com.zalrafen.phone.ride.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalrafen.phone.ride.BaseFragment;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.shared.data.userdata.EvsUserData;

public class ProfileFragment extends BaseFragment
{

    public static final String TAG = "ProfileFragment";
    public ImageView profileImage;
    public ImageView profileBackgroundImage;
    public CollapsingToolbarLayout toolbar;

    public ProfileFragment()
    {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        setHeaderEnabled(false);

        profileBackgroundImage = view.findViewById(R.id.imgToolbar);
        profileImage = UIUtils.findViewById(view, R.id.imgProfile);
        toolbar = UIUtils.findViewById(view, R.id.collapsingToolbar);
        // The result is used right away with no null check, so getUserData must return an object
        // here.
        EvsUserData userData = ZalrafenApi.getUserData(getActivity());

        // The user_name string is formatted with two arguments, first name then last name, in that
        // order.
        toolbar.setTitle(String.format(getResources().getString(R.string.user_name), userData.getFirstName(), userData.getLastName()));

        // Glide loads the URL and applies the circle-crop transform before placing the result in
        // profileImage, using the activity as its context.
        Glide.with(getActivity())
                .load(userData.getImageUrl())
                .apply(RequestOptions.circleCropTransform())
                .into(profileImage);

        return view;
    }

}
