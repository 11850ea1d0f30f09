package com.seltetec.vobilesyncapi;

/**
 * This enumeration defines the error code for errors thrown while using Vobile Sync SDK.
 * Service Connection Related errors fall into the error code range from -10001 to -10999.
 * Query Related errors the fall into the error code range from -20001 to -20999
 * Other errors fall into the error code range from -30001 to -39999.
 */
public enum VobileSyncErrorCode {

    /** Vobile Sync Service has encountered a protocol error while connecting with the server. */
    VobileSyncServiceConnectionProtocolError(-10001),
    /** Vobile Sync Service has encountered a communication error while connecting with the server. */
    VobileSyncServiceConnectionCommunicationError(-10002),
    /** Vobile Sync Service is already in the process of connecting. */
    VobileSyncServiceConnectionOccupied(-10003),
    /** The connection process has reported an incorrect callback, which should never be interpreted. */
    VobileSyncServiceConnectionInconsistentState(-10004),
    /** Vobile Sync Service has encountered an unknown error while connecting. */
    VobileSyncServiceConnectionUnknownError(-10005),
    /** Vobile Sync Service is already connected. */
    VobileSyncServiceAlreadyConnected(-10006),
    /** Vobile Sync Service is not connected in order to perform the action. */
    VobileSyncServiceNotConnected(-10007),
    /** Vobile Sync Service has encountered a protocol error when creating queries. */
    VobileSyncServiceCreateQueryProtocolError(-10008),
    /** Vobile Sync Service has encountered a communication error when creating queries. */
    VobileSyncServiceCreateQueryCommunicationError(-10009),
    /** Vobile Sync Service has encountered an unknown error when creating queries*/
    VobileSyncServiceCreateQueryUnknownError(-10010),
    /** There is already an active query in progress. */
    VobileSyncServiceActiveQueryExists(-10011),
    /** Vobile Sync Service has encoutnered a protocol error while refreshing session.*/
    VobileSyncServiceSessionRefreshProtocolError(-10012),
    /** Vobile Sync Service has encoutnered a communication error while refreshing session.*/
    VobileSyncServiceSessionRefreshCommunicationError(-10013),
    /** Vobile Sync Service has encountered an unknown while refreshing session.*/
    VobileSyncServiceSessionRefreshUnknownError(-10014),
    /** Vobile Sync Service has reached maximum time allowed to connect to server */
    VobileSyncServiceConnectionTimedOut(-10015),
    /** Vobile Sync Service has failed to load hint source */
    VobileSyncServiceLoadHintSourceError(-10016),

    /** Query type is undefined */
    VobileSyncQueryTypeUndefined(-20001),
    /** Query is not ready */
    VobileSyncQueryNotReady(-20002),
    /** Not querying, but a failure has occurred. This error should never be interpreted. */
    VobileSyncQueryIsNotQuerying(-20003),
    /** Captured image not available. */
    VobileSyncQueryImageNotTaken(-20004),
    /** A network error has occcurred. */
    VobileSyncQueryNetworkError(-20005),
    /** Cannot enable level meter for audio. */
    VobileSyncQueryCannotEnableAudioMetering(-20006),
    /** Audio device initialization failed */
    VobileSyncQueryAudioDeviceInitFailed(-20007),
    /** Upload failed */
    VobileSyncQueryUploadFailed(-20008),
    /** Incorrect Type Invocation */
    VobileSyncQueryIncorrectTypeInvocation(-20009),
    /** Getting content failed */
    VobileSyncQueryGetContentFailed(-20010),
    /** No Match Found */
    VobileSyncQueryNoMatch(-20011),
    /** Cannot Load Hint Source */
    VobileSyncQueryCannotLoadHints(-20012),
    /** Query interrupted */
    VobileSyncQueryInterrupted(-20013),
    /** User Cancelled Query */
    VobileSyncQueryUserCancelled(-20014),
    /** Asset is null */
    VobileSyncQueryAssetNull(-20015),
    /** Asset type is not supported */
    VobileSyncQueryAssetTypeNotSupported(-20016),
    /** Asset type does not match query type */
    VobileSyncQueryAssetTypeIncorrect(-20017),
    /** Invalid Operation */
    VobileSyncQueryInvalidOperation(-20018),

    /** Cannot find the configuration URL. */
    VobileSyncConfURLNotFound(-30001),
    /** Failure when parsing configuration file. */
    VobileSyncConfFileParsingError(-30002),
    /** Configuration file's format is not supported. */
    VobileSyncConfVersionError(-30003),
    /** Configuration file's host or port is invalid. */
    VobileSyncConfHostOrPortError(-30004),
    /** Configuration file does not define any query controllers. */
    VobileSyncConfNoQuery(-30005),
    /** Configuration file does not have hint source defined */
    VobileSyncConfHintSourceNotAvailable(-30006),
    /** Configuration file does not support of the specified type of hint source */
    VobileSyncConfInvalidHintSource(-30007);

    /**
     * Codes are negative and grouped by range: -100xx for service and connection, -200xx for
     * queries, -300xx for configuration. Nothing checks for duplicates, so a new constant needs an
     * unused number inside its group's range. The field is public and not final, so an assignment
     * changes the value for every user of that constant.
     */
    public int code;

    /**
     * The code does not follow ordinal(). For example, VobileSyncQueryTypeUndefined has ordinal 16
     * but code -20001. Reordering constants changes ordinals but not codes, so store and compare
     * code, not ordinal.
     */
    private VobileSyncErrorCode(int code) {
        this.code = code;
    }
}
