/*
 * Receives the outcome of ConnectionManager.connectService for a ConfigConnectTask. On success or
 * failure it closes the configuration stream and connection on a new thread, sets the manager's
 * pendingConnection to the task's listener, and moves the manager to CONNECTED or FAILED.
 */
package com.seltetec.vobilesyncapi.query;

import com.seltetec.vobilesyncapi.VobileSyncError;
import com.seltetec.vobilesyncapi.VobileSyncService;

import java.io.InputStream;
import java.net.HttpURLConnection;

final class ConnectListener
  implements VobileSyncService.OnConnectListener
{
  private ConfigConnectTask outer;
  final InputStream stream;
  final HttpURLConnection connection;

  ConnectListener(ConfigConnectTask o, InputStream stream, HttpURLConnection connection)
  {
    this.outer = o;
    this.stream = stream;
    this.connection = connection;
  }

  public final void onServiceConnected()
  {
    // Starting a thread returns at once, so the state change below does not wait for the stream to
    // close.
    new Thread(new ConnectedStreamCloser(this)).start();
    outer.manager.pendingConnection = outer.listener;
    outer.manager.setState(ConnectionManager.ConnectionState.CONNECTED, null);
  }

  public final void onConnectionFailed(VobileSyncError error)
  {
    new Thread(new FailedStreamCloser(this)).start();
    outer.manager.pendingConnection = outer.listener;
    outer.manager.setState(ConnectionManager.ConnectionState.FAILED, error);
  }
}
