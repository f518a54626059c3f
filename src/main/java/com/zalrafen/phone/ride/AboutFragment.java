/*
 * Builds the about view, fills the version line from the installed package info, and wires both
 * legal buttons to one click handler. On a click the handler picks privacy or terms from the view
 * id and asks the account manager for that legal item. If the item has a URL, it opens the URL
 * with an ACTION_VIEW intent. If there is no item or no URL, it calls
 * ZalrafenApi.validateLegalURLs and shows a server error toast instead.
 */
package com.zalrafen.phone.ride;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrafen.phone.ride.data.server.LegalItem;
import com.zalrafen.phone.ride.data.server.LegalType;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.utils.PhoneToast;
import com.zalrafen.phone.ride.utils.ZalrafenApi;

/**
 * The about screen: the app version, and the privacy policy and terms, opened in the browser as on
 * the login screen.
 */
public class AboutFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "AboutFragment";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        setHeaderEnabled(true, R.string.menu_about, R.color.phoneBlue);

        // The empty default keeps the version line shown even when the package lookup below
        // throws, which yields the about_version string with an empty version.
        String version = "";
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        ((TextView) view.findViewById(R.id.txtVersion)).setText(getString(R.string.about_version, version));
        view.findViewById(R.id.btnPrivacy).setOnClickListener(this);
        view.findViewById(R.id.btnTermsAndConditions).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Any view id other than btnPrivacy, which here can only be btnTermsAndConditions, asks
        // for TERMS.
        LegalItem item = ManagerFactory.accountManager.getLegalItem(v.getId() == R.id.btnPrivacy ? LegalType.PRIVACY : LegalType.TERMS);
        if (item != null && item.getUrl() != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUrl())));
        } else {
            ZalrafenApi.validateLegalURLs(getActivity());
            PhoneToast.from(getActivity())
                    .setMessage(R.string.error_communicating_server)
                    .setType(PhoneToast.ERROR)
                    .show();
        }
    }
}
