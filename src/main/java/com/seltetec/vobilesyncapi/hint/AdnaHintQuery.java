/*
 * Hint store backed by the native Adna matcher: hints are ingested as tracks, queried by matching
 * a recorded file, and live hints arrive through observer messages. loadHintList first creates the
 * stable table, then adds one track per hint, copying the track's start and end back into the Hint
 * and deleting the prepared file. findHints runs Adna.match with thresholds from the first hint
 * source config and maps each matched DNA id back to a Hint from the shared hints list. Table
 * state changes come through setState and the two tick hooks, and release tears down the tables
 * and the DNA directory after the base class has released.
 */
package com.seltetec.vobilesyncapi.hint;

import android.content.Context;
import android.content.Intent;

import com.seltetec.vobilesyncapi.VobileSyncQueryActivityCallbacks;
import com.seltetec.vobilesyncapi.VobileSyncService;
import com.seltetec.vobilesyncapi.utilities.MediaFileUtils;
import com.seltetec.vobilesyncapi.utilities.ObserverHub;
import com.seltetec.vobilesyncapi.utilities.avprocessor.ADD_TRACK_INFO;
import com.seltetec.vobilesyncapi.utilities.avprocessor.Adna;
import com.seltetec.vobilesyncapi.utilities.avprocessor.MATCH_INFO;
import com.seltetec.vobilesyncapi.utilities.config.HintSourceConfig;
import com.seltetec.vobilesyncapi.utilities.logging.LogResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class AdnaHintQuery extends HintStore {

    public AdnaHintQuery(String identifier, ArrayList<HintSourceConfig> configs) {
        super(identifier, configs);
    }

    /**
     * Maps a table state onto Adna calls: STABLE adds one table using the state's value, RECYCLED
     * creates a list of count recycled tables, and any other state only logs.
     */
    @Override
    final void setState(HintState state, int count) {
        LogResponse.logInfo("Create adna table.");
        if (state == HintState.STABLE) {
            Adna.addTable(state.value);
        } else if (state == HintState.RECYCLED) {
            Adna.createRecycledTableList(count);
        }
    }

    /**
     * Stable-tick hook from the base store: adds one more table tagged with the RECYCLED value.
     */
    @Override
    final void onStableTick() {
        LogResponse.logInfo("Add table.");
        Adna.addTable(HintState.RECYCLED.value);
    }

    /**
     * Recycled-tick hook: delegates entirely to Adna.recycleTable.
     */
    @Override
    final void onRecycledTick() {
        LogResponse.logInfo("Recycle table.");
        Adna.recycleTable();
    }

    /**
     * Ingests hints in list order and returns the list size on success. A null prepared path or a
     * failed file delete returns 0 at once, and tracks already added for earlier hints stay in the
     * table.
     */
    @Override
    final int loadHintList(ArrayList<Hint> hintList) {
        // The stable table must exist before any track is added to it below.
        setState(HintState.STABLE, 1);
        Date d = new Date();
        for(Hint hint : hintList) {
            String path = this.prepareHintFile(hint);
            if (path != null) {
                // The track id is the hint's id, so findHint can later map a match back to this
                // hint.
                ADD_TRACK_INFO track = Adna.addTrack(path, hint.getId(), false, 0, HintState.STABLE.value);
                hint.setStartTime(track.getDnaStart());
                hint.setEndTime(track.getDnaEnd());
                LogResponse.addMaster(path, hint);
                // Broadcasts one ingest notification per hint, carrying the content id under the
                // extra key ID.
                Context context = VobileSyncService.sharedService().getContext();
                Intent intent = new Intent();
                intent.setAction(VobileSyncQueryActivityCallbacks.VobileSyncHintDidIngestNotification);
                intent.putExtra("ID", hint.getContentId());
                context.sendBroadcast(intent);
                // The prepared file is deleted once its track is in the table.
                try {
                    MediaFileUtils.deleteRecursively(new File(path));
                } catch (IOException e) {
                    e.printStackTrace();
                    return 0;
                }
            } else {
                return 0;
            }
        }
        new StringBuilder("Database loaded ").append(hintList.size()).append(" tracks in ").append(new Date().getTime() - d.getTime()).append(" ms");
        return hintList.size();
    }

    /**
     * Linear search of the shared hints list by DNA id; returns the first hint with that id, or
     * null if none has it.
     */
    private Hint findHint(int dnaId) {
        for(Hint item : this.hints) {
            if(item.getId() == dnaId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns null when Adna reports no match or when any match fails the range check; otherwise a
     * list with one result per match whose id resolves to a hint, which can be empty.
     */
    @Override
    public final ArrayList<MediaFileUtils> findHints(String path) {
        // Only the first config's thresholds are used; an empty config list makes get(0) throw
        // IndexOutOfBoundsException.
        HintSourceConfig config = this.hintConfigs.get(0);
        int abs = config.getAbsThreshold();
        int inc = config.getIncThreshold();
        int rel = config.getRelThreshold();
        int wea = config.getWeaThreshold();
        int end = config.getMaxSample();
        String.format("path %s, abs %d, inc %d, rel %d, wea %d, end %d", path, abs, inc, rel, wea, end);
        ArrayList<MATCH_INFO> matches = new ArrayList<MATCH_INFO>();
        // Adna.match fills the matches list in place.
        Adna.match(path, abs, inc, rel, wea, end, matches);
        if(matches.size() > 0) {
            ArrayList<MediaFileUtils> hintMatches = new ArrayList<MediaFileUtils>();
            for(MATCH_INFO match: matches) {
                // The id must lie in 0 to hints.size()-1: with 5 hints, id 4 passes, while id 5
                // ends the whole search with null and discards results already gathered.
                if(match != null && match.getDnaID() >= 0 && match.getDnaID() < this.hints.size()) {
                    MediaFileUtils result = new MediaFileUtils();
                    result.dnaId = match.getDnaID();
                    result.skew = match.getSkew();
                    result.content = this.findHint(match.getDnaID());
                    // A match whose id resolves to no hint is skipped silently, with nothing
                    // logged.
                    if(result.content != null) {
                        try {
                            // Each kept match is logged on its own as a one-element JSON array.
                            JSONObject json = new JSONObject();
                            json.put("dnaID", match.getDnaID());
                            json.put("skew", match.getSkew());
                            json.put("content_id", result.content.getContentId());
                            JSONArray array = new JSONArray();
                            array.put(json);
                            LogResponse.logResult(array, true);
                            hintMatches.add(result);
                        } catch (JSONException e) {
                            LogResponse.logResult(new JSONArray(), false);
                            return null;
                        }
                    }
                } else {
                    LogResponse.logResult(new JSONArray(), false);
                    return null;
                }
            }
            return hintMatches;
        } else {
            LogResponse.logResult(new JSONArray(), false);
            return null;
        }
    }

    @Override
    public final void release() {
        // Base release runs first, then the native tables are destroyed and the DNA directory
        // cleared.
        super.release();
        Adna.destroyTableList();
        this.clearDnaDirectory();
    }

    @Override
    public final void update(Observable observable, Object data) {
        // The cast runs before the topic check, so data of any other type from any observed source
        // throws ClassCastException.
        ObserverHub.Message message = (ObserverHub.Message)data;
        if(message.topic.equals("LiveHintAcquiredNotification")) {
            // The payload must hold the Hint object under hint and the DNA file path under
            // dnapath.
            JSONObject json = (JSONObject)message.payload;
            try {
                Hint hint = (Hint) json.get("hint");
                String dnaPath = json.getString("dnapath");
                // Live hints go into the RECYCLED table, unlike loadHintList, which uses STABLE.
                ADD_TRACK_INFO track = Adna.addTrack(dnaPath, hint.getId(), false, 0, HintState.RECYCLED.value);
                // The retry count is set from the track's T0 only while it is still 0, so a value
                // set earlier is kept.
                if(hint.getRetryCount() == 0) {
                    hint.setRetryCount(track.getT0());
                }
                hint.setStartTime(track.getDnaStart());
                hint.setEndTime(track.getDnaEnd());
                LogResponse.addMaster(dnaPath, hint);
                new StringBuilder("addTrack-> ").append(hint.getContentId()).append(", ").append(hint.getId()).append(", ").append(dnaPath).append(", ").append(hint.getRetryCount());
                // A failed delete is only printed; the track already added stays in the table.
                try {
                    File dnaFile = new File(dnaPath);
                    MediaFileUtils.deleteRecursively(dnaFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
