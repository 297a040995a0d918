/*
 * Package-private storage contract: positional write and read, append, field search, length query
 * and close.
 */
package com.brilerix.tidatabase;

interface DataStorage {
    long write(long position, byte[] buffer);
    long append(byte[] buffer, int size);
    byte[] read(long position, int size);
    byte[] search(long startId, int offset, int size, TiDataField field, Object value);
    void close();
    long getLength();
}
