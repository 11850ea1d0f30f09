package jp.co.syrodex.secondscreen;

/**
 * Endpoints and ids the app talks to. Every host is one setting, the system property
 * "secondscreen.backend" (host:port); the start runner and the tests set it to the backend
 * stand-in on this machine. Each base URL ends with "/".
 */
public class AppConst {

    public static final String BACKEND_HOST = System.getProperty("secondscreen.backend", "localhost:18080");

    public static final String API_ENDPOINT = "http://" + BACKEND_HOST + "/";

    /** Member pages and secure requests. The loopback stand-in serves no TLS, so this is plain http too. */
    public static final String API_SECURE_ENDPOINT = "http://" + BACKEND_HOST + "/";

    public static final String WEB_NEWS_ENDPOINT = "http://" + BACKEND_HOST + "/news/";

    public static final String WEB_GEINOU_ENDPOINT = "http://" + BACKEND_HOST + "/geinou/";

    /** Answers with the host:port of the notification socket. */
    public static final String WEBSOCKET_ENDPOINT = "http://" + BACKEND_HOST + "/tmc/socket";

    /** Google's geocoding host (MetaDetailFragment), pointed at the same setting. */
    public static final String MAPS_ENDPOINT = "http://" + BACKEND_HOST + "/";

    /** Push sender id, sent to the backend as project_id. */
    public static final String GCM_PROJECT_ID = "000000000000";
}
