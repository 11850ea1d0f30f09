/*
 * Forwards script runs and UI-thread work to an optional host, doing nothing while no host is set.
 */
package com.seltetec.vobilesyncapi.jsbridge;

public class BridgeBase {
    protected BridgeHost instance;

    protected void runJS(final String js) {
        if (instance != null) instance.runJS(js);
    }

    protected void runOnUiThread(final Runnable runnable) {
    	if (instance != null) instance.runOnUiThread(runnable);
    }
}
