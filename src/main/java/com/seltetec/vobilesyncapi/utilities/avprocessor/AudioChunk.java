/*
 * Byte buffer of PCM audio with a timestamp. A fixed-capacity chunk gathers smaller chunks through
 * hasRoom and append, copy snapshots its filled part, and reset rewinds it for reuse.
 */
package com.seltetec.vobilesyncapi.utilities.avprocessor;

/** A buffer for audio samples. Not thread safe. */
public final class AudioChunk
{
    long timestamp;

    byte[] data;

    int length;

    private int offset;

    AudioChunk()
    {
    }

    AudioChunk(int capacity)
    {
        data = new byte[capacity];
        offset = 0;
        length = 0;
    }

    /**
     * @return {@code true} iff buffer has room to accommodate
     * {@code count} bytes
     */
    final boolean hasRoom(int count)
    {
        return (offset + count <= data.length);
    }

    final void append(AudioChunk source)
    {
        // A chunk built with the no-argument constructor has null data, so append does nothing on
        // it.
        if (data != null)
        {
            // Copies source.length bytes at the current offset, so callers must check hasRoom
            // first or arraycopy throws.
            System.arraycopy(source.data, 0, data, offset,
                    source.length);
            offset += source.length;
            length = offset;
            // The merged chunk takes the timestamp of the last chunk appended to it.
            timestamp = source.timestamp;
        }
    }

    final AudioChunk copy()
    {
        AudioChunk theCopy = new AudioChunk();
        byte[] theDump = new byte[length];
        System.arraycopy(data, 0, theDump, 0, theDump.length);
        theCopy.data = theDump;
        theCopy.length = length;
        theCopy.timestamp = timestamp;
        theCopy.offset = offset;
        return theCopy;
    }

    final void reset()
    {
        offset = 0;
        length = 0;
    }

}
