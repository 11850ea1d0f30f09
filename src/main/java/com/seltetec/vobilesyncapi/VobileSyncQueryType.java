package com.seltetec.vobilesyncapi;

/**
 * The kinds of query the SDK runs. The order matters: BaseQuery.isValidType accepts the range from
 * Image to AudioUsingHints, so NotDefined (the default) stays in front of it.
 */
public enum VobileSyncQueryType {
    VobileSyncQueryTypeNotDefined,
    VobileSyncQueryTypeImage,
    VobileSyncQueryTypeVideo,
    VobileSyncQueryTypeAudio,
    VobileSyncQueryTypeVideoAndAudio,
    VobileSyncQueryTypeAudioUsingHints
}
