package com.seltetec.vobilesyncapi.utilities.avprocessor;

/** Integer constants for the supported encoding modes. */
public final class EncodingMode {
    public final static int DNA = 1;
    public final static int AAC = 2;

    /**
     * Blocks instantiation, and since the class is final no subclass can call it either.
     */
    protected EncodingMode() {
    }
}
