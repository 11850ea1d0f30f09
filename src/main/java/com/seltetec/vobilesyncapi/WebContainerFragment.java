/*
 * Hosts a WebContainer inside a fragment. onCreateView builds the container, onActivityCreated
 * reads the API key and entry URL from the arguments bundle and calls setup, and the later
 * lifecycle callbacks, back presses and activity results are forwarded to it. WebContainerActivity
 * creates this fragment and fills the bundle under APIKEY and ENTRY_URL.
 */
package com.seltetec.vobilesyncapi;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Plugin Container Fragment
 */
public class WebContainerFragment extends Fragment {

    public static final String ENTRY_URL = "entryUrl";
    public static final String APIKEY = "apikey";
    /**
     * Null until onCreateView runs, hence the null checks in each forwarding method.
     */
    private WebContainer container;

    /**
     * False when no container exists yet, so the hosting activity falls back to its default back
     * handling.
     */
    public boolean handleBackPressed() {
        return container != null && container.handleBackPressed();
    }

    /**
     * Get the internal WebView
     * @return internal Web View to be displayed on UI
     */
    public WebView internalWebview () {
        if(container != null) {
            return container.internalWebview();
        }
        else {
            return null;
        }
    }

    @Override
    public void onDetach() {
        if(container != null) {
            container.finish();
        }

        super.onDetach();
    }

    @Override
    public void onPause() {
        if(container != null) {
            container.onPause();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        if(container != null) {
            container.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Here the base call comes first, whereas onPause, onDetach and onDestroy forward to the
        // container before calling super.
        super.onResume();

        if(container != null) {
            container.onResume();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup viewContainer,
                             Bundle savedInstanceState) {
        container = new WebContainer(getActivity());
        return container;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Expects the arguments bundle set before the fragment is added, as WebContainerActivity
        // does; a missing key leaves setup uncalled.
        String apikey = getArguments().getString(APIKEY);
        String entryUrl = getArguments().getString(ENTRY_URL);

        if (apikey != null && entryUrl != null) {
            container.setup(getActivity(), apikey, entryUrl, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (container != null) {
            container.onActivityResult(requestCode, resultCode, data);
        }
    }
}
