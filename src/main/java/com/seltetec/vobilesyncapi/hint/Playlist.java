package com.seltetec.vobilesyncapi.hint;

import java.util.ArrayList;

/** A fetched live hint playlist: its media sequence number and its segments. */
final class Playlist {
    int sequence;
    ArrayList<Segment> segments;
}
