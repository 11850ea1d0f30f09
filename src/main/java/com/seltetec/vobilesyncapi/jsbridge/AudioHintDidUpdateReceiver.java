/*
 * Broadcast receiver that forwards a hint-did-update broadcast to the page. It reads the intent's
 * "URL" extra, escapes it for a single-quoted JS string and passes it to the hintDidUpdate
 * callback.
 */
package com.seltetec.vobilesyncapi.jsbridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class AudioHintDidUpdateReceiver extends BroadcastReceiver {
    private QueryStarter starter;

    AudioHintDidUpdateReceiver(QueryStarter starter) {
        this.starter = starter;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String url = intent.getStringExtra("URL");
        starter.owner.runJS(WebSyncPlugin.buildJsCall("hintDidUpdate",
                "hintDidUpdate('" + WebSyncPlugin.escapeJs(url) + "')"));
    }
}
