/*
 * Finishes session setup for a SessionHolder. A non-null session ID is stored in the manager's
 * serviceId field, marks the service READY, and moves the manager to CONNECTED. A null ID marks it
 * NOT_READY and moves the manager to FAILED with the given error.
 */
package com.seltetec.vobilesyncapi.query;

import com.seltetec.vobilesyncapi.VobileSyncError;
import com.seltetec.vobilesyncapi.utilities.logging.LogResponse;

final class SessionInitHandler
  implements ServiceSessionClient.SessionInitCallback
{
  private SessionHolder owner;

  SessionInitHandler(SessionHolder o)
  {
    owner = o;
  }

  public final void onResult(String sessionID, VobileSyncError error)
  {
    if (sessionID != null)
    {
      LogResponse.logInfo("Service connected.");
      owner.holder.manager.serviceId = sessionID;
      owner.holder.manager.serviceState = ServiceState.READY;
      owner.holder.manager.setState(ConnectionManager.ConnectionState.CONNECTED, null);
    }
    else
    {
      owner.holder.manager.serviceState = ServiceState.NOT_READY;
      owner.holder.manager.setState(ConnectionManager.ConnectionState.FAILED, error);
    }
  }
}
