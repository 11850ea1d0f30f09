/*
 * Asks the query service over RPC for the results of one request and passes them to a
 * QueryResultCallback. fetchResult builds a get_query_result call from the shared service's
 * session ID and the given request ID, drops any task still held, then starts a new RpcTask and
 * keeps it so cancel can stop it. The callback gets a JSON object wrapping a non-empty results
 * array, an Exception for method, network or parse errors, or two nulls when the reply holds no
 * results.
 */
package com.seltetec.vobilesyncapi.query;

import com.seltetec.vobilesyncapi.VobileSyncService;
import com.seltetec.vobilesyncapi.utilities.logging.LogResponse;
import com.seltetec.vobilesyncapi.utilities.rpc.RpcError;
import com.seltetec.vobilesyncapi.utilities.rpc.RpcRequest;
import com.seltetec.vobilesyncapi.utilities.rpc.RpcTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class QueryResultFetcher
{
  private RpcTask request;

  public final void cancel()
  {
    if (this.request != null)
    {
      this.request.cancel(true);
      this.request = null;
    }
  }

  public final void fetchResult(String queryID, final QueryResultCallback callback)
  {
    String endPoint = VobileSyncService.sharedService().queryEndPoint("result");
    Map<String, Object> params = new HashMap();
    params.put("session_id", VobileSyncService.sharedService().getSessionID());
    params.put("request_id", queryID);
    // wait and limit are fixed numbers sent to the server unchanged.
    params.put("wait", 30);
    params.put("limit", 10);
    // The previous task is cancelled here, so its callback no longer runs.
    if (this.request != null)
      cancel();
    LogResponse.logInfo("Get result from " + endPoint + " .");
    this.request = new RpcTask(endPoint);
    RpcRequest rpcRequest = new RpcRequest("get_query_result", params, new RpcTask.Callback()
    {
      public final void onResponse(JSONObject result, RpcError error)
      {
        if (error != null)
        {
          if (error.getType() == RpcError.ErrorType.MsgpackRPCMethodError)
          {
        	  callback.onResult(null, new Exception(error.getMessage()));
          }
          else if ((error.getType() == RpcError.ErrorType.MsgpackRPCNetworkError) || (error.getType() == RpcError.ErrorType.MsgpackRPCParseError))
          {
        	callback.onResult(null, new Exception(error.getMessage()));
          }
        }
        else
          try
          {
            // A missing, null or empty results array is thrown and caught below, so the caller
            // sees (null, null) rather than an error; a results value that is not an array ends
            // there too, because getJSONArray throws.
            if ((result.has("results")) && (!result.isNull("results")))
            {
              JSONArray results = result.getJSONArray("results");
              if (results.length() > 0)
              {
                LogResponse.logResult(results, true);
                JSONObject resultJson = new JSONObject().put("results", results);
                callback.onResult(resultJson, null);
              }
              else
              {
                LogResponse.logResult(results, false);
                throw new Exception();
              }
            }
            else
              throw new Exception();
          }
          catch (Exception e)
          {
        	callback.onResult(null, null); // no data, but don't error
          }
      }
    });
    this.request.start(rpcRequest);
  }

  /**
   * Gets either results or an error, never both; both null means the reply had no results.
   */
  public static abstract interface QueryResultCallback
  {
    public abstract void onResult(JSONObject result, Exception error);
  }
}
