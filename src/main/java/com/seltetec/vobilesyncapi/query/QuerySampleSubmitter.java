/*
 * Submits one batch of encoded sample bytes for a query over RPC and reports the server's running
 * sample count. submitSamples stores the callback, builds a submit_query_samples call whose
 * sample_data holds a format description and the raw bytes, replaces any running task, and
 * registers this object as the RPC callback. onResponse turns the reply into a count and an
 * optional Exception for the stored SampleCountCallback.
 */
package com.seltetec.vobilesyncapi.query;

import com.seltetec.vobilesyncapi.VobileSyncQueryType;
import com.seltetec.vobilesyncapi.VobileSyncService;
import com.seltetec.vobilesyncapi.utilities.config.QueryConfiguration;
import com.seltetec.vobilesyncapi.utilities.logging.LogResponse;
import com.seltetec.vobilesyncapi.utilities.rpc.RpcError;
import com.seltetec.vobilesyncapi.utilities.rpc.RpcRequest;
import com.seltetec.vobilesyncapi.utilities.rpc.RpcTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class QuerySampleSubmitter implements RpcTask.Callback
{
  private RpcTask request = null;
  private SampleCountCallback callback = null;

  public final void cancel()
  {
    if (this.request != null)
    {
      this.request.cancel(true);
      this.request = null;
    }
  }

  public final void submitSamples(byte[] samples, String queryID, QueryConfiguration config, Date timestamp, SampleCountCallback resultCallback)
  {
    // Kept in a field rather than bound to each request, so onResponse reports to the callback of
    // the most recent submitSamples call.
    this.callback = resultCallback;

    String endPoint = VobileSyncService.sharedService().queryEndPoint("submit");
    Map<String, Object> params = new HashMap<>();
    params.put("session_id", VobileSyncService.sharedService().getSessionID());
    params.put("request_id", queryID);
    // Formatted as a 17-digit string from year down to milliseconds, in the default time zone.
    params.put("timestamp", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(timestamp));
    Map<String, Object> sampleData = new HashMap();
    Map<String, Object> sampleInfo = new HashMap();
    VobileSyncQueryType type = config.getType();
    VobileSyncQueryType imageType = VobileSyncQueryType.VobileSyncQueryTypeImage;

    // Image and video queries both describe their samples as JPG and log the submission; every
    // other type sends an AAC description with the fixed bit width, rate, sign, endianness,
    // duration and channel values below.
    if ((type == imageType) || (config.getType() == VobileSyncQueryType.VobileSyncQueryTypeVideo))
    {
      sampleInfo.put("format", "JPG");
      LogResponse.submitSample(samples, endPoint);
    }
    else
    {
      sampleInfo.put("format", "AAC");
      sampleInfo.put("bitwidth", 16);
      sampleInfo.put("sfreq", 44100);
      sampleInfo.put("signed", Boolean.valueOf(true));
      sampleInfo.put("little_endian", Boolean.valueOf(true));
      sampleInfo.put("duration", 1);
      sampleInfo.put("channel", 1);
    }
    sampleData.put("info", sampleInfo);
    sampleData.put("data", samples);
    params.put("sample_data", sampleData);
    if (this.request != null)
      this.request.cancel(true);
    this.request = new RpcTask(endPoint);
    RpcRequest rpcRequest = new RpcRequest("submit_query_samples", params, this);
    this.request.start(rpcRequest);
  }

  public final void onResponse(JSONObject result, RpcError error)
  {
    if (error != null)
    {
      if (error.getType() == RpcError.ErrorType.MsgpackRPCMethodError)
      {
        callback.onResult(0, new Exception(error.getMessage()));
      }
      else if ((error.getType() == RpcError.ErrorType.MsgpackRPCNetworkError) || (error.getType() == RpcError.ErrorType.MsgpackRPCParseError))
      {
        callback.onResult(0, new Exception(error.getMessage()));
      }
    }
    else
      try
      {
        // A reply without an integer sample_total_number gives (0, null), so a zero count with no
        // error can mean no count was returned or a real zero.
        int total = result.getInt("sample_total_number");
        callback.onResult(total, null);
      }
      catch (JSONException e)
      {
        callback.onResult(0, null); // no data, but don't error
      }
  }

  public static abstract interface SampleCountCallback
  {
    public abstract void onResult(int sampleCount, Exception error);
  }
}
