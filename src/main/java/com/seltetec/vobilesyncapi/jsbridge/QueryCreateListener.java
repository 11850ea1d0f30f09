/*
 * Receives the outcome of asynchronous query creation. On success it stores the query on the
 * plugin and initializes it on the UI thread. On failure it clears the pending-setup flag and
 * reports the error to the page.
 */
package com.seltetec.vobilesyncapi.jsbridge;

import com.seltetec.vobilesyncapi.VobileSyncError;
import com.seltetec.vobilesyncapi.VobileSyncQuery;
import com.seltetec.vobilesyncapi.VobileSyncService;

final class QueryCreateListener implements
        VobileSyncService.OnQueryCreateListener {
    final QueryStarter starter;

    QueryCreateListener(QueryStarter starter) {
        this.starter = starter;
    }

    @Override
    public final void onQueryCreated(VobileSyncQuery query) {
        // Stored before the task is posted, so the posted task reads the new query from the
        // plugin.
        this.starter.owner.query = query;
        starter.owner.runOnUiThread(new Runnable() {
            private QueryCreateListener listener = QueryCreateListener.this;

            @Override
            public final void run() {
                this.listener.starter.owner.query.initialize();
            }
        });
    }

    @Override
    public final void onCreationFailed(VobileSyncError error) {
        this.starter.owner.setupPending = false;
        this.starter.owner.notifyError(error.errorCode, error.description);
    }
}
