package com.seltetec.vobilesyncapi;

/**
 * According parameter for create vobilesync query controllers
 */
public final class QueryParameter {
    /**
     * Query live mode, if applied
     */
    private VobileSyncQuery.LiveMode liveMode = null;

    /**
     * Query's duration, if applied
     */
    private int duration = -1;

    /**
     * initialize the parameter with live mode and duration
     * @param liveMode live mode specified
     * @param duration duration specified
     */
    public QueryParameter (VobileSyncQuery.LiveMode liveMode, int duration)
    {
        // Either value may be left unset: a null live mode and a duration of -1 mean not applied.
        this.liveMode = liveMode;
        this.duration = duration;
    }

    /**
     * initialize the parameter with live mode,
     * @param liveMode live mode specified
     */
    public QueryParameter (VobileSyncQuery.LiveMode liveMode)
    {
        // Duration stays at -1, marking it as not applied.
        this.liveMode = liveMode;
    }

    /**
     * initialize the parameter with duration
     * @param duration duration specified
     */
    public QueryParameter (int duration)
    {
        // Live mode stays null, which is distinct from LiveMode.Undefined.
        this.duration = duration;
    }

    /**
     * Live mode of query
     * @return live mode specified
     */
    public final VobileSyncQuery.LiveMode getLiveMode() {
        return liveMode;
    }

    /**
     * Live mode modified accessor
     * @param liveMode new live mode
     */
    public final void setLiveMode(VobileSyncQuery.LiveMode liveMode) {
        this.liveMode = liveMode;
    }

    /**
     * Duration
     * @return duration of record time specified
     */
    public final int getDuration() {
        return duration;
    }

    /**
     * Duartion modifier
     * @param duration new durtion
     */
    public final void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Get string representation of the query parameter
     * @return parameter description
     */
    @Override
    public final String toString () {
        // An unset parameter prints as "Livemode: null Duration: -1".
        return "Livemode: " + this.liveMode
                + " Duration: " + duration;
    }
}
