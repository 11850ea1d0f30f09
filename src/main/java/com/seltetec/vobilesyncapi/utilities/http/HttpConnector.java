/*
 * Opens an HttpURLConnection for a URL and applies shared request settings before returning it
 * still unconnected. open picks an HTTPS connection when the URL starts with the lowercase prefix
 * "https", and then always calls configure. Callers therefore get a connection whose method,
 * timeouts and headers are already set, and they can still add headers or write a body before
 * connecting.
 */
package com.seltetec.vobilesyncapi.utilities.http;

import android.os.Build;

import com.seltetec.vobilesyncapi.VobileSyncService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HttpConnector {

  /**
   * Must run before the connection connects, because the method, request properties and doOutput
   * cannot be changed afterwards; setRequestMethod throws ProtocolException for a method the
   * platform rejects.
   */
  private static void configure(final HttpURLConnection connection, final String method)
    throws ProtocolException {
    connection.setUseCaches(false);

    // Only POST enables output, so for other methods getOutputStream would fail.
    if (method.equalsIgnoreCase("POST")) {
      connection.setDoOutput(true);
    }

    // Both timeouts are 60 seconds, given in milliseconds.
    connection.setConnectTimeout(60000);
    connection.setReadTimeout(60000);

    connection.setRequestMethod(method);
    connection.setRequestProperty("ConnectionUtils", "Keep-Alive");
    connection.setRequestProperty("Cache-Control", "no-cache");
    connection.setRequestProperty("Connection", "close");
    connection.setRequestProperty("User-Agent",
      String.format("mSync/%s (Android OS;%s;%s;%d)", VobileSyncService.version(), Build.MODEL,
        Build.BRAND, Build.VERSION.SDK_INT));
  }

  private static final Boolean allowAllHostnames = false;

  public static HttpURLConnection open(final String url, final String method, final boolean verifyHostname)
    throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

    HttpURLConnection connection;
    // The prefix check is case-sensitive, so a URL starting with "HTTPS" takes the plain branch.
    if (url.startsWith("https")) {
      connection = (HttpsURLConnection) new URL(url).openConnection();
      // When verifyHostname is false, a verifier is installed that passes each host and session to
      // the platform default verifier.
      if (!verifyHostname || allowAllHostnames)
        ((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
          @Override
          public boolean verify(final String host, final SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
          }
        });


    } else {
      connection = (HttpURLConnection) new URL(url).openConnection();
    }

    configure(connection, method);

    return connection;
  }
}
