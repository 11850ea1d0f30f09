/*
 * Opens a socket.io connection whose server address is first fetched as plain text over HTTP, then
 * turns each "message" event into a TVMeta and sends it out as a local broadcast. All state is
 * static. connect checks reachability and reuses an existing client if there is one; otherwise it
 * fetches the address and hands the new connection to the shared SocketIOCallbacks. The volatile
 * sConnectRequested flag is read both when the address arrives and when the connection completes,
 * so a disconnect made while either step is still pending stops the late connection from being
 * kept.
 */
package jp.co.syrodex.secondscreen.manager.network;

import android.app.Activity;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.DisconnectCallback;
import com.koushikdutta.async.http.socketio.ErrorCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.ExceptionCallback;
import com.koushikdutta.async.http.socketio.JSONCallback;
import com.koushikdutta.async.http.socketio.ReconnectCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.koushikdutta.async.http.socketio.StringCallback;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import jp.co.syrodex.secondscreen.AppConst;
import jp.co.syrodex.secondscreen.model.TVMeta;
import jp.co.syrodex.secondscreen.util.LocalBroadcastUtil;
import jp.co.syrodex.secondscreen.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebSocketManager {

    static final String TAG = "WebSocketManager";

    static Activity sActivity;

    /**
     * Assigned in onConnectCompleted, before that method checks the error, and set back to null by
     * disconnect.
     */
    static SocketIOClient sClient;

    /**
     * One callbacks object serves every connection; it is registered for the "message" event and
     * for each non-event callback.
     */
    static SocketIOCallbacks sCallbacks = new SocketIOCallbacks();

    /**
     * Set true after a connection succeeds and false when the client reports a disconnect.
     */
    public static boolean isConnected;

    // Cleared by disconnect so that a lookup or connection still in progress is dropped.
    static volatile boolean sConnectRequested;

    /**
     * Returns without doing anything when the network is unreachable. An existing client is
     * reconnected rather than replaced. Otherwise the server address is looked up and the
     * connection is opened asynchronously.
     */
    public static void connect(final Activity activity) {

        // ネットワークに到達できない場合は接続しない
        if (!NetworkManager.isReachable()) {
            return;
        }

        // すでにインスタンスがある場合
        if (sClient != null) {

            // すでに接続済み
            if (sClient.isConnected()) {
                // do nothing.

                // 接続済みではないので再接続
            } else {
                // A reconnect keeps the same client and the callbacks already set on it, so there
                // is no second address lookup.
                sClient.reconnect();
            }
            return;
        }

        sActivity = activity;
        // Set before the lookup starts so that both asynchronous steps go ahead unless disconnect
        // clears it first.
        sConnectRequested = true;


        AsyncHttpClient.getDefaultInstance()
                .executeString(new AsyncHttpGet(AppConst.WEBSOCKET_ENDPOINT),
                        new AsyncHttpClient.StringCallback() {
                            @Override
                            public void onCompleted(Exception error, AsyncHttpResponse response, String endpoint) {
                                // A failed lookup is only logged. sClient stays null, so the next
                                // connect call starts a fresh lookup.
                                if (error != null) {
                                    LogUtil.e(error);
                                    return;
                                }
                                // disconnect ran while the lookup was in flight, so no connection
                                // is opened.
                                if (!sConnectRequested) {
                                    return;
                                }

                                // The outcome is delivered to sCallbacks.onConnectCompleted, which
                                // stores the client.
                                SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(),
                                        "http://" + endpoint, sCallbacks);
                            }
                        });
    }

    public static void disconnect() {
        // Cleared first so that any pending lookup or connection callback sees the request as
        // withdrawn. When no client exists, clearing this flag is all the call does.
        sConnectRequested = false;
        if (sClient != null) {
            sClient.disconnect();
            sClient = null;
        }
    }

    /**
     * A single class implements every listener interface so that one instance can be registered
     * for all of the client's callbacks.
     */
    static class SocketIOCallbacks
            implements ConnectCallback, StringCallback, EventCallback, JSONCallback, DisconnectCallback,
            ReconnectCallback, ErrorCallback, ExceptionCallback {

        @Override
        public void onConnectCompleted(Exception error, SocketIOClient client) {

            LogUtil.d("connected.");
            // The connection finished after disconnect was called. A successful client is closed,
            // and sClient is left unchanged.
            if (!sConnectRequested) {
                if (error == null && client != null) {
                    client.disconnect();
                }
                return;
            }

            sClient = client;

            if (error != null) {
                LogUtil.e(error);

                return;
            }
            isConnected = true;

            // Events named "message" are routed to onEvent.
            sClient.addListener("message", this);

            // set callbacks so that you can receive non-event messages.
            sClient.setDisconnectCallback(this);
            sClient.setReconnectCallback(this);
            sClient.setStringCallback(this);
            sClient.setJSONCallback(this);
            sClient.setErrorCallback(this);
            sClient.setExceptionCallback(this);
        }

        @Override
        public void onDisconnect(Exception e) {
            LogUtil.d("disconnected.");
            isConnected = false;
        }

        @Override
        public void onReconnect() {
            LogUtil.d("reconnected.");
        }

        @Override
        public void onJSON(JSONObject json, Acknowledge acknowledge) {
            LogUtil.d("json: " + json.toString());
        }

        @Override
        public void onEvent(JSONArray arguments, Acknowledge acknowledge) {

            LogUtil.d("args: " + arguments.toString());

            try {
                // An empty argument array is ignored. Only the first argument is read; it is taken
                // as a string holding a JSON object. Gson fills a Map<String, Object> with numbers
                // as Double, so {"id":5} gives 5.0. The map is copied into a HashMap for TVMeta
                // and sent under the key "tv_meta".
                if (arguments.length() > 0) {
                    // 最初の引数のみ使用する
                    String args = arguments.getString(0);

                    // Gson ライブラリでパースする
                    Type type = new TypeToken<Map<String, Object>>() {
                    }.getType();
                    Map<String, Object> metaMap = new Gson().fromJson(args, type);
                    // A null parse result is skipped and nothing is broadcast.
                    if (metaMap != null) {
                        TVMeta tvMeta = new TVMeta(new HashMap(metaMap));

                        // ローカルブロードキャストを送信して通知する
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("tv_meta", tvMeta);

                        LocalBroadcastUtil.send("notificationMetaReceived", bundle);
                    }
                }
            } catch (Exception e) {
                // A non-string first argument or malformed JSON ends up here and is only logged.
                LogUtil.e("WebSocket通信失敗", e);
            }
        }

        @Override
        public void onString(String string, Acknowledge acknowledge) {
            LogUtil.d("string: " + string);
        }

        @Override
        public void onError(String error) {
            LogUtil.d("error: " + error);
        }

        @Override
        public void onException(Exception error) {
            LogUtil.e("exception: " + error);
        }
    }
}
