/*
 * Value object describing how a sync query runs: its type, live mode, camera, duration, hint use,
 * enabled state, threshold and flags. build starts from a copy of a base configuration, or from
 * defaults with the given type when there is none. It then overrides live mode and duration from a
 * QueryParameter when those are set. copy backs both build and clone, so callers get a new object,
 * and equals compares all eight fields.
 */
package com.seltetec.vobilesyncapi.utilities.config;

import com.seltetec.vobilesyncapi.QueryParameter;
import com.seltetec.vobilesyncapi.VobileSyncQuery;
import com.seltetec.vobilesyncapi.VobileSyncQueryType;

public class QueryConfiguration implements Cloneable {

    VobileSyncQueryType type;

    VobileSyncQuery.LiveMode liveMode;

    int cameraId;

    int duration;

    boolean useHints;

    boolean enabled;

    /**
     * Threshold and flags take part in equals and copy but are not printed by toString.
     */
    double threshold;
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Never calls super.clone, so despite the declaration no CloneNotSupportedException is
        // thrown, and the result is copy().
        return copy();
    }

    /**
     * @return the flags
     */
    public final int getFlags() {
        return flags;
    }

    /**
     * @param flags the flags to set
     */
    public final void setFlags(int flags) {
        this.flags = flags;
    }

    private int flags;

    /**
     * this function wouldn't check if duration value is valid (nonnegative)
     * @return the duration
     */
    public final int getDuration() {
        return duration;
    }

    /**
     * this function wouldn't check if duration value is valid (nonnegative)
     * @param duration
     */
    public final void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * @return the cameraId
     */
    public final int getCameraId() {
        return cameraId;
    }

    /**
     * @return the type
     */
    public final VobileSyncQueryType getType() {
        return type;
    }

    /**
     * @return the liveMode
     */
    public final VobileSyncQuery.LiveMode getLiveMode() {
        return liveMode;
    }

    /**
     * @return the enabled
     */
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * @return the useHints
     */
    public final boolean isUseHints() {
        return useHints;
    }

    /**
     * Defaults: type not defined, LiveMode.Both, duration 10, disabled, threshold 0.0, flags
     * FLAG_DEFAULT.
     */
    static QueryConfiguration createDefault() {
        // Type is set to the not-defined value here, and build replaces it only when no base
        // configuration is given.
        QueryConfiguration configuration = new QueryConfiguration();
        configuration.type = VobileSyncQueryType.VobileSyncQueryTypeNotDefined;
        configuration.liveMode = VobileSyncQuery.LiveMode.Both;
        configuration.cameraId = 0;
        configuration.duration = 10;
        configuration.useHints = false;
        configuration.enabled = false;
        configuration.threshold = 0.0;
        configuration.flags = SyncFlagsLow.FLAG_DEFAULT;
        return configuration;
    }

    public static QueryConfiguration build(VobileSyncQueryType type,
                                           QueryParameter queryParameter,
                                           QueryConfiguration baseConfiguration) {
        QueryConfiguration configuration = null;

        // Without a base, the type argument is used. With a base, the type argument is ignored and
        // the base's type is kept.
        if (baseConfiguration == null) {
            configuration = QueryConfiguration.createDefault();
            configuration.type = type;
        } else {
            configuration = baseConfiguration.copy();
        }

        // A null QueryParameter returns the copy or defaults unchanged.
        if (queryParameter != null) {
            if (queryParameter.getLiveMode() != null) {
                // A null live mode keeps the base or default value, which is Both for defaults.
                configuration.liveMode = queryParameter.getLiveMode();
            }

            // Zero is accepted and overrides, while only negative values keep the existing
            // duration, for example -1 leaves the default 10.
            if (queryParameter.getDuration() >= 0) {
                configuration.duration = queryParameter.getDuration();
            }
        }

        return configuration;
    }

    @Override
    public String toString() {
        // Requires type to be non-null, since toString is called on it directly.
        return String.format("QueryConfiguration -> type:%s useHints:%b livemode:%s cameraID:%d duration:%d",
                type.toString(),
                useHints,
                liveMode,
                cameraId,
                duration);
    }

    private QueryConfiguration copy() {
        // Every field is overwritten after createDefault, so the result equals this object under
        // equals.
        QueryConfiguration configuration = QueryConfiguration.createDefault();
        configuration.type = this.type;
        configuration.liveMode = this.liveMode;
        configuration.cameraId = this.cameraId;
        configuration.duration = this.duration;
        configuration.useHints = this.useHints;
        configuration.enabled = this.enabled;
        configuration.threshold = this.threshold;
        configuration.flags = this.flags;
        return configuration;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null
                || !(obj instanceof QueryConfiguration))
            return false;

        // Threshold is compared with ==, so two NaN thresholds make otherwise identical
        // configurations unequal.
        boolean sameConfiguration = type == ((QueryConfiguration) obj).type &&
                liveMode == ((QueryConfiguration) obj).liveMode &&
                cameraId == ((QueryConfiguration) obj).cameraId &&
                duration == ((QueryConfiguration) obj).duration &&
                useHints == ((QueryConfiguration) obj).useHints &&
                enabled == ((QueryConfiguration) obj).enabled &&
                threshold == ((QueryConfiguration) obj).threshold &&
                flags == ((QueryConfiguration) obj).flags;
        return sameConfiguration;
    }
}
