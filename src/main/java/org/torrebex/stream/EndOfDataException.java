package org.torrebex.stream;

import java.io.EOFException;

/**
 * Signals that no more data is available.
 */
public final class EndOfDataException extends EOFException {}
