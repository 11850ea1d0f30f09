/*
 * The contract a host provides: run script, run on the UI thread, supply a context.
 */
package com.seltetec.vobilesyncapi.jsbridge;

import android.content.Context;

public interface BridgeHost {
    void runJS(final String js);
    void runOnUiThread(final Runnable runnable);
    Context getContext();
}
