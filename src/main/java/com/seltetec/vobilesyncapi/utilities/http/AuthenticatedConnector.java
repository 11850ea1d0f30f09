/*
 * Returns an HTTP connection to a URL that may need a login. It sends Basic credentials first and
 * returns that connection unless the server replies 401 with a WWW-Authenticate header. In that
 * case it takes the first Digest challenge and computes the response from the user, password,
 * realm, nonce, method and request URI. It then opens a fresh connection carrying the Digest
 * header. If there is no Digest challenge, the 401 connection is returned.
 */
package com.seltetec.vobilesyncapi.utilities.http;

import com.seltetec.vobilesyncapi.utilities.MediaFileUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * Opens a connection to a hint source that needs credentials: Basic authentication first, and if
 * the server answers 401 with a Digest challenge, the request again with the Digest answer.
 */
final class AuthenticatedConnector {

  static HttpURLConnection open(final String url, final String method, final String user, final String password)
    throws CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {

    HttpURLConnection connection = HttpConnector.open(url, method, true);
    connection.setRequestProperty("Authorization", MultipartRequest.basicAuth(user, password));
    String challenge = connection.getHeaderField("WWW-Authenticate");
    // Reading a header and the response code sends the request, so the Basic attempt has already
    // been made by this check.
    if (connection.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED || challenge == null) {
      return connection;
    }
    for (HeaderParser.HeaderElement element : HeaderParser.parseHeaders(new String[] {challenge})) {
      if (!element.name.equalsIgnoreCase("Digest")) continue;
      String realm = element.params.get("realm");
      String nonce = element.params.get("nonce");
      String qop = element.params.get("qop");
      // The digest URI is the path plus the query, as URL.getFile returns it.
      String uri = new URL(url).getFile();
      String ha1 = MediaFileUtils.md5Hex((user + ":" + realm + ":" + password).getBytes("UTF-8"));
      String ha2 = MediaFileUtils.md5Hex((method + ":" + uri).getBytes("UTF-8"));
      String cnonce = Long.toHexString(System.nanoTime());
      // With qop, the hash also covers nonce count 00000001, the client nonce and "auth", matching
      // the nc and cnonce sent in the header. Without qop it covers only HA1, the nonce and HA2.
      String answer = qop == null
        ? MediaFileUtils.md5Hex((ha1 + ":" + nonce + ":" + ha2).getBytes("UTF-8"))
        : MediaFileUtils.md5Hex((ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2).getBytes("UTF-8"));
      connection.disconnect();
      connection = HttpConnector.open(url, method, true);
      connection.setRequestProperty("Authorization", "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce
        + "\", uri=\"" + uri + "\", response=\"" + answer + "\"" + (qop == null ? "" : ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\"")
        + (element.params.containsKey("opaque") ? ", opaque=\"" + element.params.get("opaque") + "\"" : ""));
      return connection;
    }
    return connection;
  }
}
