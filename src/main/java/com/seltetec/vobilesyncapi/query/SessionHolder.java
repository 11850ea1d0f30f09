package com.seltetec.vobilesyncapi.query;

import com.seltetec.vobilesyncapi.VobileSyncError;

/**
 * The init_service step of a connection: with a service id it runs init_session, whose
 * SessionInitHandler reports the end; an error ends the connection as FAILED.
 */
final class SessionHolder
  implements ServiceSessionClient.ServiceInitCallback
{
  final ConnectionManager.Connection holder;

  SessionHolder(ConnectionManager.Connection holder)
  {
    this.holder = holder;
  }

  public final void onResult(String serviceID, VobileSyncError error)
  {
    if (serviceID == null)
    {
      holder.manager.serviceState = ServiceState.NOT_READY;
      holder.manager.setState(ConnectionManager.ConnectionState.FAILED, error);
      return;
    }
    holder.manager.serviceState = ServiceState.INITIALIZING_SESSION;
    holder.manager.client.initSession(serviceID, holder.userId, new SessionInitHandler(this));
  }
}
