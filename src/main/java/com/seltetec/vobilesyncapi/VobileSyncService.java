package com.seltetec.vobilesyncapi;

import android.content.Context;

import com.seltetec.vobilesyncapi.query.ConnectionManager;

import java.io.InputStream;
import java.net.URL;

/**
 * <h1>Vobile Sync Controller</h1>
 * <p>The {@code VobileSyncService} class serves as the main interface of the
 * SDK and is the controller through which queries can be initiated and controlled.
 * </p><p>
 * The VobileSyncService intentionally uses the singleton design pattern,
 * meaning that only a single instance of the service will ever be accessible
 * for the context of the application.</p>
 * <p>
 * Usage:<br>
 * <pre>{@code
 * //Let's connect
 * VobileSyncService.sharedService().connectService(getApplication(),
 *                                                  APIKEY,
 *                                                  SERVICE_URL,
 *                                                  "TestUser",
 *                                                  new VobileSyncService.OnConnectListener() {
 *     @Override
 *     public void onServiceConnected() {
 *        appendLogAsync("Vobile Sync Service Connected");
 *     }
 *
 *     @Override
 *     public void onConnectionFailed(VobileSyncError error) {
 *        appendLogAsync("Service failed to Connect. Error Code: " + error.errorCode + " Info: " + error.description);
 *     }
 * })
 * }
 * </pre>
 */
public final class VobileSyncService extends ConnectionManager {

    /**
     * VobileSyncService should not be instantiated publicly.
     * Call {@link #sharedService()} instead to obtain the reference to this class.
     */
    VobileSyncService() {
        // The constructor is package-private, so code outside this package must obtain the
        // instance through sharedService().
        super();
    }

    /**
     * This singleton controller provides access to vobile sync framework. Use this to control query.
     * @return The reference to the internal instance (since we only want one instance).
     */

    public static VobileSyncService sharedService () {
        // The instance is created lazily on the first call and stored in the inherited
        // sharedInstance field. Later calls return that same object.
        if (sharedInstance == null) {
            sharedInstance = new VobileSyncService();
        }
        return sharedInstance;
    }

    /**
     * Establish connection
     * <p>Call {@link OnConnectListener#onServiceConnected()} on success.</p>
     * <p>Call {@link OnConnectListener#onConnectionFailed(VobileSyncError)} otherwise</p>
     * @param context Context
     * @param apiKey API Key specified for mining
     * @param userId User id used by this device. This property does not need to be a private information.
     * @param listener Connection call back listener
     */
    @Override
    public final void connectService(Context context, String apiKey, InputStream configFileStream, String userId, OnConnectListener listener) {
        // The three connectService overloads differ only in where the configuration is read from:
        // a stream, a file path or a URL. The result is reported through the listener.
        super.connectService(context, apiKey, configFileStream, userId, listener);
    }

    @Override
    public final void connectService(Context context, String apiKey, String configFilePath, String userId, OnConnectListener listener) {
        // The configuration is given as a file path here. All other behaviour is the same as in
        // the stream overload.
        super.connectService(context, apiKey, configFilePath, userId, listener);
    }

    /**
     * The configuration is given as a URL here. All other behaviour is the same as in the stream
     * overload.
     */
    @Override
    public final void connectService(Context context, String apiKey, URL configFileURL, String userId, OnConnectListener listener) {
        super.connectService(context, apiKey, configFileURL, userId, listener);
    }

    /**
     * Disconnect from service
     */
    @Override
    public final void disconnect() {
        // This only delegates to ConnectionManager, where the disconnect behaviour lives.
        super.disconnect();
    }

    /**
     * Create a query
     * @param queryType
     * @param queryParameter
     * @param callbacks Query controller specific callbacks
     * @param onQueryCreateListener callback listener for query creation result
     */
    @Override
    public final void createQuery(VobileSyncQueryType queryType,
                                  VobileSyncQueryActivityCallbacks callbacks,
                                  QueryParameter queryParameter,
                                  OnQueryCreateListener onQueryCreateListener) {
        // The arguments come in the order type, callbacks, parameter, listener. The created query
        // is handed back only through onQueryCreateListener, never as a return value.
        super.createQuery(queryType, callbacks, queryParameter, onQueryCreateListener);
    }

    /**
     * Get SDK version
     * @return VobileSync SDK version
     */
    public static String version() {
        // The version is built from four literal parts and yields "2.1.8.1336". Change the parts
        // here to change the reported version.
        return String.format("%s.%s.%s.%s",
                "2", "1",
                "8", "1336");
    }

    /**
     * On service connect success callback
     * @see ConnectionManager#connectService(Context, String, String, String, OnConnectListener)
     */
    public interface OnConnectListener {
        /**
         * On service connect success callback
         */
        void onServiceConnected();

        /**
         * On service connect fail call back
         * @param error Error reason
         */
        void onConnectionFailed(VobileSyncError error);
    }

    /**
     * some query may take minute or so to establish, this is for the callback when initialization is completed
     * @see ConnectionManager#createQuery(VobileSyncQueryType, VobileSyncQueryActivityCallbacks, QueryParameter, OnQueryCreateListener)
     */
    public interface OnQueryCreateListener {
        /**
         * Query initialization completed
         * @param query controller for this query, use to control query
         */
        void onQueryCreated(VobileSyncQuery query);

        /**
         * Query failed to initialize
         * @param error Error reason
         */
        void onCreationFailed(VobileSyncError error);
    }

    /**
     * getter for is connected
     * @see ConnectionManager
     * @return connection status
     */
    @Override
    protected final boolean isConnected () {
        // The method is protected and the class is final, so it is reachable only from this
        // package and ConnectionManager's package.
        return super.isConnected();
    }
}
