/*
 * Runs the service and session handshake against the RPC interface endpoints and reports each step
 * through its own callback interface. initService reuses a cached service ID until its stored
 * expiry; otherwise it calls init_service and caches the returned ID for one day. initSession
 * trades a service ID for a session ID and refresh code, and refreshSession trades the cached pair
 * for new ones. The initService and initSession replies are accepted only while the shared
 * service's ServiceState is still in the matching initializing step, and refreshSession runs only
 * in READY.
 */
package com.seltetec.vobilesyncapi.query;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.seltetec.vobilesyncapi.VobileSyncError;
import com.seltetec.vobilesyncapi.VobileSyncErrorCode;
import com.seltetec.vobilesyncapi.VobileSyncService;
import com.seltetec.vobilesyncapi.utilities.MediaFileUtils;
import com.seltetec.vobilesyncapi.utilities.rpc.RpcError;
import com.seltetec.vobilesyncapi.utilities.rpc.RpcRequest;
import com.seltetec.vobilesyncapi.utilities.rpc.RpcTask;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class ServiceSessionClient
{
  interface ServiceInitCallback
  {
    void onResult(String serviceID, VobileSyncError error);
  }

  interface SessionInitCallback
  {
    void onResult(String sessionID, VobileSyncError error);
  }

  interface SessionRefreshCallback
  {
    void onResult(String sessionID, VobileSyncError error);
  }

  /**
   * The expiry is read from default shared preferences under the service's expiry key. With no
   * context it is 0, and the current time is always past 0, so a fresh init_service call is made.
   * A call made 23 hours after a successful init finds the current time below the stored expiry
   * and returns the cached ID without a request.
   */
  final void initService(String apiKey, final ServiceInitCallback callback)
  {
    final VobileSyncService service = VobileSyncService.sharedService();

    String key = service.getCachedServiceidExpiredKey();
    Context context = VobileSyncService.sharedService().getContext();
    long timeout = (context != null) ? PreferenceManager.getDefaultSharedPreferences(context).getLong(key, 0) : 0;
    long currentTimeMillis = new Date().getTime();
    // the cached service id stays valid until its expiry time has passed
    if (currentTimeMillis <= timeout)
    {
      String serviceID = MediaFileUtils.getPreference(service.getCachedServiceIdKey());
      callback.onResult(serviceID, null);
    }
    else
    {
      service.clearServiceCache();
      Map<String, Object> params = new HashMap();
      params.put("protocol_version", "2.1");
      params.put("device_brand", Build.BRAND);
      params.put("device_model", Build.MODEL);
      // A service_id stored in default preferences is sent as device_internal_id with a leading
      // '!'; if none is stored or it is empty, the device ID from MediaFileUtils is sent instead.
      String serviceId = PreferenceManager.getDefaultSharedPreferences(VobileSyncService.sharedService().getContext()).getString("service_id", "");
      if((serviceId == null) || (serviceId.length() == 0))
      {
        serviceId = MediaFileUtils.getDeviceId();
      }
      else
      {
        serviceId = "!" + serviceId;
      }
      params.put("device_internal_id", serviceId);
      params.put("device_os_name", "android");
      params.put("device_os_version", Build.VERSION.SDK_INT);
      params.put("device_locale", Locale.getDefault().getLanguage());
      params.put("api_key", apiKey);
      params.put("app_name", service.getContext().getPackageName());
      params.put("app_version", VobileSyncService.version());
      RpcTask rpc = new RpcTask(service.interfaceEndPoint("init_service"));
      RpcRequest request = new RpcRequest("init_service", params, new RpcTask.Callback()
      {
        public final void onResponse(JSONObject result, RpcError error)
        {
          // A reply is used only while the service is still INITIALIZING_SERVICE; otherwise the
          // caller gets an inconsistent-state error even if the call succeeded.
          if (service.getServiceState() != ServiceState.INITIALIZING_SERVICE)
          {
            VobileSyncError serviceError = new VobileSyncError(VobileSyncErrorCode.VobileSyncServiceConnectionInconsistentState, "Service connection state is inconsistent.");
            callback.onResult(null, serviceError);
          }
          else if (error != null)
          {
            // A method error maps to a protocol error, and a network or parse error to a
            // communication error, each carrying the RPC message; only these three RPC error types
            // lead to a callback.
            if (error.getType() == RpcError.ErrorType.MsgpackRPCMethodError)
            {
              VobileSyncError serviceError = new VobileSyncError(VobileSyncErrorCode.VobileSyncServiceConnectionProtocolError, error.getMessage());
              callback.onResult(null, serviceError);
            }
            else if ((error.getType() == RpcError.ErrorType.MsgpackRPCNetworkError) || (error.getType() == RpcError.ErrorType.MsgpackRPCParseError))
            {
              VobileSyncError serviceError = new VobileSyncError(VobileSyncErrorCode.VobileSyncServiceConnectionCommunicationError, error.getMessage());
              callback.onResult(null, serviceError);
            }
          }
          else
          {
            try
            {
              // A missing service_id makes getString throw; both that and the null check end in
              // the generic unknown-error callback.
              String serviceID = result.getString("service_id");
              if (serviceID == null)
              {
                throw new Exception();
              }
              MediaFileUtils.putPreference(service.getCachedServiceIdKey(), serviceID);
              String key = service.getCachedServiceidExpiredKey();
              long currentTimeMillis = new Date().getTime();
              // The new expiry is one day ahead, since 86,400,000 ms is 24 hours. It is written
              // only when the expiry key is non-empty; otherwise the next initService reads the
              // default 0 and calls the server again.
              currentTimeMillis += 86400000L;
              if ((key != null) && (key.length() > 0))
              {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(VobileSyncService.sharedService().getContext()).edit();
                editor.putLong(key, currentTimeMillis);
                // commit writes synchronously, so the expiry is stored before the caller hears of
                // the new ID.
                editor.commit();
              }
              callback.onResult(serviceID, null);
            }
            catch (Exception e)
            {
              VobileSyncError serviceError = new VobileSyncError(VobileSyncErrorCode.VobileSyncServiceConnectionUnknownError, "Service cannot connect.");
              callback.onResult(null, serviceError);
            }
          }

        }
      });
      rpc.start(request);
    }

  }

  @SuppressLint({"NewApi"})
  final void initSession(String serviceID, String userID, final SessionInitCallback callback)
  {
    final VobileSyncService service = VobileSyncService.sharedService();
    Map<String, Object> params = new HashMap<>();
    params.put("service_id", serviceID);
    // A null userID leaves out the user_id key entirely.
    if (userID != null)
      params.put("user_id", userID);
    new RpcTask(service.interfaceEndPoint("init_session")).start(new RpcRequest("init_session", params, new RpcTask.Callback()
    {
      public void onResponse(JSONObject result, RpcError error)
      {
        // As in initService, the reply becomes an inconsistent-state error unless the service is
        // still INITIALIZING_SESSION.
        if (service.getServiceState() != ServiceState.INITIALIZING_SESSION)
        {
          VobileSyncError serviceError = new VobileSyncError(VobileSyncErrorCode.VobileSyncServiceConnectionInconsistentState, "Service connection state is inconsistent.");
          callback.onResult(null, serviceError);
          return;
        }

        if (error != null)
        {
          if (error.getType() == RpcError.ErrorType.MsgpackRPCMethodError)
          {
            // Only a method error clears the service cache; network and parse errors leave it in
            // place.
            service.clearServiceCache();
            VobileSyncError serviceError = new VobileSyncError(VobileSyncErrorCode.VobileSyncServiceConnectionProtocolError, error.getMessage());
            callback.onResult(null, serviceError);
            return;
          }

          if ((error.getType() == RpcError.ErrorType.MsgpackRPCNetworkError) || (error.getType() == RpcError.ErrorType.MsgpackRPCParseError))
          {
            VobileSyncError serviceError = new VobileSyncError(VobileSyncErrorCode.VobileSyncServiceConnectionCommunicationError, error.getMessage());
            callback.onResult(null, serviceError);
          }
          // Any other error type returns without calling back.
          return;
        }
        try
        {
          String sessionID = result.getString("session_id");
          if ((sessionID != null) && (sessionID.length() > 0))
          {
            // The refresh code is stored before the session ID. A missing refresh_code throws
            // here, before anything is stored, and ends in the unknown-error callback.
            MediaFileUtils.putPreference(service.getCachedRefreshKey(), result.getString("refresh_code"));
            MediaFileUtils.putPreference(service.getCachedSessionIdKey(), sessionID);
            callback.onResult(sessionID, null);
            return;
          }
          throw new Exception();
        }
        catch (Exception e)
        {
          VobileSyncError serviceError = new VobileSyncError(VobileSyncErrorCode.VobileSyncServiceConnectionUnknownError, "Service cannot connect.");
          callback.onResult(null, serviceError);
        }
      }
    }));
  }

  final void refreshSession(final SessionRefreshCallback callback)
  {
    final VobileSyncService service = VobileSyncService.sharedService();
    ServiceState serviceState = service.getServiceState();
    // Refresh is attempted only in READY; in any other state the callback gets an
    // inconsistent-state error at once and no request is sent.
    if (serviceState == ServiceState.READY)
    {
      Map<String, Object> params = new HashMap();
      // The session ID and refresh code are read from the same preference keys that initSession
      // and earlier refreshes write.
      String sessionID = MediaFileUtils.getPreference(service.getCachedSessionIdKey());
      params.put("session_id", sessionID);
      String refreshCode = MediaFileUtils.getPreference(service.getCachedRefreshKey());
      params.put("refresh_code", refreshCode);
      RpcTask rpc = new RpcTask(service.interfaceEndPoint("refresh_session"));
      RpcRequest request = new RpcRequest("refresh_session", params, new RpcTask.Callback()
      {
        public void onResponse(JSONObject result, RpcError error)
        {
          if (error != null)
          {
            if (error.getType() == RpcError.ErrorType.MsgpackRPCMethodError)
            {
              VobileSyncError serviceError = new VobileSyncError(VobileSyncErrorCode.VobileSyncServiceSessionRefreshProtocolError, error.getMessage());
              callback.onResult(null, serviceError);
            }
            else if ((error.getType() == RpcError.ErrorType.MsgpackRPCNetworkError) || (error.getType() == RpcError.ErrorType.MsgpackRPCParseError))
            {
              VobileSyncError serviceError = new VobileSyncError(VobileSyncErrorCode.VobileSyncServiceSessionRefreshCommunicationError, error.getMessage());
              callback.onResult(null, serviceError);
            }
            // Every RPC error clears the session cache, including error types that get no
            // callback.
            service.clearSessionCache();
          }
          else
          {
            try
            {
              String sessionID = result.getString("session_id");
              if ((sessionID != null) && (sessionID.length() > 0))
              {
                MediaFileUtils.putPreference(service.getCachedRefreshKey(), result.getString("refresh_code"));
                MediaFileUtils.putPreference(service.getCachedSessionIdKey(), sessionID);
                callback.onResult(sessionID, null);
              }
              else
              {
                throw new Exception();
              }
            }
            catch (Exception e)
            {
              // A missing or empty session_id, or a missing refresh_code, also clears the session
              // cache and is reported as a refresh protocol error.
              service.clearSessionCache();
              VobileSyncError serviceError = new VobileSyncError(VobileSyncErrorCode.VobileSyncServiceSessionRefreshProtocolError, "Session cannot refresh.");
              callback.onResult(null, serviceError);
            }
          }

        }
      });
      rpc.start(request);
    }
    else
    {
      VobileSyncError serviceError = new VobileSyncError(VobileSyncErrorCode.VobileSyncServiceConnectionInconsistentState, "Service connection state is inconsistent.");
      callback.onResult(null, serviceError);
    }

  }

}
