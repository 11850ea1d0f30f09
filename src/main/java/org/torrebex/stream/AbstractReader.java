package org.torrebex.stream;

abstract class AbstractReader implements ByteSource {
    /** Count of bytes consumed from the stream. */
    private int position = 0;

    /**
     * There is no bounds check here. Position only grows and counts all bytes consumed.
     */
    protected final void advance(int offset) {
        position += offset;
    }

    protected final void advance() {
        position += 1;
    }

}
