/*
 * Two single-listener slots, pendingConnection and pendingQuery, carry callers' listeners to
 * setState, which empties a slot before notifying, so each outcome reaches a listener at most
 * once. serviceState gates the entry points: the stream connectService proceeds only from
 * NOT_READY, and createQuery only from READY. disconnect stops the active query, releases the hint
 * stores, ends any log session and returns the state to NOT_READY. Endpoints are built on demand
 * from the parsed configuration, and the cache-key methods name entries in the app's default
 * shared preferences.
 */
package com.seltetec.vobilesyncapi.query;

import android.content.Context;
import android.preference.PreferenceManager;

import com.seltetec.vobilesyncapi.QueryParameter;
import com.seltetec.vobilesyncapi.VobileSyncError;
import com.seltetec.vobilesyncapi.VobileSyncErrorCode;
import com.seltetec.vobilesyncapi.VobileSyncQuery;
import com.seltetec.vobilesyncapi.VobileSyncQueryActivityCallbacks;
import com.seltetec.vobilesyncapi.VobileSyncQueryType;
import com.seltetec.vobilesyncapi.VobileSyncService;
import com.seltetec.vobilesyncapi.hint.AdnaHintQuery;
import com.seltetec.vobilesyncapi.hint.HintStore;
import com.seltetec.vobilesyncapi.internal.LocalAudioQuery;
import com.seltetec.vobilesyncapi.utilities.MediaFileUtils;
import com.seltetec.vobilesyncapi.utilities.config.ConfigParser;
import com.seltetec.vobilesyncapi.utilities.config.HintSourceConfig;
import com.seltetec.vobilesyncapi.utilities.config.QueryConfiguration;
import com.seltetec.vobilesyncapi.utilities.config.SyncConfiguration;
import com.seltetec.vobilesyncapi.utilities.logging.LogResponse;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The connection and query controller behind VobileSyncService. connectService parses the
 * configuration, runs init_service and init_session and reports through the listener; createQuery
 * builds the query for a type: the hint-based audio query locally over the loaded hint store, the
 * others through start_query. Outcomes of the asynchronous steps arrive through setState. While
 * connected, a log session runs if the configuration allows logs.
 */
public abstract class ConnectionManager {

    /**
     * setState delivers CONNECTED and FAILED to the connect listener, and QUERYING and ERROR to
     * the query listener.
     */
    public enum ConnectionState { CONNECTED, FAILED, QUERYING, ERROR }

    /**
     * Lets startQuery report a created query, or its error, back to its caller.
     */
    interface QueryListener {
        void onQuery(VobileSyncQuery query);
        void onError(VobileSyncError error);
    }

    public interface Callback {
        void onRefreshed(VobileSyncError error);
    }

    /** One connectService call: SessionHolder and SessionInitHandler reach the manager through it. */
    static final class Connection {
        final ConnectionManager manager;
        final String userId;

        Connection(ConnectionManager manager, String userId) {
            this.manager = manager;
            this.userId = userId;
        }
    }

    protected static VobileSyncService sharedInstance;

    /**
     * Holds the application context, taken by the first accepted connectService; it is null before
     * that.
     */
    private Context context;
    private String apiKey;
    /**
     * The raw configuration text, kept so setState can open the log session with it.
     */
    private String configXml;
    /** A log session runs (the configuration allows logs) from the connection to disconnect. */
    private boolean logging;
    final ServiceSessionClient client = new ServiceSessionClient();
    /**
     * Starts at NOT_READY. connectService moves it to INITIALIZING_SERVICE only after a successful
     * parse, and disconnect sets it back.
     */
    ServiceState serviceState = ServiceState.NOT_READY;
    /** The session id (SessionInitHandler stores it here). */
    String serviceId;
    /** The parsed configuration: host, ports, queries and their hint sources. */
    SyncConfiguration syncConfiguration;
    /**
     * Copied from the configuration on parse. queryEndPoint reads these rather than the
     * configuration, so sample queries can target a host other than the interface and log
     * endpoints.
     */
    public String sampleHost;
    public int samplePort;
    /**
     * A single slot: a later call replaces an earlier listener that has not been answered yet.
     */
    VobileSyncService.OnConnectListener pendingConnection;
    private VobileSyncService.OnQueryCreateListener pendingQuery;
    /**
     * The query last handed to setState with QUERYING; disconnect stops it.
     */
    VobileSyncQuery activeQuery;
    /**
     * Filled by getStore with one store per query type, and emptied by disconnect.
     */
    Map<VobileSyncQueryType, HintStore> hintStores = new HashMap<>();

    protected ConnectionManager() {
    }

    public void connectService(Context context, String apiKey, InputStream configFileStream, String userId, final VobileSyncService.OnConnectListener listener) {
        // Stored before the state check so that the refusal below reaches this caller.
        this.pendingConnection = listener;
        if (serviceState != ServiceState.NOT_READY) {
            // Example: READY gives AlreadyConnected, while INITIALIZING_SERVICE, or any other
            // state except NOT_READY, gives ConnectionOccupied.
            setState(ConnectionState.FAILED, serviceState == ServiceState.READY
                    ? new VobileSyncError(VobileSyncErrorCode.VobileSyncServiceAlreadyConnected, "Service is already connected.")
                    : new VobileSyncError(VobileSyncErrorCode.VobileSyncServiceConnectionOccupied, "Service is connecting."));
            return;
        }
        // The application context outlives any activity that called in.
        this.context = context.getApplicationContext();
        this.apiKey = apiKey;
        String xml = null;
        try {
            // A null stream, or a read that fails (the failure is only printed), leaves xml null,
            // and it is handed to the parser as it is.
            if (configFileStream != null) xml = new String(MediaFileUtils.readAllBytes(configFileStream), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        configXml = xml;
        // Binds this manager and userId for the session handler passed to initService.
        final Connection connection = new Connection(this, userId);
        new ConfigParser().parse(xml, new ConfigParser.ConfigCallback() {
            public void onConfigParsed(SyncConfiguration config, VobileSyncError error) {
                if (error != null) {
                    // A parse error leaves serviceState at NOT_READY, so connectService can be
                    // called again.
                    setState(ConnectionState.FAILED, error);
                    return;
                }
                syncConfiguration = config;
                sampleHost = config.getHost();
                samplePort = config.getPort();
                // Set before initService, so a second connectService arriving meanwhile is refused
                // as occupied.
                serviceState = ServiceState.INITIALIZING_SERVICE;
                client.initService(ConnectionManager.this.apiKey, new SessionHolder(connection));
            }
        });
    }

    public void connectService(Context context, String apiKey, String configFilePath, String userId, VobileSyncService.OnConnectListener listener) {
        InputStream configFileStream = null;
        // The inner connectService reads the whole stream before it returns, so closing it in
        // finally does not cut the read short.
        try {
            configFileStream = new FileInputStream(configFilePath);
            connectService(context, apiKey, configFileStream, userId, listener);
        } catch (IOException e) {
            // The inner call was never reached, so the listener is stored here for setState to
            // find. A missing file lands here because FileNotFoundException is an IOException.
            pendingConnection = listener;
            setState(ConnectionState.FAILED, new VobileSyncError(VobileSyncErrorCode.VobileSyncConfURLNotFound, "Configuration file cannot be found."));
        } finally {
            if (configFileStream != null) {
                try {
                    configFileStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public void connectService(Context context, String apiKey, URL configFileURL, String userId, VobileSyncService.OnConnectListener listener) {
        // The work runs on a new thread, so this returns at once and the outcome arrives through
        // the listener.
        new Thread(new ConfigConnectTask(this, configFileURL, context, apiKey, userId, listener)).start();
    }

    public void disconnect() {
        if (activeQuery != null) {
            activeQuery.stopQuery();
            activeQuery = null;
        }
        // Releasing every store and clearing the map means the next connection's getStore builds
        // fresh stores.
        for (HintStore store : hintStores.values()) store.release();
        hintStores.clear();
        // Clearing the flag lets the next CONNECTED start a new log session.
        if (logging) LogResponse.finishSession();
        logging = false;
        serviceState = ServiceState.NOT_READY;
        // The session id is dropped too, so getSessionID returns null until a new one is stored.
        serviceId = null;
    }

    public void createQuery(VobileSyncQueryType queryType, final VobileSyncQueryActivityCallbacks callbacks, QueryParameter queryParameter, final VobileSyncService.OnQueryCreateListener listener) {
        // Answers the listener directly and leaves pendingQuery untouched.
        if (serviceState != ServiceState.READY) {
            listener.onCreationFailed(new VobileSyncError(VobileSyncErrorCode.VobileSyncServiceNotConnected, "Service is not connected."));
            return;
        }
        // Merges the caller's parameters with the configuration entry for this type.
        final QueryConfiguration config = QueryConfiguration.build(queryType, queryParameter, syncConfiguration.getQuery(queryType));
        LogResponse.createQuery(queryType, config);
        // Stored for setState. A second createQuery made before the first finishes replaces it.
        pendingQuery = listener;
        // The combined video-and-audio type also needs the local hint-based audio query, so both
        // types take the hint route. The combined type builds a second configuration for its audio
        // part.
        if (queryType == VobileSyncQueryType.VobileSyncQueryTypeAudioUsingHints || queryType == VobileSyncQueryType.VobileSyncQueryTypeVideoAndAudio) {
            final VobileSyncQueryType audioType = VobileSyncQueryType.VobileSyncQueryTypeAudioUsingHints;
            final QueryConfiguration audioConfig = queryType == audioType ? config : QueryConfiguration.build(audioType, queryParameter, syncConfiguration.getQuery(audioType));
            HintStore store = getStore(audioType);
            // Fails through setState(ERROR) when the type has no hint sources, or when the built
            // audio configuration did not come out as the hint type.
            if (store == null || audioConfig.getType() != audioType) {
                setState(ConnectionState.ERROR, new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryCannotLoadHints, "No hint source for the query."));
                return;
            }
            // The query is built only after the store reports its hints loaded. Live mode comes
            // from the audio configuration, not from the combined one.
            store.loadHints(audioConfig.getLiveMode(), new HintStore.HintCallback() {
                public void onLoaded() {
                    VobileSyncQuery query = new LocalAudioQuery(getSessionID(), audioConfig, callbacks);
                    // For the combined type, the audio query goes to VideoQueryStarter instead of
                    // straight to setState, so activeQuery is not set here.
                    if (config.getType() == VobileSyncQueryType.VobileSyncQueryTypeVideoAndAudio)
                        new VideoQueryStarter(ConnectionManager.this, null, config, callbacks).onQuery(query);
                    else
                        setState(ConnectionState.QUERYING, activeQuery = query);
                }

                public void onError(VobileSyncError error) {
                    setState(ConnectionState.ERROR, error);
                }
            });
        } else {
            new QueryCreator().createQuery(config, callbacks, new QueryCreator.QueryCallback() {
                public void onQueryCreated(VobileSyncQuery query, VobileSyncError error) {
                    // Example: a null query with a null error reaches setState(ERROR, null), which
                    // reports the generic unknown error instead.
                    if (error != null || query == null) setState(ConnectionState.ERROR, error);
                    else setState(ConnectionState.QUERYING, activeQuery = query);
                }
            });
        }
    }

    /** Starts a server-side query for config and hands it (or the error) to listener. */
    static void startQuery(ConnectionManager manager, QueryConfiguration config, final QueryListener listener) {
        // The query created here gets no activity callbacks.
        new QueryCreator().createQuery(config, null, new QueryCreator.QueryCallback() {
            public void onQueryCreated(VobileSyncQuery query, VobileSyncError error) {
                // A non-null query is passed on even if an error came with it.
                if (query != null) listener.onQuery(query);
                else listener.onError(error);
            }
        });
    }

    /** Reports a connection or query outcome to the listener waiting for it. */
    void setState(ConnectionState state, Object payload) {
        // Needs syncConfiguration to be set. The logging flag stops a repeated CONNECTED from
        // opening a second log session.
        if (state == ConnectionState.CONNECTED && !logging && syncConfiguration.getAllowLogs()) {
            logging = true;
            LogResponse.startSession(serviceId, configXml);
        }
        if (state == ConnectionState.CONNECTED || state == ConnectionState.FAILED) {
            VobileSyncService.OnConnectListener listener = pendingConnection;
            // The slot is emptied before the listener runs, so a listener that calls
            // connectService again keeps its new registration.
            pendingConnection = null;
            // With no waiting listener, the outcome is dropped.
            if (listener == null) return;
            if (state == ConnectionState.CONNECTED) listener.onServiceConnected();
            else listener.onConnectionFailed((VobileSyncError) payload);
        } else {
            VobileSyncService.OnQueryCreateListener listener = pendingQuery;
            pendingQuery = null;
            if (listener == null) return;
            if (state == ConnectionState.QUERYING) listener.onQueryCreated((VobileSyncQuery) payload);
            else listener.onCreationFailed(payload != null ? (VobileSyncError) payload : new VobileSyncError(VobileSyncErrorCode.VobileSyncServiceCreateQueryUnknownError, "Cannot start a query."));
        }
    }

    protected boolean isConnected() {
        return serviceState == ServiceState.READY;
    }

    public Context getContext() {
        return context;
    }

    public ServiceState getServiceState() {
        return serviceState;
    }

    public SyncConfiguration getBaseConfiguration() {
        return syncConfiguration;
    }

    public String getSessionID() {
        return serviceId;
    }

    /**
     * Plain http from the configuration's host and port. The interface and log endpoints share
     * this base, while queryEndPoint uses sampleHost and samplePort.
     */
    private String baseUrl() {
        return "http://" + syncConfiguration.getHost() + ":" + syncConfiguration.getPort();
    }

    public String interfaceEndPoint(String method) {
        return baseUrl() + "/interface/" + method;
    }

    public String queryEndPoint(String method) {
        return "http://" + sampleHost + ":" + samplePort + "/query/" + method;
    }

    public String logEndPoint(String method) {
        return baseUrl() + "/log/" + method;
    }

    public String getCachedSessionIdKey() {
        // clearSessionCache removes this entry together with the refresh code.
        return "vobilesync_session_id";
    }

    public String getCachedRefreshKey() {
        return "vobilesync_refresh_code";
    }

    /** ServiceSessionClient reads the previous service id back under this name. */
    public String getCachedServiceIdKey() {
        return "service_id";
    }

    public String getCachedServiceidExpiredKey() {
        return "vobilesync_service_id_expires";
    }

    /** Lets the cached service id expire; the id itself stays, to be sent back as "!" + id. */
    public void clearServiceCache() {
        // Blocks on a synchronous commit. context is set only by an accepted connectService, so
        // before that a null context is passed.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(getCachedServiceidExpiredKey()).commit();
    }

    public void clearSessionCache() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(getCachedSessionIdKey()).remove(getCachedRefreshKey()).commit();
    }

    public void refreshSession(final Callback callback) {
        client.refreshSession(new ServiceSessionClient.SessionRefreshCallback() {
            public void onResult(String sessionID, VobileSyncError error) {
                // A new session id replaces serviceId only when one is returned. The callback gets
                // the error in either case.
                if (sessionID != null) serviceId = sessionID;
                callback.onRefreshed(error);
            }
        });
    }

    public ArrayList<HintSourceConfig> getHintSourceConfigurations(VobileSyncQueryType type) {
        // Throws NullPointerException if called before a configuration has been parsed.
        return syncConfiguration.getHintSources(type);
    }

    /** The hint store of a type, made on first use from the type's hint sources (null without any). */
    public HintStore getStore(VobileSyncQueryType type) {
        HintStore store = hintStores.get(type);
        // A type without hint sources gets null and nothing is cached, so the check is repeated on
        // every call.
        if (store == null && syncConfiguration != null && syncConfiguration.getHintSources(type) != null) {
            store = new AdnaHintQuery(apiKey, syncConfiguration.getHintSources(type));
            hintStores.put(type, store);
        }
        return store;
    }
}
