/*
 * Shows any URI in a WebView inside a DialogFragment. show stores the URI in the fragment's
 * arguments and onCreateView reads it back from there. Because the framework keeps arguments, a
 * fragment it recreates loads the same page. The class name is used as the fragment tag.
 */
package com.mivavan.about.frament;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Shows a local page (e.g. file:///android_asset/about.html) in a dialog.
 */
public class FragmentAboutUs extends DialogFragment {
    private static final String ARG_URI = "uri";

    public static void show(Activity activity, String uri) {
        FragmentAboutUs fragment = new FragmentAboutUs();
        Bundle args = new Bundle();
        args.putString(ARG_URI, uri);
        fragment.setArguments(args);
        fragment.show(activity.getFragmentManager(), FragmentAboutUs.class.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.loadUrl(getArguments().getString(ARG_URI));
        return webView;
    }
}
