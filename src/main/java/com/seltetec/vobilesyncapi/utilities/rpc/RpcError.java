package com.seltetec.vobilesyncapi.utilities.rpc;

import org.json.JSONObject;

/**
 * A failed RPC: the server's error (method error), no answer (network error) or an answer that is
 * not a MessagePack-RPC response (parse error). getData holds the server's error object, whose
 * "message" is also getMessage.
 */
public final class RpcError {
    public enum ErrorType { MsgpackRPCMethodError, MsgpackRPCNetworkError, MsgpackRPCParseError }

    private final ErrorType type;
    private final JSONObject data;

    RpcError(ErrorType type, JSONObject data) {
        this.type = type;
        this.data = data;
    }

    public ErrorType getType() {
        return type;
    }

    public String getMessage() {
        return data.optString("message");
    }

    public JSONObject getData() {
        return data;
    }
}
