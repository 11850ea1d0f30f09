/*
 * Completes a two-part query start. When the second query arrives, it is combined with the first
 * into a CompositeQuery using the starter's configuration and callbacks, stored as the manager's
 * active query, and announced through the QUERYING state. On error it stops and drops any active
 * query, releases and clears every hint store, and then moves the manager to ERROR.
 */
package com.seltetec.vobilesyncapi.query;

import com.seltetec.vobilesyncapi.VobileSyncError;
import com.seltetec.vobilesyncapi.VobileSyncQuery;
import com.seltetec.vobilesyncapi.internal.CompositeQuery;
import com.seltetec.vobilesyncapi.hint.HintStore;

import java.util.Iterator;

final class QueryStartListener
  implements ConnectionManager.QueryListener
{
  private VideoQueryStarter owner;
  private VobileSyncQuery firstQuery;

  QueryStartListener(VideoQueryStarter owner, VobileSyncQuery query)
  {
    this.owner = owner;
    this.firstQuery = query;
  }

  public final void onQuery(VobileSyncQuery query)
  {
    // Without a sync configuration nothing is built and the state is left as it is.
    if (this.owner.manager.syncConfiguration != null)
    {
      CompositeQuery composite = new CompositeQuery(firstQuery, query, owner.configuration, owner.callbacks);
      this.owner.manager.activeQuery = composite;
      this.owner.manager.setState(ConnectionManager.ConnectionState.QUERYING, composite);
    }
  }

  public final void onError(VobileSyncError error)
  {
    if (this.owner.manager.activeQuery != null)
    {
      this.owner.manager.activeQuery.stopQuery();
      this.owner.manager.activeQuery = null;
    }
    if (this.owner.manager.hintStores != null)
    {
      Iterator iterator = this.owner.manager.hintStores.values().iterator();
      while (iterator.hasNext())
      {
        HintStore store = (HintStore)iterator.next();
        store.release();
      }
      this.owner.manager.hintStores.clear();
    }
    this.owner.manager.setState(ConnectionManager.ConnectionState.ERROR, error);
  }
}
