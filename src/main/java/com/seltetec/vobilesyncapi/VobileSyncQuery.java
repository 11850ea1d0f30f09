/*
 * Public face of a query controller. It is an abstract subclass of BaseQuery whose overrides each
 * pass straight to the BaseQuery method of the same name, so the behaviour lives there while this
 * type fixes the operations callers see. Concrete queries must supply initialize(). LiveMode gives
 * each mode an int code.
 */
package com.seltetec.vobilesyncapi;

import com.seltetec.vobilesyncapi.internal.BaseQuery;
import com.seltetec.vobilesyncapi.utilities.config.QueryConfiguration;

import java.util.ArrayList;

/**
 * Vobile Sync SDK Query Controller.
 * <p>Should not be initialized directly</p>
 */
public abstract class VobileSyncQuery extends BaseQuery {
    /**
     * Enumeration for representing which type of query is in progress.
     */
    public enum LiveMode {
        Undefined(-1),      ///!< Query live mode undefined
        Live(0),
        NonLive(1),
        Both(2);

        /**
         * Numeric code per mode: Undefined -1, Live 0, NonLive 1, Both 2; QueryParameter leaves
         * its LiveMode null when only a duration is given.
         */
        public int mode;

        LiveMode(int mode) {
            this.mode = mode;
        }
    }

    public abstract void initialize();

    @Override
    public VobileSyncQueryType getQueryType() {
        return super.getQueryType();
    }

    @Override
    protected void prepare(Object asset, BaseQuery.CompletionCallback completion) {
        super.prepare(asset, completion);
    }

    @Override
    protected void prepare(ArrayList<Object> assets, BaseQuery.CompletionCallback completion) {
        super.prepare(assets, completion);
    }

    @Override
    public void captureImage() {
        super.captureImage();
    }

    @Override
    public void startQuery() {
        super.startQuery();
    }

    @Override
    public void stopQuery() {
        super.stopQuery();
    }

    @Override
    public void pauseQuery() {
        super.pauseQuery();
    }

    @Override
    public void resumeQuery() {
        super.resumeQuery();
    }

    /**
     * Protected, so outside this package only subclasses can construct a query; the arguments pass
     * unchanged to BaseQuery.
     */
    protected VobileSyncQuery(String queryName, QueryConfiguration configuration, VobileSyncQueryActivityCallbacks activityCallbacks) {
        super(queryName, configuration, activityCallbacks);
    }
}
