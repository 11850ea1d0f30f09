/*
 * Collects one logging session at a time in a lazily created singleton, turns finished sessions
 * into zip archives on disk, and uploads those archives to the log server. Events arrive as info
 * entries, activity lines, hints, results, and sample and master files copied under the app's
 * files dir. startSession archives any previous session, clears all state and asks the
 * start_logging endpoint, on a new thread, for a JSON object that maps query types to required
 * fields. archiveSession uses that list to choose what goes into the archive and whether it is
 * sent compressed. uploadArchive, driven by ArchiveDrainer, reads the flag back from the archive
 * name, posts to the submit endpoint, deletes the archive and publishes the outcome.
 */
package com.seltetec.vobilesyncapi.utilities.logging;

import android.content.Context;
import android.os.Build;

import com.seltetec.vobilesyncapi.VobileSyncService;
import com.seltetec.vobilesyncapi.hint.Hint;
import com.seltetec.vobilesyncapi.utilities.MediaFileUtils;
import com.seltetec.vobilesyncapi.utilities.ObserverHub;
import com.seltetec.vobilesyncapi.utilities.http.MultipartRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LogSubmitter {
    static String mastersFileKey;
    static String submitDoneNotification;
    static String noMoreArchivesNotification;
    static String archiveDir;
    static String mastersKey;
    static String requiredFieldsKey;
    static String typeKey;
    static String configKey;
    /**
     * Reply to start_logging, written on the request thread. Each key is a query type whose value
     * is an array of required field names, and the whole object is also saved in every archive.
     */
    private JSONObject serverConfig;
    /**
     * Set here before a drainer thread starts and cleared by that drainer; while it is set,
     * startArchiveDrain starts no second drainer.
     */
    boolean draining = false;
    static String logKey;
    private String configXml;
    /**
     * Set by LogResponse.createQuery; used as the key into serverConfig when archiving.
     */
    protected String queryType;
    static String logEntryKey;
    private JSONArray matchActivities;
    static String configXmlFileKey;
    private JSONArray masters;
    private String sessionId;
    static String mastersZipName;
    static String samplesKey;
    /**
     * Joins the three parts of an archive name; split treats it as a regex, which matches it
     * literally because underscores are not special characters.
     */
    static String separator;
    static String samplesFileKey;
    static String deviceInfoKey;
    private JSONArray samples;
    static String archiveKey;
    private JSONArray hints;
    static String configXmlKey;
    static String sessionIdKey;
    private static String compressedKey;
    private static String sampleDir;
    private static String startLoggingKey;
    private static LogSubmitter instance;
    private JSONObject info;
    private static String masterDir;
    static String submitKey;
    private JSONArray matchResults;
    static String samplesZipName;
    /**
     * Set when start_logging answers 501, so archiveSession stores nothing for this session;
     * clearSession resets it.
     */
    private boolean noMoreArchives = false;

    static {
        // These directory paths are relative; every use prefixes them with the app's files dir.
        sampleDir = "/tmp/msync/s";
        masterDir = "/tmp/msync/m";
        archiveDir = "/tmp/msync/archive";
        startLoggingKey = "start_logging";
        submitKey = "submit";
        compressedKey = "compressed";
        configXmlKey = "config_xml";
        mastersKey = "masters";
        samplesKey = "samples";
        separator = "___";
        typeKey = "type";
        requiredFieldsKey = "requiredFields";
        logKey = "log";
        configKey = "config";
        mastersZipName = "masters.zip";
        samplesZipName = "samples.zip";
        sessionIdKey = "session_id";
        archiveKey = "archive";
        logEntryKey = "log";
        configXmlFileKey = "config_xml";
        mastersFileKey = "masters";
        samplesFileKey = "samples";
        deviceInfoKey = "device_info";
        noMoreArchivesNotification = "LogServerInterfaceNoMoreArchivesNotification";
        submitDoneNotification = "LogServerInterfaceSubmitDoneNotification";
    }

    static LogSubmitter getInstance() {
        // Created on first use and kept for the life of the process.
        if (instance == null) {
            LogSubmitter.instance = new LogSubmitter();
        }
        return instance;
    }

    final void startSession(final String sessionID, final ResponseCallback responseCallback) {
        // A null id leaves the current session untouched, sends no request and never calls the
        // callback.
        if (sessionID == null) {
            return;
        }
        try {
            // The previous session must be archived before clearSession wipes its fields and
            // recreates the sample and master directories that archiving zips; archiving errors
            // are ignored.
            archiveSession();
        }
        catch (Exception ex) {}
        clearSession();
        // Set before the thread starts, because the thread reads it through self.
        this.sessionId = sessionID;
        final LogSubmitter self = this;
        new Thread(new Runnable() {
            @Override
            public final void run() {
                MultipartRequest multipartRequest = new MultipartRequest(VobileSyncService.sharedService().logEndPoint(LogSubmitter.startLoggingKey));
                multipartRequest.addFormField(LogSubmitter.sessionIdKey, self.sessionId);
                // Sends the four type names as JSON array text; the reply is parsed as the
                // per-type required-field object.
                multipartRequest.addFormField(LogSubmitter.typeKey, "[\"image\", \"video\", \"audio\", \"sync\"]");
                LogResponse logResponse = multipartRequest.execute();
                if (logResponse != null) {
                    if (logResponse.statusCode == 200 && logResponse.data != null && logResponse.exception == null) {
                        try {
                            // A body that is not a JSON object leaves serverConfig null, so
                            // archiving uses no required fields, and the parse error reaches the
                            // callback through the response.
                            self.serverConfig = new JSONObject(new String(logResponse.data));
                        }
                        catch (JSONException jSONException) {
                            logResponse.exception = jSONException;
                        }
                    } else if (logResponse.statusCode == 501) { // Not implemented
                        self.noMoreArchives = true;
                    }
                }
                // The callback also receives null when the request returned no response.
                if (responseCallback != null) {
                    responseCallback.onResult(logResponse);
                }
            }
        }).start();
    }

    private void archiveSession() throws JSONException, IOException {
        // With no session (never started, or already cleared by a drain) or after a 501 reply,
        // nothing is archived.
        if (this.sessionId == null || this.noMoreArchives) {
            return;
        }
        JSONArray requiredFields = null;
        boolean compressed = false;
        // Without a query type or server config, requiredFields stays null: the whole info object
        // becomes the log, and no config or zips are added.
        if (this.queryType != null && this.serverConfig != null) {
            if (this.serverConfig.has(this.queryType)) {
                requiredFields = this.serverConfig.getJSONArray(this.queryType);
            }
            // The compressed flag means the whole zip is later uploaded as one part instead of
            // being unpacked into separate fields.
            compressed = requiredFields != null && LogSubmitter.arrayContains(requiredFields, LogSubmitter.compressedKey);
        }
        Context context = VobileSyncService.sharedService().getContext();
        // Archive name: <timestamp>___<compressed flag>___<session id>
        String archiveName = System.currentTimeMillis() + separator + (compressed ? "1" : "0") + separator + sessionId;
        MediaFileUtils.ensureParentDirectory(context.getFilesDir() + LogSubmitter.archiveDir + File.separator);
        String archiveDirPath = context.getFilesDir() + LogSubmitter.archiveDir + File.separator + archiveName + File.separator;
        MediaFileUtils.ensureParentDirectory(archiveDirPath);
        LogSubmitter.writeObject(this.queryType, archiveDirPath, LogSubmitter.typeKey);
        // The whole server config is saved so that uploadArchive can select the same type's list
        // again.
        LogSubmitter.writeObject(this.serverConfig, archiveDirPath, LogSubmitter.requiredFieldsKey);
        JSONObject jSONObject = new JSONObject();
        // A session with no info entries writes an empty {} log, even if samples or other lists
        // exist, because the lists are only attached to info.
        if (this.info != null) {
            if (this.samples != null) {
                this.info.put("sample_list_info", this.samples);
            }
            if (this.masters != null) {
                this.info.put("master_list_info", this.masters);
            }
            if (this.matchResults != null) {
                this.info.put("match_results", this.matchResults);
            }
            if (this.hints != null) {
                this.info.put("hints", this.hints);
            }
            if (this.matchActivities != null) {
                this.info.put("match_activities", this.matchActivities);
            }
            // Required names filter the log. For example, ["type", "match_results", "samples"]
            // keeps the type and match_results entries of info; samples is not an info key (the
            // list is stored as sample_list_info), so it only decides whether samples.zip is added
            // below.
            if (requiredFields != null && requiredFields.length() > 0) {
                for (int i = 0; i < requiredFields.length(); ++i) {
                    String field = requiredFields.getString(i);
                    if (this.info.has(field)) {
                        Object value = this.info.get(field);
                        if (value != null) {
                            jSONObject.put(field, value);
                        }
                    }
                }
            } else {
                jSONObject = this.info;
            }
        }
        LogSubmitter.writeObject(jSONObject, archiveDirPath, LogSubmitter.logKey);
        if (requiredFields != null && LogSubmitter.arrayContains(requiredFields, LogSubmitter.configXmlKey)) {
            LogSubmitter.writeObject(this.configXml, archiveDirPath, LogSubmitter.configKey);
        }
        if (requiredFields != null && LogSubmitter.arrayContains(requiredFields, LogSubmitter.mastersKey)) {
            MediaFileUtils.zipDirectory(new File(context.getFilesDir() + LogSubmitter.masterDir), archiveDirPath + LogSubmitter.mastersZipName);
        }
        if (requiredFields != null && LogSubmitter.arrayContains(requiredFields, LogSubmitter.samplesKey)) {
            MediaFileUtils.zipDirectory(new File(context.getFilesDir() + LogSubmitter.sampleDir), archiveDirPath + LogSubmitter.samplesZipName);
        }
        // The zip is placed beside the staging directory, which is then deleted, so only the .zip
        // remains for ArchiveDrainer to find.
        MediaFileUtils.zipDirectory(new File(archiveDirPath), context.getFilesDir() + LogSubmitter.archiveDir + File.separator + archiveName + ".zip");
        MediaFileUtils.deleteRecursively(new File(archiveDirPath));
    }

    private void clearSession() {
        // Resets every per-session field, including the 501 flag and the query type.
        this.sessionId = null;
        this.configXml = null;
        this.matchActivities = null;
        this.info = null;
        this.samples = null;
        this.matchResults = null;
        this.hints = null;
        this.masters = null;
        this.serverConfig = null;
        this.noMoreArchives = false;
        this.queryType = null;
        Context context = VobileSyncService.sharedService().getContext();
        // Recreated so that files copied in one session never end up in the next session's zips.
        MediaFileUtils.recreateDirectory(context.getFilesDir() + LogSubmitter.sampleDir);
        MediaFileUtils.recreateDirectory(context.getFilesDir() + LogSubmitter.masterDir);
    }

    final void startArchiveDrain() {
        try {
            // Archiving comes first so the zip exists before the drainer lists the directory; if a
            // drainer is already running, its next listing finds the new zip.
            archiveSession();
        }
        catch (Exception exception) { }
        if (draining == false) {
            draining = true;
            new Thread(new ArchiveDrainer(this)).start();
        }
        // After this call sessionId is null, so another finishSession before the next startSession
        // archives nothing.
        clearSession();
    }

    final void setConfigXml(final String configXml) {
        this.configXml = configXml;
    }

    final void addInfo(final String key, final String value) {
        if (info == null) {
            info = new JSONObject();
        }
        // A null value is skipped but still creates info; an existing key is overwritten.
        if (value != null) {
            try {
                info.put(key, value);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    final void addMatchActivity(final String matchActivity) {
        if (matchActivities == null) {
            matchActivities = new JSONArray();
        }
        // Entries keep call order and are written to the log as match_activities.
        matchActivities.put(matchActivity);
    }

    final void addHint(final String hint) {
        if (hints == null) {
            hints = new JSONArray();
        }
        if (hint != null) {
            hints.put(hint);
        }
    }

    final void addSample(final byte[] array) {
        if (samples == null) {
            samples = new JSONArray();
        }
        // The file is named after the current millisecond, and the same name goes into the entry
        // so the log matches a file inside samples.zip.
        final String string = "" + System.currentTimeMillis();
        final Context context = VobileSyncService.sharedService().getContext();
        try {
            MediaFileUtils.writeBytesToFile(context.getFilesDir() + LogSubmitter.sampleDir + File.separator + string, array);
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("file", string);
            jsonObject.put("sample_timestamp", System.currentTimeMillis());
            // The entry is appended only after the write succeeds; any of the caught errors drops
            // the sample silently.
            samples.put(jsonObject);
        }
        catch (IOException | JSONException | NullPointerException ex) {
        }
    }

    final void addSampleFile(final String path, final String timestamp, final double duration) {
        if (samples == null) {
            samples = new JSONArray();
        }
        final String string = "" + System.currentTimeMillis();
        final Context context = VobileSyncService.sharedService().getContext();
        try {
            // Copies the file at path; a missing file throws an IOException, and nothing is
            // recorded.
            MediaFileUtils.writeStreamToFile(new FileInputStream(path), context.getFilesDir() + LogSubmitter.sampleDir + File.separator + string);
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("file", string);
            // Stores the caller's timestamp string, whereas addSample stores the current time as a
            // number.
            jsonObject.put("sample_timestamp", timestamp);
            jsonObject.put("length", duration);
            samples.put(jsonObject);
        }
        catch (IOException | JSONException | NullPointerException ex) {
        }
    }

    final void addMasterFile(final String path, final Hint hint) {
        if (this.masters == null) {
            this.masters = new JSONArray();
        }
        final String string = "" + System.currentTimeMillis();
        final Context context = VobileSyncService.sharedService().getContext();
        try {
            // Master copies go to the master directory, which is zipped as masters.zip when that
            // field is required.
            MediaFileUtils.writeStreamToFile(new FileInputStream(path), context.getFilesDir() + LogSubmitter.masterDir + File.separator + string);
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("file", string);
            jsonObject.put("timestamp", System.currentTimeMillis());
            // Without a hint, the entry holds only the file name and the time.
            if (hint != null) {
                jsonObject.put("content_id", hint.getContentId());
                jsonObject.put("finish_download", (Object)hint.getTimestamp());
                jsonObject.put("length", hint.getLength());
                jsonObject.put("master_dna_start", (Object)hint.getStartTime());
                jsonObject.put("master_dna_end", (Object)hint.getEndTime());
            }
            this.masters.put(jsonObject);
        }
        catch (IOException | JSONException | NullPointerException ex) {
        }
    }

    final void addMatchResults(final JSONArray array) {
        if (matchResults == null) {
            matchResults = new JSONArray();
        }
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("timestamp", System.currentTimeMillis());
            // Each call adds one entry, so results from several queries stay separate, each with
            // its own time.
            jsonObject.put("results", array);
            matchResults.put(jsonObject);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    private static boolean arrayContains(final JSONArray jsonArray, final Object o) {
        // Compares each element with equals, so only an element of the same type and value
        // matches. A JSONException ends the search as not found.
        if (jsonArray == null || o == null) {
            return false;
        }
        int n = 0;
        while (n < jsonArray.length()) {
            try {
                if (jsonArray.get(n).equals(o)) {
                    return true;
                }
                ++n;
            }
            catch (JSONException ex) {
                return false;
            }
        }
        return false;
    }

    private static void writeObject(final Object value, final String dir, final String fileName) throws IOException {
        if (value == null || dir == null || fileName == null) {
            return;
        }
        final String str = dir + fileName;
        // Only these exact classes are written; any other value, including a subclass, produces no
        // file. dir must end in a separator because the name is appended directly.
        if (value.getClass().equals(String.class)) {
            MediaFileUtils.writeBytesToFile(str, ((String)value).getBytes());
        }
        else if (value.getClass().equals(JSONObject.class) || value.getClass().equals(JSONArray.class)) {
            MediaFileUtils.writeBytesToFile(str, value.toString().getBytes());
        }
    }

    /**
     * Returns the file's content as the requested type, or null when a path part is null, the file
     * is missing, reading or parsing fails, or the class is not one of the three handled.
     */
    private static Object readObject(final String pathname, final String child, final Class clazz) {
        if (pathname != null && child != null) {
            String s = pathname;
            if (!pathname.endsWith(File.separator)) {
                s += File.separator;
            }
            final File file = new File(s + child);
            if (file.exists()) {
                try {
                    if (clazz.equals(String.class)) {
                        final FileInputStream fileInputStream = new FileInputStream(file);
                        final byte[] b = new byte[fileInputStream.available()];
                        fileInputStream.read(b);
                        fileInputStream.close();
                        return new String(b);
                    }
                    if (clazz.equals(JSONObject.class)) {
                        final FileInputStream fileInputStream2 = new FileInputStream(file);
                        final byte[] b2 = new byte[fileInputStream2.available()];
                        fileInputStream2.read(b2);
                        fileInputStream2.close();
                        return new JSONObject(new String(b2));
                    }
                    if (clazz.equals(JSONArray.class)) {
                        final FileInputStream fileInputStream3 = new FileInputStream(file);
                        final byte[] b3 = new byte[fileInputStream3.available()];
                        fileInputStream3.read(b3);
                        fileInputStream3.close();
                        return new JSONArray(new String(b3));
                    }
                }
                catch (Exception ex) {}
            }
        }
        return null;
    }

    /**
     * Returns device and app fields as JSON text, or an empty string if building it fails; it is
     * sent with every upload.
     */
    static String buildDeviceInfo() {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device_brand", Build.BRAND);
            jsonObject.put("device_model", Build.MODEL);
            jsonObject.put("device_internal_id", MediaFileUtils.getDeviceId());
            jsonObject.put("device_os_name", "android");
            jsonObject.put("device_os_version", Build.VERSION.SDK_INT);
            jsonObject.put("app_name", VobileSyncService.sharedService().getContext().getPackageName());
            jsonObject.put("version", VobileSyncService.version());
            return jsonObject.toString();
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            return "";
        }
    }

    static void uploadArchive(final File file) throws IOException {
        // A missing file is skipped without deletion or notification.
        if (file == null || !file.exists()) {
            return;
        }
        String absolutePath = null;
        final JSONObject jsonObject = new JSONObject();
        // For example, 1234___0___s1.zip splits into 1234, 0 and s1.zip. A session id containing
        // ___ gives more than three parts, and the archive is rejected as corrupted.
        final String[] split = file.getName().split(LogSubmitter.separator);
        JSONArray requiredFields = null;
        if (split.length == 3) {
            // Only a middle part that parses to 1 means compressed.
            final boolean compressed = (Integer.parseInt(split[1]) == 1);
            final String sessionId = split[2].endsWith(".zip") ? split[2].substring(0, split[2].length() - 4) : split[2];
            // Stripping .zip gives the extraction directory, which is the same path archiveSession
            // zipped from.
            final String substring = file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - 4);
            absolutePath = substring + File.separator;
            final MultipartRequest multipartRequest = new MultipartRequest(VobileSyncService.sharedService().logEndPoint(LogSubmitter.submitKey));
            multipartRequest.addFormField(LogSubmitter.sessionIdKey, sessionId);
            try {
                if (compressed) {
                    // The zip is sent as it is, so the server receives the type, required fields,
                    // log and any config and zips inside it.
                    final FileInputStream fileInputStream = new FileInputStream(file);
                    final byte[] allBytes = MediaFileUtils.readAllBytes(fileInputStream);
                    fileInputStream.close();
                    multipartRequest.addFilePart(allBytes, "archive.zip", LogSubmitter.archiveKey);
                } else {
                    // Unpacked so that the log, config and nested zips can be sent as separate
                    // form fields and parts.
                    MediaFileUtils.unzipFile(file, absolutePath);
                    final Object logText = readObject(absolutePath, LogSubmitter.logKey, String.class);
                    if (logText != null && logText instanceof String) {
                        multipartRequest.addFormField(LogSubmitter.logEntryKey, (String)logText);
                    }
                    final Object queryType = readObject(absolutePath, LogSubmitter.typeKey, String.class);
                    final Object requiredFieldsByType = readObject(absolutePath, LogSubmitter.requiredFieldsKey, JSONObject.class);
                    // The required-field list is rebuilt from the saved type and server config, so
                    // it matches the list archiveSession used.
                    if (queryType != null && queryType instanceof String && requiredFieldsByType != null && requiredFieldsByType instanceof JSONObject && ((JSONObject)requiredFieldsByType).has((String)queryType)) {
                        requiredFields = ((JSONObject)requiredFieldsByType).getJSONArray((String)queryType);
                    }
                    if (requiredFields != null) {
                        if (LogSubmitter.arrayContains(requiredFields, LogSubmitter.configXmlKey)) {
                            final Object configObject = readObject(absolutePath, LogSubmitter.configKey, String.class);
                            if (configObject != null && configObject instanceof String) {
                                multipartRequest.addFormField(LogSubmitter.configXmlFileKey, (String)configObject);
                            }
                        }
                        if (LogSubmitter.arrayContains(requiredFields, LogSubmitter.mastersKey)) {
                            final String mastersZipPath = absolutePath + LogSubmitter.mastersZipName;
                            if (new File(mastersZipPath).exists()) {
                                final FileInputStream fileInputStream2 = new FileInputStream(mastersZipPath);
                                final byte[] allBytes2 = MediaFileUtils.readAllBytes(fileInputStream2);
                                fileInputStream2.close();
                                multipartRequest.addFilePart(allBytes2, LogSubmitter.mastersZipName, LogSubmitter.mastersFileKey);
                            }
                        }
                        if (LogSubmitter.arrayContains(requiredFields, LogSubmitter.samplesKey)) {
                            final String samplesZipPath = absolutePath + LogSubmitter.samplesZipName;
                            if (new File(samplesZipPath).exists()) {
                                final FileInputStream fileInputStream3 = new FileInputStream(samplesZipPath);
                                final byte[] allBytes3 = MediaFileUtils.readAllBytes(fileInputStream3);
                                fileInputStream3.close();
                                multipartRequest.addFilePart(allBytes3, LogSubmitter.samplesZipName, LogSubmitter.samplesFileKey);
                            }
                        }
                    }
                }
                // Device info is added in both modes.
                multipartRequest.addFormField(LogSubmitter.deviceInfoKey, buildDeviceInfo());
                final LogResponse logResponse = multipartRequest.execute();
                // Success needs status 200 and no exception; the published object then holds the
                // body text, the file name and the status.
                if (logResponse != null && logResponse.exception == null && logResponse.statusCode == 200) {
                    String string = "";
                    if (logResponse.data != null) {
                        string = new String(logResponse.data);
                    }
                    try {
                        jsonObject.put("data", string);
                        jsonObject.put("path", file.getName());
                        jsonObject.put("response", logResponse.statusCode);
                    }
                    catch (JSONException ex2) {}
                } else {
                    // Used when there is no response, or when the response carries no exception.
                    String localizedMessage = "Server error";
                    if (logResponse != null && logResponse.exception != null) {
                        localizedMessage = logResponse.exception.getLocalizedMessage();
                    }
                    try {
                        jsonObject.put("error", localizedMessage);
                        jsonObject.put("path", file.getName());
                        if (logResponse != null) {
                            jsonObject.put("response", logResponse.statusCode);
                        }
                    }
                    catch (JSONException ex2) {}
                }
            }
            catch (Exception ex) {
                try {
                    jsonObject.put("error", ex.getLocalizedMessage());
                    jsonObject.put("path", file.getName());
                }
                catch (JSONException ex3) {}
            }
        } else {
            try {
                jsonObject.put("error", "Corrupted archive");
                jsonObject.put("path", file.getName());
            }
            catch (JSONException ex) {}
        }
        // Reached after success and failure alike, so the archive and its extraction directory are
        // removed after every attempt that gets this far.
        MediaFileUtils.deleteRecursively(file);
        if (absolutePath != null) {
            MediaFileUtils.deleteRecursively(new File(absolutePath));
        }
        // Observers receive the outcome object; ArchiveDrainer publishes its own notification once
        // nothing is left.
        ObserverHub.getInstance().publish(LogSubmitter.submitDoneNotification, jsonObject);
    }

}
