package com.seltetec.vobilesyncapi;

/**
 * This class represents an error that has occurred in the Vobile Sync API
 */
public final class VobileSyncError extends Throwable {
    public VobileSyncErrorCode errorCode;   //!< Error code for representation of the error
    public String description;          //!< Error description in detail

    /**
     * No message is passed to Throwable, so getMessage() returns null; the text is only in
     * description.
     */
    public VobileSyncError(VobileSyncErrorCode errorCode, String errorDescription) {
        this.errorCode = errorCode;
        this.description = errorDescription;
    }
}
