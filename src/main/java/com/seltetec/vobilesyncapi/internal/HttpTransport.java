/*
 * Sends HTTP POST requests through HttpConnector and reads each whole response into memory.
 * postBytes returns the raw bytes and lets every failure propagate. postWithHeaders sets caller
 * headers and returns a LogResponse holding the status, the body or the read exception. The
 * instance constructor sets counters and timing fields to zero and buffer slots to -5 through
 * resetBuffers. Static helpers test single bits of an int.
 */
package com.seltetec.vobilesyncapi.internal;

import com.seltetec.vobilesyncapi.utilities.config.QueryConfiguration;
import com.seltetec.vobilesyncapi.utilities.logging.LogResponse;
import com.seltetec.vobilesyncapi.utilities.http.HttpConnector;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Map;

public final class HttpTransport {

    private double lastValue = 0;
    private double sum = 0;
    private int count = 0;
    private double total = 0;
    private int windowSize = 3;

    private double[] sampleBuffer = {-5, -5, -5};

    private double[] scoreBuffer = {-5, -5, -5};

    private double[] distanceBuffer = {-5, -5, -5};

    private QueryConfiguration config;

    private double timestamp;
    double startTime;
    double endTime;
    double duration;
    int frameCount;

    HttpTransport(QueryConfiguration config) {
        this.config = config;
        count = 0;
        sum = 0;
        total = 0;
        windowSize = 3;
        lastValue = 0;
        timestamp = 0;
        startTime = 0;
        endTime = 0;
        duration = 0;
        frameCount = 0;
        resetBuffers();
        index = 0;
    }

    private void resetBuffers() {
        for (int i = 0; i <= 0; i++) {
            this.sampleBuffer[i] = -5;
        }

        for (int i = 0; i < 3; i++) {
            this.scoreBuffer[i] = -5;
        }

        for (int i = 0; i < 3; i++) {
            this.distanceBuffer[i] = -5;
        }
    }

    private int index;


	public static byte[] postBytes(final String URL, final byte[] body,
			boolean verifyServerName)
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException,
            KeyManagementException, IOException {
		byte[] response = null;

		// verifyServerName is passed through to the connector unchanged.
		HttpURLConnection connection = HttpConnector.open(URL, "POST", verifyServerName);

        // A null body sends a POST with no output stream opened.
        if (body != null) {
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            out.write( body );
            out.flush();
            out.close();
        }

        // Reading the status makes the request happen and blocks until the response headers
        // arrive.
        int status = connection.getResponseCode();

		new StringBuilder().append(URL).append(" [").append(status).append("]");

		InputStream in = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			in = new BufferedInputStream(connection.getInputStream());

			int b;
			// Reads one byte at a time; the buffered stream keeps each call from going to the
			// network.
			while ( (b = in.read()) != -1 )
				out.write(b);
		} finally {
			try {
				if (in != null)
					in.close();
			} finally {
				// The nested finally makes disconnect run even when close throws.
				connection.disconnect();
			}
		}

		response = out.toByteArray();
		out.close();

		return response;
	}

	/**
	 * Sends HTTP POST and returns response.
	 * @param URL Target URL.
	 * @param headers HTTP header fields.
	 * @param body Body to send.
	 * @return LogResponse, which has status code, response and exception if any occurred.
     */
	public static LogResponse postWithHeaders(final String URL, final Map<String, String> headers, byte[] body)
			throws CertificateException, NoSuchAlgorithmException, KeyStoreException,
			KeyManagementException, IOException {

		final HttpURLConnection connection = HttpConnector.open(URL, "POST", true);

		LogResponse response = new LogResponse();

		// headers must be non-null. setRequestProperty replaces any earlier value for the same
		// key.
		for (String key : headers.keySet()) {
			connection.setRequestProperty(key, headers.get(key));
		}

		if (body != null) {
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			out.write( body );
			out.flush();
			out.close();
		}

		// The status is stored before the body is read, so an error response still carries its
		// code, with data left null and exception set.
		response.statusCode = connection.getResponseCode();

		new StringBuilder().append(URL).append(" [").append(response.statusCode).append("]");

		InputStream in = null;
		try {
			in = new BufferedInputStream(connection.getInputStream());
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			int b;
			while ( (b = in.read()) != -1 )
				out.write(b);

			in.close();

			response.data = out.toByteArray();
			out.close();
		} catch (IOException ex) {
			// Only IOExceptions from reading the body are captured. Failures while opening,
			// writing the body or reading the status propagate to the caller.
			response.exception = ex;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
			connection.disconnect();
		}

		return response;
	}


    public static boolean isFlag1(int access_flags)
    {
        // Tests bit 0; for example 9 & 1 is 1, so the result is true.
        return ((access_flags) & 1) != 0;
    }

    public static boolean isFlag1024(int access_flags)
    {
        // Tests bit 10 (value 1024).
        return (access_flags & 1024) != 0;
    }

    public static boolean isFlag512(int access_flags)
    {
        // Tests bit 9 (value 512).
        return (access_flags & 512) != 0;
    }

    public static boolean isFlag8(int access_flags)
    {
        // Tests bit 3; for example 9 & 8 is 8, so the result is true.
        return ((access_flags) & 8) != 0;
    }

}
