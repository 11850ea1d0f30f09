/*
 * Each call to start sends one remote call on a new background thread and delivers the outcome on
 * the main thread. The request carries a process-wide increasing message id and is posted with
 * HttpTransport. The reply must be a four-element response with the same id, and its error or
 * result is converted from MessagePack values to org.json objects by toJson. Failures are sorted
 * into network, method and parse errors. cancel only sets a flag checked by the main-thread
 * delivery, so a cancelled task reports nothing.
 */
package com.seltetec.vobilesyncapi.utilities.rpc;

import android.os.Handler;
import android.os.Looper;

import com.seltetec.vobilesyncapi.internal.HttpTransport;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.msgpack.core.MessagePack;
import org.msgpack.value.ArrayValue;
import org.msgpack.value.Value;
import org.torrebex.BinarySerializer;

/**
 * MessagePack-RPC over HTTP POST. The body is the request [0, msgid, method, [params]], written
 * with the tree's serializer; the answer is [1, msgid, error, result]. The call runs on its own
 * thread and the callback runs on the main looper, unless the task was cancelled.
 */
public final class RpcTask {

    public interface Callback {
        void onResponse(JSONObject result, RpcError error);
    }

    /**
     * Shared by every task, so concurrent calls get distinct ids.
     */
    private static final AtomicInteger lastId = new AtomicInteger();
    private final String url;
    private volatile boolean cancelled;
    /**
     * Stays null until start is called; cancel checks for that.
     */
    private Thread thread;

    public RpcTask(String url) {
        this.url = url;
    }

    public void start(final RpcRequest request) {
        thread = new Thread(new Runnable() {
            public void run() {
                JSONObject result = null;
                RpcError error = null;
                byte[] answer = null;
                int id = lastId.incrementAndGet();
                try {
                    // The params map is sent as the single positional argument inside the params
                    // array.
                    byte[] body = new BinarySerializer().serialize(Arrays.asList(0, id, request.method, Collections.singletonList(request.params)));
                    answer = HttpTransport.postBytes(url, body, true);
                } catch (Exception e) {
                    // String.valueOf turns a null exception message into the text "null".
                    error = new RpcError(RpcError.ErrorType.MsgpackRPCNetworkError, message(String.valueOf(e.getMessage())));
                }
                if (answer != null) {
                    try {
                        ArrayValue response = MessagePack.newDefaultUnpacker(answer).unpackValue().asArrayValue();
                        if (response.size() != 4 || response.get(0).asIntegerValue().toInt() != 1 || response.get(1).asIntegerValue().toInt() != id)
                            throw new IllegalStateException("Not a response to request " + id);
                        Value fault = response.get(2);
                        if (!fault.isNilValue())
                            error = new RpcError(RpcError.ErrorType.MsgpackRPCMethodError, fault.isMapValue() ? (JSONObject) toJson(fault) : message(fault.toString()));
                        else
                            result = (JSONObject) toJson(response.get(3));
                    } catch (Exception e) {
                        error = new RpcError(RpcError.ErrorType.MsgpackRPCParseError, message(String.valueOf(e.getMessage())));
                    }
                }
                final JSONObject r = result;
                final RpcError err = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        // The flag is read when the posted runnable runs, so a cancel after
                        // posting but before delivery still drops the answer.
                        if (!cancelled) request.callback.onResponse(r, err);
                    }
                });
            }
        });
        thread.start();
    }

    public void cancel(boolean mayInterrupt) {
        cancelled = true;
        if (mayInterrupt && thread != null) thread.interrupt();
    }

    private static JSONObject message(String text) {
        return new JSONObject(Collections.singletonMap("message", text));
    }

    private static Object toJson(Value v) throws Exception {
        switch (v.getValueType()) {
            case NIL: return JSONObject.NULL;
            case BOOLEAN: return v.asBooleanValue().getBoolean();
            // Integers beyond the long range keep full precision as BigInteger.
            case INTEGER: return v.asIntegerValue().isInLongRange() ? (Object) v.asIntegerValue().toLong() : v.asIntegerValue().toBigInteger();
            case FLOAT: return v.asFloatValue().toDouble();
            case BINARY: return v.asBinaryValue().asByteArray();
            case ARRAY: {
                JSONArray array = new JSONArray();
                for (Value e : v.asArrayValue()) array.put(toJson(e));
                return array;
            }
            case MAP: {
                JSONObject object = new JSONObject();
                for (Map.Entry<Value, Value> e : v.asMapValue().entrySet())
                    object.put(e.getKey().isStringValue() ? e.getKey().asStringValue().asString() : e.getKey().toString(), toJson(e.getValue()));
                return object;
            }
            // String values land here. An extension value makes asStringValue throw, which the
            // caller reports as a parse error.
            default: return v.asStringValue().asString();
        }
    }
}
