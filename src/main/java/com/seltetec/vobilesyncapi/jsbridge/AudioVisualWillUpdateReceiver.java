/*
 * Forwards a hint-will-update broadcast to the page during an audio-visual query by calling
 * hintWillUpdate with the "URL" extra. A missing extra stays null through escapeJs and is
 * concatenated as the text null.
 */
package com.seltetec.vobilesyncapi.jsbridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class AudioVisualWillUpdateReceiver extends BroadcastReceiver {
    private QueryStarter starter;

    AudioVisualWillUpdateReceiver(QueryStarter starter) {
        this.starter = starter;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final String url = intent.getStringExtra("URL");
        starter.owner.runJS(WebSyncPlugin.buildJsCall("hintWillUpdate",
                "hintWillUpdate('" + WebSyncPlugin.escapeJs(url) + "')"));
    }
}
