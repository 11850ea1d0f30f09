package com.seltetec.vobilesyncapi.utilities.rpc;

import java.util.Map;

/** One RPC call: the method name, its named parameters and the callback that gets the answer. */
public final class RpcRequest {
    final String method;
    final Map<String, Object> params;
    final RpcTask.Callback callback;

    public RpcRequest(String method, Map<String, Object> params, RpcTask.Callback callback) {
        this.method = method;
        this.params = params;
        this.callback = callback;
    }
}
