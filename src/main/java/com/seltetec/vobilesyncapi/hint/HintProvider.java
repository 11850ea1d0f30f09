/*
 * Abstract base for hint sources: the factory fills the protected type, id, hints array and
 * config, and subclasses build Hint objects in loadHints and free them in releaseResources.
 */
package com.seltetec.vobilesyncapi.hint;

import com.seltetec.vobilesyncapi.VobileSyncError;
import com.seltetec.vobilesyncapi.utilities.config.HintSourceConfig;

import java.util.ArrayList;

import org.json.JSONArray;

public abstract class HintProvider {

    protected String type;
    protected String id;
    protected JSONArray hints;
    protected HintSourceConfig sourceConfig;

    protected abstract ArrayList<Hint> loadHints() throws VobileSyncError;
    protected abstract void releaseResources();
}
