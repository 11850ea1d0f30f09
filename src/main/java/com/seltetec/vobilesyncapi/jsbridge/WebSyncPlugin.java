/*
 * Exposes the query library to JavaScript running in a WebView. The page calls the
 * @JavascriptInterface methods to connect, set up a query, and then start, pause, resume, stop or
 * capture. Results go back as javascript: URLs built by buildJsCall and run through runJS. The
 * plugin holds the state the helper classes share: the current query, its type name, the capture
 * mode, the pending-setup flag and the hint broadcast receivers. Setup runs QueryStarter on the UI
 * thread, QueryCallbacks reports the query's progress, and this class, as an Observer, forwards
 * live-hint notifications to the page. Work that touches the query or the views is posted with
 * runOnUiThread, because bridge methods are invoked off the UI thread.
 */
package com.seltetec.vobilesyncapi.jsbridge;

import android.content.BroadcastReceiver;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import com.seltetec.vobilesyncapi.JSPlugin;
import com.seltetec.vobilesyncapi.VobileSyncError;
import com.seltetec.vobilesyncapi.VobileSyncErrorCode;
import com.seltetec.vobilesyncapi.VobileSyncQuery;
import com.seltetec.vobilesyncapi.VobileSyncQueryActivityCallbacks;
import com.seltetec.vobilesyncapi.VobileSyncQueryType;
import com.seltetec.vobilesyncapi.VobileSyncService;
import com.seltetec.vobilesyncapi.internal.BaseQuery;
import com.seltetec.vobilesyncapi.hint.Hint;
import com.seltetec.vobilesyncapi.query.ConnectionManager;
import com.seltetec.vobilesyncapi.utilities.MediaFileUtils;
import com.seltetec.vobilesyncapi.utilities.ObserverHub;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mSync JS bridge implementation
 */
public class WebSyncPlugin extends JSPlugin implements Observer {
    /**
     * Values for the mode field. NORMAL is for regular queries, IMAGE is set when start receives
     * "0", and IMAGE_CAPTURE_ONLY is set by connect("image-capture-only"), which skips the service
     * connection.
     */
    final static class CaptureMode {
        public static final int NORMAL = 1;

        public static final int IMAGE = 2;

        public static final int IMAGE_CAPTURE_ONLY = 3;

        protected CaptureMode() {
        }
    }

    /**
     * Value passed to connectService together with the configuration stream
     */
    private String config;

    /**
     * Query type name given by JS: image, video, audiohint or audiovisual
     */
    String queryType;

    /**
     * Current query
     */
    VobileSyncQuery query;

    /**
     * Set by enablePreviewCrop and read by didInitializeCamera to turn cropping on or off.
     */
    boolean previewCropEnabled = false;

    /**
     * Current capture mode, one of the CaptureMode values
     */
    int mode;

    /**
     * One callbacks object, shared by every query this plugin creates.
     */
    VobileSyncQueryActivityCallbacks callbacks = new QueryCallbacks(this);

    /**
     * Set by QueryStarter for the audio types, null when nothing is registered. It is reset to
     * null after unregistering so that it is not unregistered twice.
     */
    BroadcastReceiver willUpdateReceiver = null;

    BroadcastReceiver didUpdateReceiver = null;

    /**
     * True from setupTypeAndLive until the query is initialized, creation fails or the query ends;
     * while it is true, further setup requests are ignored.
     */
    boolean setupPending = false;

    @Override
    public void update(Observable observable, Object o) {
        ObserverHub.Message message = (ObserverHub.Message) o;
        // Messages on other topics are ignored.
        if (message.topic.equals("LiveHintAcquiredNotification")) {
            JSONObject payload = (JSONObject) message.payload;
            try {
                // The payload carries an int under "length" and a Hint under "hint". The page gets
                // the hint id and the length as strings, e.g. hintDownloaded('17', '3').
                int length = payload.getInt("length");
                String jsUpdate = buildJsCall(
                        "hintDownloaded",
                        "hintDownloaded('"
                                + escapeJs(String.valueOf(((Hint) payload.get("hint")).getId())) + "', '"
                                + length + "')");
                runJS(jsUpdate);
            }
            catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Sets the value passed to connectService when connecting.
     *
     * @param url value handed to the service on connect
     */
    public final void setConfig(String url) {
        this.config = url;
    }

    /**
     * Audio-hint queries are only paused, so resumeHintQuery can continue them. Any other query
     * has its crop view and controls hidden, is reported as interrupted, and is stopped.
     */
    protected final void interruptQuery() {
        if (this.query != null
                && this.query.getQueryType() == VobileSyncQueryType.VobileSyncQueryTypeAudioUsingHints) {
            this.query.pauseQuery();
        }
        else if (this.query != null) {
            if (this.instance != null) {
                ((PreviewControls) this.instance).getCropView()
                        .setVisibility(View.INVISIBLE);
                ((PreviewControls) this.instance).hideControls();
            }
            this.notifyError(VobileSyncErrorCode.VobileSyncQueryInterrupted,
                    "Query interrupted.");
            this.query.stopQuery();
        }
    }

    protected final boolean cancelQuery() {
        // Returns whether there was a query to cancel. The stop is posted to the UI thread, and
        // the user-cancelled error is sent right after posting it.
        if (this.query != null) {
            this.stop();
            this.notifyError(VobileSyncErrorCode.VobileSyncQueryUserCancelled,
                    "User cancelled.");
            return true;
        }

        return false;
    }

    protected final void resumeHintQuery() {
        if (this.query != null
                && this.query.getQueryType() == VobileSyncQueryType.VobileSyncQueryTypeAudioUsingHints) {
            this.query.resumeQuery();
        }
    }

    protected final boolean isQuerying() {
        boolean status = false;
        // Reads queryStatus through reflection. The result is true only for an audio-hint query
        // whose status is QUERYING, and false for any other query, for no query, or when
        // reflection fails.
        if (this.query != null
                && this.query.getQueryType() == VobileSyncQueryType.VobileSyncQueryTypeAudioUsingHints) {
            Field field = null;
            try {
                field = BaseQuery.class.getDeclaredField("queryStatus");
                field.setAccessible(true);
                if ((BaseQuery.QueryStatus) field.get(this.query) == BaseQuery.QueryStatus.QUERYING) {
                    status = true;
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return status;
    }

    @Override
    protected void clearPlugin() {
        // Unregisters any hint receivers still held, then runs the base class cleanup.
        if (this.instance != null) {
            if (this.willUpdateReceiver != null) {
                this.instance.getContext().unregisterReceiver(
                        this.willUpdateReceiver);
                this.willUpdateReceiver = null;
            }

            if (this.didUpdateReceiver != null) {
                this.instance.getContext().unregisterReceiver(
                        this.didUpdateReceiver);
                this.didUpdateReceiver = null;
            }
        }

        super.clearPlugin();
    }

    // ---------- JS Bridge actions definitions.

    @JavascriptInterface
    public void setOneAppMode(String paramString) {
        // do nothing
    }

    /**
     * Called from JS to connect the service.
     *
     * @param configUrl URL or asset path of the configuration file, or
     *                  "image-capture-only"
     */
    @JavascriptInterface
    public void connect(String configUrl) {
        // determine mode
        if (configUrl.equals("image-capture-only")) {
            // In capture-only mode no service connection is made. The preview context is written
            // into the shared service through reflection so that a camera query can be built
            // later, and connectSuccess is reported at once.
            this.mode = CaptureMode.IMAGE_CAPTURE_ONLY;
            // Set the preview context into the service's field via reflection
            Field field = null;
            try {
                field = ConnectionManager.class.getDeclaredField("context");
                field.setAccessible(true);
                field.set(VobileSyncService.sharedService(), this.instance
                        .getContext());
            } catch (NoSuchFieldException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            }
            // report success right away
            this.notifyConnectSuccess();
            return;
        }
        this.mode = CaptureMode.NORMAL;
        // get configuration file
        InputStream is = null;
        try {
            // Names starting with "http" are opened as URLs; anything else is opened as an asset
            // path.
            if (configUrl.startsWith("http")) {
                URL url = new URL(configUrl);
                is = url.openStream();
            } else {
                // local config file
                is = this.instance.getContext().getAssets().open(configUrl);
            }
            // The result arrives later through the listener, while the stream is closed in finally
            // as soon as connectService returns.
            VobileSyncService.sharedService().connectService(
                    this.instance.getContext(),
                    this.config,
                    is,
                    null,
                    new com.seltetec.vobilesyncapi.VobileSyncService.OnConnectListener() {
                        @Override
                        public final void onServiceConnected() {
                            // send connected signal
                            notifyConnectSuccess();
                        }

                        @Override
                        public final void onConnectionFailed(
                                VobileSyncError error) {
                            // report the connection failure
                            notifyError(error.errorCode, error.description);
                        }
                    });
        } catch (IOException exception) {
            // Any IOException from opening the URL or asset, or thrown out of connectService, is
            // reported as config-not-found.
            this.notifyError(VobileSyncErrorCode.VobileSyncConfURLNotFound,
                    "Config file not found.");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * disconnect MSC connection
     */
    @JavascriptInterface
    public void disconnect() {
        // A current query is stopped before the service disconnects.
        if (this.query != null) {
            this.query.stopQuery();
        }

        VobileSyncService.sharedService().disconnect();
    }

    @JavascriptInterface
    public void setAutoDisconnectOnNewLink(String value) {
        // do nothing
    }

    /**
     * create an instance of VobileSyncQuery with query type and live mode
     *
     * @param queryType type of query
     * @param liveMode  "live", "nonlive", anything else for both
     */
    @JavascriptInterface
    public void setupTypeAndLive(String queryType, String liveMode) {
        // Repeated setup calls are dropped while one is pending. The flag is cleared in
        // QueryCallbacks, QueryCreateListener or QueryEndedTask.
        if (this.setupPending) {
            return;
        }
        this.setupPending = true;
        this.runOnUiThread(new QueryStarter(this, queryType, liveMode));
    }

    @JavascriptInterface
    public void previewFrameMargins(final String margins) {
        this.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // margins is "left,top,right,bottom" in dp, e.g. "0,40,0,60". Each part goes
                // through parseAbsInt and dpToPx, and fewer than four parts throw inside the UI
                // task.
                String[] comps = margins.split(",");
                // The same layout params are applied to the crop view and to the preview, so both
                // cover the same area.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.FILL_PARENT,
                        android.view.ViewGroup.LayoutParams.FILL_PARENT);
                // left, top, right, bottom
                params.setMargins(MediaFileUtils.dpToPx(MediaFileUtils
                        .parseAbsInt(comps[0])), MediaFileUtils
                        .dpToPx(MediaFileUtils.parseAbsInt(comps[1])),
                        MediaFileUtils.dpToPx(MediaFileUtils
                                .parseAbsInt(comps[2])),
                        MediaFileUtils.dpToPx(MediaFileUtils
                                .parseAbsInt(comps[3])));

                ((PreviewControls) instance).getCropView().setLayoutParams(
                        params);

                ((PreviewControls) instance).getPreview().setLayoutParams(
                        params);
            }
        });
    }

    @JavascriptInterface
    public void setSpinAndDebug(String parms) {
        // do nothing
    }

    @JavascriptInterface
    public void capture() {
        // The null check runs on the calling thread, while captureImage runs later on the UI
        // thread.
        if (this.query != null) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    query.captureImage();
                }
            });
        } else {
            this.notifyError(VobileSyncErrorCode.VobileSyncQueryNotReady,
                    "Query not ready.");
        }
    }

    @JavascriptInterface
    public void start(final String paramCaptureMode) {

        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mode == CaptureMode.IMAGE_CAPTURE_ONLY) {
                    // In capture-only mode the query is never started, so its status is set by
                    // reflection before capturing. CaptureTask then stops the query after the
                    // image is sent.
                    if (query == null) {
                        notifyError(
                                VobileSyncErrorCode.VobileSyncQueryNotReady,
                                "Query not ready.");
                        return;
                    }
                    // force the query status so that captureImage works
                    Field field = null;
                    try {
                        field = BaseQuery.class.getDeclaredField("queryStatus");
                        field.setAccessible(true);
                        field.set(query, BaseQuery.QueryStatus.QUERYING);
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }

                    query.captureImage();
                    return;
                }

                // "0" selects IMAGE and any other number selects NORMAL; a non-numeric value
                // throws NumberFormatException on the UI thread.
                if (Integer.parseInt(paramCaptureMode) == 0) {
                    mode = CaptureMode.IMAGE;
                } else {
                    mode = CaptureMode.NORMAL;
                }
                // start query
                if (query != null) {
                    // An image query in IMAGE mode first captures a still, and CaptureTask then
                    // starts the query; every other combination starts the query directly.
                    if (mode == CaptureMode.IMAGE
                            && query.getQueryType() == VobileSyncQueryType.VobileSyncQueryTypeImage) {
                        query.captureImage();
                    } else {
                        query.startQuery();
                    }
                } else {
                    notifyError(
                            VobileSyncErrorCode.VobileSyncQueryNotReady,
                            "Query not ready.");
                }

            }
        });
    }

    @JavascriptInterface
    public void pause() {
        // The null check runs now, while pauseQuery runs later on the UI thread.
        if (this.query != null) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    query.pauseQuery();
                }
            });
        } else {
            this.notifyError(VobileSyncErrorCode.VobileSyncQueryNotReady,
                    "Query not ready.");
        }
    }

    @JavascriptInterface
    public void resume() {
        // The null check runs now, while resumeQuery runs later on the UI thread.
        if (this.query != null) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    query.resumeQuery();
                }
            });
        } else {
            this.notifyError(VobileSyncErrorCode.VobileSyncQueryNotReady,
                    "Query not ready.");
        }
    }

    @JavascriptInterface
    public void stop() {
        // The check happens inside the posted task, so a missing query is ignored without an
        // error.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (query != null) {
                    query.stopQuery();
                }
            }
        });
    }

    @JavascriptInterface
    public void setControls(String jsonControls) {
        // Invalid JSON is only printed, and the controls are left unchanged.
        try {
            ((PreviewControls) this.instance).setControls(new JSONObject(
                    jsonControls));
        }
        catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    @JavascriptInterface
    public String version() {
        return VobileSyncService.version();
    }

    @JavascriptInterface
    public void enablePreviewCrop(String enable) {
        // Only "1" enables cropping; it takes effect the next time the camera initializes.
        this.previewCropEnabled = enable.equals("1");
    }

    @JavascriptInterface
    public void defaultCropMargins(final String margins) {
        this.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // Same dp margin format as previewFrameMargins, applied to the crop view's
                // margins.
                String[] comps = margins.split(",");
                ((PreviewControls) instance).getCropView().setMargins(
                        MediaFileUtils.dpToPx(MediaFileUtils
                                .parseAbsInt(comps[0])),
                        MediaFileUtils.dpToPx(MediaFileUtils
                                .parseAbsInt(comps[1])),
                        MediaFileUtils.dpToPx(MediaFileUtils
                                .parseAbsInt(comps[2])),
                        MediaFileUtils.dpToPx(MediaFileUtils
                                .parseAbsInt(comps[3])));
            }
        });
    }

    // ---------- Supporting methods

    static String buildJsCall(String callName, String callContent) {
        // Guards the call so it runs only if mSync exists and the named callback is defined and
        // truthy. The name fills the first two placeholders, and the full call text fills the
        // third.
        return String
                .format("javascript:if(typeof mSync != 'undefined' && typeof mSync.prototype.callback.%s != 'undefined' && mSync.prototype.callback.%s)mSync.prototype.callback.%s;",
                        callName, callName, callContent);
    }

    /**
     * Escapes a value for use inside a single-quoted JS string literal.
     */
    static String escapeJs(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added to a quote is
        // not doubled again: it's becomes it\'s. A null value stays null.
        return value != null ? value.replace("\\", "\\\\").replace("'", "\\'")
                : null;
    }

    private void notifyConnectSuccess() {
        String jsCall = buildJsCall("connectSuccess", "connectSuccess()");
        this.runJS(jsCall);
    }

    void notifyError(VobileSyncErrorCode errorCode, String description) {
        // A null description becomes empty. Otherwise it is escaped for the single-quoted JS
        // argument and placed with the enum's numeric code into the object text sent to error.
        String escapedDescription = description != null ? escapeJs(description)
                : "";
        String error = "{\"code\":" + errorCode.code + ", \"description\":\""
                + escapedDescription + "\"}";
        String jsUpdate = buildJsCall("error", "error('" + error + "')");
        this.runJS(jsUpdate);
    }

    @Override
    public String name() {
        return "msc";
    }
}
