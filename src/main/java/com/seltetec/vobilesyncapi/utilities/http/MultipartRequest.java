/*
 * Provides GET helpers that fetch JSON, raw bytes or a file, and builds a multipart/form-data POST
 * body in memory. The static helpers open a connection through connect or HttpConnector, read the
 * whole response, and disconnect in a finally block. An instance is created with a target URL and
 * filled by addFormField and addFilePart. execute then appends the closing boundary and posts the
 * accumulated bytes through HttpTransport. The body array is the only shared state and grows with
 * every append.
 */
package com.seltetec.vobilesyncapi.utilities.http;

import android.util.Base64;
import android.util.Log;

import com.seltetec.vobilesyncapi.internal.HttpTransport;
import com.seltetec.vobilesyncapi.utilities.logging.LogResponse;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

public final class MultipartRequest {
  private String lineEnd = "\r\n";
  private String dashes = "--";
  /**
   * execute declares this same boundary in the Content-Type header; both must match for the server
   * to split the parts.
   */
  private String boundary = "*****";
  /**
   * Null until the first append; holds every part written so far.
   */
  private byte[] body;
  private String url;

  public static String basicAuth(final String user, final String password) {
    try {
      // ISO-8859-1 is a charset every Java platform must support, so the catch only satisfies the
      // checked exception.
      return "Basic " + Base64.encodeToString((user + ":" + password).getBytes("ISO-8859-1"), android.util.Base64.NO_WRAP);
    } catch (final UnsupportedEncodingException e) {
      throw new AssertionError();
    }
  }

  public static HttpURLConnection connect(final String url, final String user, final String password)
    throws CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {

    // Credentials are used only when both are non-null; otherwise the GET goes out with hostname
    // verification requested.
    if (user != null && password != null) {
      return AuthenticatedConnector.open(url, "GET", user, password);
    } else {
      return HttpConnector.open(url, "GET", true);
    }
  }

  public static JSONObject fetchJson(final String url, final String user, final String password)
    throws IOException, JSONException, CertificateException, NoSuchAlgorithmException, KeyStoreException,
    KeyManagementException {

    HttpURLConnection connection = MultipartRequest.connect(url, user, password);
    String responseString;

    if (connection != null) {
      try {
      // getInputStream throws IOException for error status codes, and the finally block still
      // disconnects.
      final InputStream in = connection.getInputStream();
      final StringBuilder responseStringBuilder = new StringBuilder();
      final BufferedReader streamReader = new BufferedReader(new InputStreamReader(in));

      String inputStr;
      // readLine drops line terminators, so the lines are joined without separators before
      // parsing.
      while ((inputStr = streamReader.readLine()) != null) {
        responseStringBuilder.append(inputStr);
      }

      responseString = responseStringBuilder.toString();

      // Throws JSONException when the text is not a single JSON object, e.g. a top-level array.
      JSONObject jsonObject = new JSONObject(responseString);

      return jsonObject;
      } finally {
        connection.disconnect();
      }
    } else {
      return new JSONObject();
    }
  }

  public static byte[] fetchBytes(final String url)
    throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

    HttpURLConnection connection = MultipartRequest.connect(url, null, null);

    if (connection != null) {
      try {
      final InputStream in = connection.getInputStream();
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      int b;
      // Reads one byte per call until end of stream; the whole response is held in memory.
      while ((b = in.read()) != -1) {
        out.write(b);
      }

      byte[] bytes = out.toByteArray();

      return bytes;
      } finally {
        connection.disconnect();
      }
    } else {
      return new byte[0];
    }
  }

  public static void download(final String filePath, final String urlServer)
    throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
    HttpURLConnection connection = HttpConnector.open(urlServer, "GET", true);

    try {
      final DataInputStream in = new DataInputStream(connection.getInputStream());
      try {
        int bytesRead;
        final byte[] dataBuffer = new byte[1024];

        // An existing file at filePath is overwritten; the nested finally blocks close the file,
        // then the input, then the connection.
        final FileOutputStream fileOutputStream = new FileOutputStream(new File(filePath));
        try {
          // Copies in chunks of up to 1024 bytes; read returns -1 at end of stream, which ends the
          // loop.
          while ((bytesRead = in.read(dataBuffer)) > 0) {
            fileOutputStream.write(dataBuffer, 0, bytesRead);
          }
          fileOutputStream.flush();
        } finally {
          fileOutputStream.close();
        }
      } finally {
        in.close();
      }
    } finally {
      connection.disconnect();
    }
  }

  public MultipartRequest(final String url) {
    this.url = url;
  }

  /**
   * A null name or value adds nothing. Example: name a, value 1 appends CRLF--*****CRLF, the
   * disposition line, a blank line and 1; the next delimiter supplies the CRLF that ends the
   * value.
   */
  public final void addFormField(final String name, final String value) {
    if (name != null && value != null) {
      appendText(lineEnd + dashes + boundary + lineEnd);
      appendText("Content-Disposition: form-data; name=\"" + name + "\""
        + lineEnd + lineEnd + value);
    }
  }

  /**
   * contentType is written as the part's form field name, and the part's Content-Type is always
   * application/octet-stream; any null argument skips the part.
   */
  public final void addFilePart(final byte[] file, final String fileName, final String contentType) {
    if (file != null && fileName != null && contentType != null) {
      appendText(lineEnd + dashes + boundary + lineEnd);
      appendText("Content-Disposition: form-data; name=\"" + contentType + "\";filename=\"" + fileName + "\"" + lineEnd);
      appendText("Content-Type: " + "application/octet-stream" + lineEnd + lineEnd);
      appendBytes(file);
    }
  }

  /**
   * Each call appends the closing delimiter, so parts added after execute would land past it;
   * returns null when the post throws.
   */
  public final LogResponse execute() {

    LogResponse serverResponse = null;
    try {
      appendText(lineEnd + dashes + boundary + dashes + lineEnd);

      Map<String, String> headers = new HashMap<String, String>();
      headers.put("Content-Type", "multipart/form-data;boundary=" + boundary);
      serverResponse = HttpTransport.postWithHeaders(
        url, headers, body);

      new StringBuilder("Response from ").append(url).append(" : ").append(serverResponse);

    } catch (final IOException ex) {
      // Handshake failures return null without logging; other I/O errors are logged with their
      // stack trace.
      if (!(ex instanceof SSLHandshakeException)) {
        Log.e("mSync", "Multipart post failed: " + ex.getLocalizedMessage(), ex);
      }
    } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | KeyManagementException e) {
      Log.e("mSync", "SSL Certificate not trusted.");
    }

    return serverResponse;
  }

  private void appendText(final String text) {
    // Encodes with the platform default charset, which is UTF-8 on Android.
    appendBytes(text.getBytes());
  }

  /**
   * The first call copies addBody, so later changes to the caller's array leave body unchanged;
   * every later call copies the whole body into a new, larger array.
   */
  private void appendBytes(final byte[] addBody) {
    if (body == null) {
      body = new byte[addBody.length];
      System.arraycopy(addBody, 0, body, 0, addBody.length);
      return;
    }
    byte[] tmpBody = new byte[body.length + addBody.length];
    System.arraycopy(body, 0, tmpBody, 0, body.length);
    System.arraycopy(addBody, 0, tmpBody, body.length, addBody.length);
    body = tmpBody;
  }
}
