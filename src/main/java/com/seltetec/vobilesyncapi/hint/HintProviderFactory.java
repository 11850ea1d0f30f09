/*
 * Builds a hint provider from a hint source config by loading its JSON from the network or from
 * the app's assets, validating it, and choosing a live or non-live provider. createProvider does
 * all the work; every load, parse or validation failure surfaces as a VobileSyncError with code
 * VobileSyncServiceLoadHintSourceError and a short message.
 */
package com.seltetec.vobilesyncapi.hint;

import android.content.Context;

import com.seltetec.vobilesyncapi.VobileSyncError;
import com.seltetec.vobilesyncapi.VobileSyncErrorCode;
import com.seltetec.vobilesyncapi.VobileSyncQuery;
import com.seltetec.vobilesyncapi.VobileSyncQueryType;
import com.seltetec.vobilesyncapi.VobileSyncService;
import com.seltetec.vobilesyncapi.utilities.avprocessor.Adna;
import com.seltetec.vobilesyncapi.utilities.http.MultipartRequest;
import com.seltetec.vobilesyncapi.utilities.config.HintSourceConfig;
import com.seltetec.vobilesyncapi.utilities.logging.FileLogger;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HintProviderFactory {

    ArrayList<HintEntry> hintEntries;

    int currentIndex = -1;

    /**
     * Returns null when the config's live mode is neither Live nor NonLive; otherwise a provider
     * whose sourceConfig and hints are set, and whose id and type are set only when the JSON has
     * both keys.
     */
    protected static HintProvider createProvider(HintSourceConfig config) throws VobileSyncError {
        JSONObject json = null;
        FileLogger.log("HintProviderCreator", "JSON from " + config.getSource());
        // Any source starting with http, which includes https, is fetched with the config's auth
        // name and password; anything else, such as hints.json, is opened as an asset path.
        if(config.getSource().startsWith("http")) {
            try {
                json = MultipartRequest.fetchJson(config.getSource(), config.getSourceAuthName(), config.getSourceAuthPass());
            } catch (IOException | JSONException | CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                throw new VobileSyncError(VobileSyncErrorCode.VobileSyncServiceLoadHintSourceError, "Hint source json is invalid.");
            }
        } else {
            Context context = VobileSyncService.sharedService().getContext();
            InputStream instream = null;
            try {
                // An open failure is swallowed so the null check below reports it as not found.
                instream = context.getAssets().open(config.getSource());
            } catch(IOException ignored) {}
            if(instream == null) {
                throw new VobileSyncError(VobileSyncErrorCode.VobileSyncServiceLoadHintSourceError, "Hint source json not found.");
            } else {
                try {
                    byte[] buffer = new byte[instream.available()];
                    instream.read(buffer);
                    instream.close();
                    String result = new String(buffer);
                    json = new JSONObject(result);
                } catch (IOException e) {
                    throw new VobileSyncError(VobileSyncErrorCode.VobileSyncServiceLoadHintSourceError, "Hint source json not found.");
                } catch (JSONException ignored) { }
            }
            // A parse failure above leaves json null and is reported here as invalid rather than
            // as not found.
            if(json == null) {
                throw new VobileSyncError(VobileSyncErrorCode.VobileSyncServiceLoadHintSourceError, "Hint source json is invalid.");
            }
        }
        try {
            String type = null;
            if(json.has("id") && json.has("type")) {
                json.getString("id");
                type = json.getString("type");
            }
            // Audio hint sources must match the version of the native matcher.
            boolean isValid = false;
            // Version checking applies only to audio-using-hints queries; every other query type
            // accepts the JSON as is. For those queries, type must be audio and version must equal
            // Adna.version() exactly, compared as doubles.
            if(config.getQueryType() != VobileSyncQueryType.VobileSyncQueryTypeAudioUsingHints) {
                isValid = true;
            } else if(type != null && type.equals("audio") && json.has("version") && json.getDouble("version") == Adna.version()) {
                isValid = true;
            }
            if(!isValid) {
                throw new VobileSyncError(VobileSyncErrorCode.VobileSyncServiceLoadHintSourceError, "Hint version is invalid.");
            }
            // A missing or non-array hints key throws JSONException, which becomes the Hint list
            // is invalid error.
            JSONArray hints = json.getJSONArray("hints");
            if(hints == null) {
                hints = new JSONArray();
            }
            HintProvider provider = null;
            // The live mode picks the provider class; the JSON hints array is handed over
            // unparsed.
            if (config.getLiveMode() == VobileSyncQuery.LiveMode.Live) {
                provider = new LiveHintProvider();
            } else if (config.getLiveMode() == VobileSyncQuery.LiveMode.NonLive) {
                provider = new NonLiveHintProvider();
            }
            if(provider != null) {
                provider.sourceConfig = config;
                provider.hints = hints;
                // id and type are copied only as a pair, so a JSON with just one of them leaves
                // both unset.
                if(json.has("id") && json.has("type")) {
                    provider.id = json.getString("id");
                    provider.type = json.getString("type");
                }
            }
            return provider;
        } catch (JSONException ignored) {
            throw new VobileSyncError(VobileSyncErrorCode.VobileSyncServiceLoadHintSourceError, "Hint list is invalid.");
        }
    }
}
