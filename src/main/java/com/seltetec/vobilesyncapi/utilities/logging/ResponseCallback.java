/*
 * Receives a request's LogResponse, possibly null, on the worker thread.
 */
package com.seltetec.vobilesyncapi.utilities.logging;

interface ResponseCallback {
    public void onResult(LogResponse logResponse);
}
