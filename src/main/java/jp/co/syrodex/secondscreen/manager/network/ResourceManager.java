/*
 * Builds HTTP requests against the API endpoints and runs them on the shared AsyncHttpClient,
 * turning each callback into a bolts Task that completes with the result or fails with the
 * exception. GET, POST and DELETE requests carry the same User-Agent and X-App-Version headers,
 * and isSecure chooses between the plain and the secure base URL. JSON bodies are parsed by Gson
 * into a Map. executeRequest also syncs DateTimeManager from the Date header and broadcasts
 * "notificationVersionUp" when the server reports a newer version. isSuccess, getData and the list
 * helpers then read status and payload out of those maps.
 */
package jp.co.syrodex.secondscreen.manager.network;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.Headers;
import com.koushikdutta.async.http.NameValuePair;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.syrodex.secondscreen.AppConst;
import jp.co.syrodex.secondscreen.manager.tv.DateTimeManager;
import jp.co.syrodex.secondscreen.model.Version;
import jp.co.syrodex.secondscreen.util.LocalBroadcastUtil;

public class ResourceManager {
    
    private static final String TAG = ResourceManager.class.getSimpleName();

    protected static String getUrl(String path) {
        // The path is appended as is, with no separator added.
        return AppConst.API_ENDPOINT + path;
    }

    protected static String getSecureUrl(String path) {
        return AppConst.API_SECURE_ENDPOINT + path;
    }

    protected static AsyncHttpGet createGetRequest(String path, boolean isSecure) {
        AsyncHttpGet request = new AsyncHttpGet(isSecure ? getSecureUrl(path) : getUrl(path));
        request.setHeader("User-Agent", "SecondScreen Android");
        // The running app version is read for each request, so every request reports it.
        request.setHeader("X-App-Version", Version.currentVersion().toString());
        return request;
    }

    protected static AsyncHttpPost createPostRequest(String path, boolean isSecure) {
        AsyncHttpPost request = new AsyncHttpPost(isSecure ? getSecureUrl(path) : getUrl(path));
        request.setHeader("User-Agent", "SecondScreen Android");
        request.setHeader("X-App-Version", Version.currentVersion().toString());
        return request;
    }

    protected static AsyncHttpRequest createDeleteRequest(String path, boolean isSecure) {
        AsyncHttpRequest request = new AsyncHttpRequest(Uri.parse(isSecure ? getSecureUrl(path) : getUrl(path)), "DELETE");
        request.setHeader("User-Agent", "SecondScreen Android");
        request.setHeader("X-App-Version", Version.currentVersion().toString());
        return request;
    }

    protected static AsyncHttpClient getHttpClient() {
        // All requests share the library's single default client instead of creating one each
        // time.
        return AsyncHttpClient.getDefaultInstance();
    }

    protected static Task<Map<String, Object>> executeRequest(AsyncHttpRequest request) {
        // The completion source turns the callback into a Task; each path below calls either
        // setResult or setError exactly once.
        final Task.TaskCompletionSource tcs = Task.create();
        getHttpClient().executeString(request, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception ex, AsyncHttpResponse resp, String str) {
                printResponse(resp, str);
                if (ex == null) {
                    try {
                        // Gson maps JSON objects to maps, arrays to lists and every number to
                        // Double, which is why isSuccess tests for Number.
                        Type typeMapStringObject = new TypeToken<Map<String, Object>>(){}.getType();
                        Gson gson = new Gson();
                        Map<String, Object> map = gson.fromJson(str, typeMapStringObject);
                        
                        if (resp != null) {
                            Headers headers = resp.headers();
                            if (headers != null) {
                                String dateString = headers.get("Date");
                                if (!Strings.isNullOrEmpty(dateString)) {
                                	// The pattern expects English day and month names followed by
                                	// a zone name, so the locale is fixed to English and parsing
                                	// does not depend on the device language.
                                	SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", new Locale("en", "US", "POSIX"));
                                	// A Date header that fails to parse throws into the catch
                                	// below, so the task fails even though the body parsed.
                                	Date date = sdf.parse(dateString);
                                	
                                	// Keeps DateTimeManager in step with server time on every JSON
                                	// response that carries a Date header.
                                	DateTimeManager.sync(date);
                                }
                                
                                String version = headers.get("X-Powered-By");
                                if (version != null && !version.isEmpty()) {
	                                Version currentVersion = Version.currentVersion();
	                                Version requestVersion = new Version(version);
	                                // Broadcasts only when the server version compares higher than
	                                // the running app; an equal or lower version sends nothing.
	                                if (requestVersion.compareTo(currentVersion) > 0) {
	                                    LocalBroadcastUtil.send("notificationVersionUp");
	                                }
                                }
                            }
                        }
                        
                        // The result is set only after header handling, so continuations see the
                        // clock already synced.
                        tcs.setResult(map);
                    }
                    catch (Exception e) {
                        Log.e(TAG, "error", e);
                        tcs.setError(e);
                    }
                }
                else {
                    Log.e(TAG, "error", ex);
                    tcs.setError(ex);
                }
            }
        });
        return tcs.getTask();
    }

    protected static Task<Map<String, Object>> executeStringRequest(AsyncHttpRequest request) {
        final Task.TaskCompletionSource tcs = Task.create();
        // Fetches raw bytes and decodes them with the platform default charset; unlike
        // executeRequest it ignores response headers.
        getHttpClient().executeByteBufferList(request, new AsyncHttpClient.DownloadCallback() {
            @Override
            public void onCompleted(Exception ex, AsyncHttpResponse resp, ByteBufferList bbl) {
                // on failure the buffer may be missing
                String str = bbl != null ? new String(bbl.getAllByteArray()) : null;
                printResponse(resp, str);
                if (ex == null) {
                    try {
                        Type typeMapStringObject = new TypeToken<Map<String, Object>>(){}.getType();
                        Gson gson = new Gson();
                        // A null or empty body gives a null map rather than an error.
                        Map<String, Object> map = gson.fromJson(str, typeMapStringObject);
                        tcs.setResult(map);
                    }
                    catch (Exception e) {
                        Log.e(TAG, "error", e);
                        tcs.setError(e);
                    }
                }
                else {
                    Log.e(TAG, "error", ex);
                    tcs.setError(ex);
                }
            }
        });
        return tcs.getTask();
    }

    protected static Task<byte[]> executeDownloadRequest(AsyncHttpRequest request) {
        final TaskCompletionSource tcs = new TaskCompletionSource();
        getHttpClient().executeByteBufferList(request, new AsyncHttpClient.DownloadCallback() {
            @Override
            public void onCompleted(Exception ex, AsyncHttpResponse resp, ByteBufferList bbl) {
                if (ex == null) {
                    try {
                        // A missing buffer makes this throw, and the catch turns that into a
                        // failed task.
                        tcs.setResult(bbl.getAllByteArray());
                    }
                    catch (Exception e) {
                        Log.e(TAG, "error", e);
                        tcs.setError(e);
                    }
                }
                else {
                    Log.e(TAG, "error", ex);
                    tcs.setError(ex);
                }
            }
        });
        return tcs.getTask();
    }

    protected static Task<File> executeFileRequest(AsyncHttpRequest request, String filepath) {
        final TaskCompletionSource tcs = new TaskCompletionSource();
        // The library writes the body to filepath and passes back that File.
        getHttpClient().executeFile(request, filepath, new AsyncHttpClient.FileCallback() {
            @Override
            public void onCompleted(Exception ex, AsyncHttpResponse resp, File file) {
                if (ex == null) {
                    try {
                        tcs.setResult(file);
                    }
                    catch (Exception e) {
                        Log.e(TAG, "error", e);
                        tcs.setError(e);
                    }
                }
                else {
                    Log.e(TAG, "error", ex);
                    tcs.setError(ex);
                }
            }
        });
        return tcs.getTask();
    }

    protected static void printRequest(AsyncHttpRequest request, ArrayList<NameValuePair> params) {
    }

    protected static void printResponse(AsyncHttpResponse response, String str) {
    }

    public static boolean isSuccess(Map<String, Object> response) {
        // Returns false when neither status nor code is present. Traced: {"status":0} and
        // {"status":"0"} give true, {"status":1,"code":"S100"} gives true, {"status":1} gives
        // false.
        if (response == null || (response.get("status") == null && response.get("code") == null)) {
            return false;
        }

        Object status = response.get("status");
        // A numeric status other than 0 does not fail here; it falls through to the code checks.
        if (status instanceof Number) {
            if (((Number)status).intValue() == 0) {
                return true;
            }
        }
        else if ("0".equals(status)) {
            return true;
        }
        
        Object code = response.get("code");
        if (code instanceof Number && ((Number)code).intValue() == 0) {
            return true;
        }
        if (code instanceof String && "0".equals(code)) {
            return true;
        }
        if (code instanceof String && "S100".equals(code)) {
            return true;
        }

        return false;
    }

    public static Object getData(Map<String, Object> response) {
        if (response == null || response.get("data") == null) {
            // Falls back to "item" when "data" is absent, so callers get whichever payload key the
            // endpoint used.
            return response == null ? null : response.get("item");
        }
        return response.get("data");
    }

    public static List<Map<String, Object>> getMapListData(Map<String, Object> response) {
        Object data = getData(response);
        // Returns null unless the payload is a List in which every element is a Map; one non-map
        // element rejects the whole list, while an empty list passes.
        if (data == null || !(data instanceof List)) {
            return null;
        }

        List<?> list = (List<?>)data;
        for (Object obj : list) {
            if (!(obj instanceof Map)) {
                return null;
            }
        }
        return (List<Map<String, Object>>)data;
    }
    
    public static List<Map<String, String>> getMessages(Map<String, Object> response) {
        // Returns null whenever "data" is absent, even if "messages" is present; the list elements
        // are not checked.
        if (response == null || response.get("data") == null) {
            return null;
        }
        return (List<Map<String, String>>)response.get("messages");
    }
    
    
    // ================
    // Basic Access
    // ================
    
    /**
     * 静的ファイルのGET
     */
    public static Task<Map<String, Object>> getJson(String path) {
        // Static files go to the plain endpoint and use the parsing that skips header handling.
        AsyncHttpGet request = createGetRequest(path, false);
        printRequest(request, null);
        return executeStringRequest(request);
    }
    
    /**
     * 画像のGET
     */
    public static Task<byte[]> getImage(String path) {
        // Returns the raw bytes with no parsing; decoding is left to the caller.
        AsyncHttpGet request = createGetRequest(path, false);
        printRequest(request, null);
        return executeDownloadRequest(request);
    }

    /**
     * vobileConfigファイルのGET
     */
    public static Task<File> getVobileConfig(Context context, String path, String filename) {
        AsyncHttpGet request = createGetRequest(path, false);
        printRequest(request, null);
        // Saved as cacheDir/filename.xml, so filename "cfg" gives a file named cfg.xml in the app
        // cache directory.
        return executeFileRequest(request, context.getCacheDir() + "/" + filename + ".xml");
    }
}
