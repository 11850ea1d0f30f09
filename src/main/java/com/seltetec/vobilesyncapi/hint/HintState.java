/*
 * Two timer states for a hint store, each holding a fixed integer code.
 */
package com.seltetec.vobilesyncapi.hint;

public enum HintState {
    STABLE(0),
    RECYCLED(1);

    public int value;
    HintState(int value) {
        this.value = value;
    }
}
