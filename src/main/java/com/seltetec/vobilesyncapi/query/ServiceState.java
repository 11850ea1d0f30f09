/*
 * Steps of service setup, from NOT_READY through service and session initialization to READY.
 */
package com.seltetec.vobilesyncapi.query;

public enum ServiceState
{
  NOT_READY, INITIALIZING_SERVICE, INITIALIZING_SESSION, READY;
}
