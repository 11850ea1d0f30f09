package com.seltetec.vobilesyncapi;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Plugin Activity Container
 */
public class WebContainerActivity extends Activity {

    WebContainerFragment fragment;

    /**
     * The fragment is created inside the posted runnable, so fragment may still be null after this
     * returns. commit() is also asynchronous.
     */
    protected void initialize(final String apikey, int containerId, final String entryUrl) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment = new WebContainerFragment();
                Bundle bundle = new Bundle();
                bundle.putString(WebContainerFragment.APIKEY, apikey);
                bundle.putString(WebContainerFragment.ENTRY_URL, entryUrl);
                fragment.setArguments(bundle);
                getFragmentManager().beginTransaction().add(containerId, fragment).commit();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Web page could be expecting the opportunity to perform
        // its own custom back press actions, so pass the fragment
        // to determine which action should be performed.
        if(fragment == null) {
            // With no fragment yet, the activity handles back itself.
            super.onBackPressed();
        }
        else if(!fragment.handleBackPressed()) {
            // The activity handles back only if the page did not consume it.
            super.onBackPressed();
        }
    }

    /**
     * Get the internal WebView
     * @return internal Web View to be displayed on UI
     */
    public WebView internalWebview () {
        // This returns null until the fragment exists and its view has been created.
        if(fragment != null) {
            return fragment.internalWebview();
        }
        else {
            return null;
        }
    }

}
