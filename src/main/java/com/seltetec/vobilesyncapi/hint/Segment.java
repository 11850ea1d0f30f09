package com.seltetec.vobilesyncapi.hint;

/** One entry of a live hint playlist: its URL, its length in seconds and, once saved, its file. */
final class Segment {
    String url;
    float duration;
    String path;
}
