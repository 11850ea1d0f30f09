/*
 * Fetches a configuration file from a URL on whatever thread runs this task, then hands the
 * still-open response stream to ConnectionManager.connectService with a ConnectListener that
 * closes it and reports the outcome later. If the connection or the stream cannot be opened, the
 * manager's pendingConnection is set to the caller's listener and its state moves to FAILED with a
 * configuration-not-found error.
 */
package com.seltetec.vobilesyncapi.query;

import com.seltetec.vobilesyncapi.VobileSyncError;
import com.seltetec.vobilesyncapi.VobileSyncErrorCode;
import com.seltetec.vobilesyncapi.VobileSyncService;
import com.seltetec.vobilesyncapi.utilities.http.MultipartRequest;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

final class ConfigConnectTask
  implements Runnable
{
  /**
   * Package-visible, like listener, so ConnectListener can read both through this task when it
   * reports the result.
   */
  final ConnectionManager manager;
  private URL url;
  private Context context;
  private String appId;
  private String apiKey;
  final VobileSyncService.OnConnectListener listener;

  ConfigConnectTask(ConnectionManager m, URL url, Context context, String appId, String apiKey, VobileSyncService.OnConnectListener listener)
  {
    this.manager = m;
    this.url = url;
    this.context = context;
    this.appId = appId;
    this.apiKey = apiKey;
    this.listener = listener;
  }

  public final void run()
  {
    HttpURLConnection conn = null;
    try
    {
      // The stream is not closed here; ConnectListener closes it on a background thread once
      // connectService reports back.
      conn = MultipartRequest.connect(this.url.toString(), null, null);
      InputStream stream = conn.getInputStream();
      manager.connectService(this.context, this.appId, stream, this.apiKey, new ConnectListener(this, stream, conn));
    }
    catch (CertificateException | NoSuchAlgorithmException | KeyManagementException | IOException | KeyStoreException e)
    {
      e.printStackTrace();
      if (conn != null)
      {
        conn.disconnect();
      }
      VobileSyncError error = new VobileSyncError(VobileSyncErrorCode.VobileSyncConfURLNotFound, "Configuration file URL is not found.");
      manager.pendingConnection = this.listener;
      manager.setState(ConnectionManager.ConnectionState.FAILED, error);
    }
  }
}
