package org.torrebex.adapter;

/**
 * How an adapter treats the fields of a marked class; {@link org.torrebex.annotation.Configured}
 * defaults to DEFAULT.
 */
public enum AdapterMode {
    DEFAULT
}
