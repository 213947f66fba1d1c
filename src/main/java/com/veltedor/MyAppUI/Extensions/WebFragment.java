/*
 * Shows a single web page in a WebView, and loads the page as soon as the view is created.
 */
package com.veltedor.MyAppUI.Extensions;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.veltedor.MyAppUI.R;

public class WebFragment extends Fragment {

    private WebView webViewContent;
    /**
     * This must be assigned before the view is created, because onCreateView loads it straight
     * away.
     */
    public String urlString;

    public WebFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        webViewContent = view.findViewById(R.id.webViewContent);

        loadUrl();
        return view;
    }

    private void loadUrl() {
        // The URL is read at load time, so a later change to urlString has no effect until the
        // view is created again.
        webViewContent.loadUrl(urlString);
    }
}
