/*
 * Creates a WebView in code, with no layout, and loads the "url" argument when one is present.
 * With no arguments bundle or no url string, it returns a blank WebView and loads nothing.
 */
package com.zalrafen.phone.ride;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Shows the web page of its "url" argument.
 */
public class WebViewFragment extends BaseFragment {
    public static final String EXTRA_URL = "url";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        Bundle arguments = getArguments();
        if (arguments != null && arguments.getString(EXTRA_URL) != null) {
            webView.loadUrl(arguments.getString(EXTRA_URL));
        }
        return webView;
    }
}
