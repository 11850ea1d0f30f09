/*
 * Broadcast receiver that forwards a hint-will-update broadcast to the page. It calls the
 * hintWillUpdate JS callback with the intent's "URL" extra, escaped so that quotes and backslashes
 * cannot end the string literal early.
 */
package com.seltetec.vobilesyncapi.jsbridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class AudioHintWillUpdateReceiver extends BroadcastReceiver {
    /**
     * Query starter
     */
    private QueryStarter starter;

    AudioHintWillUpdateReceiver(QueryStarter starter) {
        this.starter = starter;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String url = intent.getStringExtra("URL");
        starter.owner.runJS(WebSyncPlugin.buildJsCall("hintWillUpdate",
                "hintWillUpdate('" + WebSyncPlugin.escapeJs(url) + "')"));
    }
}
