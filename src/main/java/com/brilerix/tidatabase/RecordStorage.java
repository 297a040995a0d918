/*
 * Byte-level backing store for a TiDataBase: positioned reads and writes, record-aligned appends,
 * field matching, length and close.
 */
package com.brilerix.tidatabase;

interface RecordStorage 
{
    long writeAt(long pos, byte[] data);

    long append(byte[] data, int recordSize);

    byte[] readAt(long pos, int size);

    byte[] findMatch(long pos, int offset, int recordSize, TiDataField field, Object value);

    void close();

    long getLength();
}
