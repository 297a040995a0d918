/*
 * Stores fixed-size records in one file and does reads, writes and field matching by copying bytes
 * in and out of a buffer mapped over that file. Positions given to readAt and writeAt are byte
 * offsets, while findMatch takes a record number and does the byte arithmetic itself before
 * calling readAt. readAt, writeAt, append and findMatch are synchronized because each moves the
 * one shared buffer position before copying bytes.
 */
package com.brilerix.tidatabase;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * Reads and writes go through a mapping of the file made at open, sized to the file's length at
 * that time and remapped larger when an append runs past its end.
 */
class MappedRecordStorage implements RecordStorage
{
    private RandomAccessFile file;
    private MappedByteBuffer buffer;

    public MappedRecordStorage(String path)
    {
        try {
            // Mode "rwd" opens the file for reading and writing, creating it if absent, and asks
            // that each content update reach the storage device synchronously.
            this.file = new RandomAccessFile(path, "rwd");
            FileChannel channel = this.file.getChannel();
            // The mapping covers exactly the current length, so a new empty file starts with a
            // zero-capacity buffer that only append can enlarge.
            this.buffer = (MappedByteBuffer)channel.map(FileChannel.MapMode.READ_WRITE, 0, this.file.length());
        } catch (FileNotFoundException e) {
            // On failure the exception is only printed, and file and buffer stay null.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized byte[] readAt(long pos, int size)
    {
        // TiDataBase reads at (slot-1)*recordSize, so ids whose index slot is 0 or negative arrive
        // here as negative positions and get null.
        if (pos < 0L)
            return null;

        byte[] result = new byte[size];
        // Buffer positions are int, so byte offsets must stay within the int range.
        this.buffer.position((int)pos);
        this.buffer.get(result);
        return result;
    }

    @Override
    public synchronized long writeAt(long pos, byte[] data)
    {
        this.buffer.position((int)pos);
        this.buffer.put(data);
        // Reports the byte count written, not a position.
        return data.length;
    }

    @Override
    public synchronized long append(byte[] data, int recordSize) {
        try {
            // Rounds the file length down to a whole number of records, so a trailing partial
            // record is overwritten: length 45 with recordSize 20 gives pos 40.
            long pos = this.file.length() - this.file.length() % recordSize;
            // A new mapping from 0 replaces the old one only when the write would pass its
            // capacity.
            if (pos + data.length > this.buffer.capacity())
                this.buffer = this.file.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, pos + data.length);
            this.buffer.position((int)pos);
            this.buffer.put(data);
            // Success means the file now ends exactly one record after pos: pos 40 and recordSize
            // 20 with a length of 60 returns 60, which TiDataBase.insert divides into 1-based slot
            // 3; any other length returns -1.
            return this.file.length() - pos == recordSize ? this.file.length() : -1L;
        }
        catch (IOException e)
        {
        }

        return -1L;
    }

    @Override
    public synchronized byte[] findMatch(long pos, int offset, int recordSize, TiDataField field, Object value)
    {
        byte[] fieldData = new byte[field.getFullSize()];

        // pos arrives as a record number and becomes a byte offset, which readAt below also
        // expects; record 2 with recordSize 52 starts at byte 104, and offset then selects the
        // field within it.
        pos *= recordSize;
        try {
            this.buffer.position((int)pos + offset);
            // Copies the field's full width, including the 4-byte length prefix of string and
            // byte-array fields.
            this.buffer.get(fieldData);
            ByteBuffer fieldBuffer = ByteBuffer.wrap(fieldData);
            int byteArraySize;
            switch (field.getType()) {
            case TiDataFieldType.BYTE:
                // value must be boxed in the type matching the field, or the cast throws
                // ClassCastException.
                if (((Byte)value).byteValue() == fieldData[0])
                    return readAt(pos, recordSize);
                break;
            case TiDataFieldType.SHORT:
                if (((Short)value).shortValue() == fieldBuffer.getShort())
                    return readAt(pos, recordSize);
                break;
            case TiDataFieldType.INT:
                if (((Integer)value).intValue() == fieldBuffer.getInt())
                    return readAt(pos, recordSize);
                break;
            case TiDataFieldType.LONG:
                if (((Long)value).longValue() == fieldBuffer.getLong())
                    return readAt(pos, recordSize);
                break;
            case TiDataFieldType.STRING:
                // The stored length prefix is compared with the UTF-8 length first, so only
                // equal-length contents are compared byte by byte.
                byteArraySize = fieldBuffer.getInt();
                byte[] stringBytes = ((String)value).getBytes("UTF-8");
                if (byteArraySize != stringBytes.length) break;
                byte[] tempData = new byte[byteArraySize];
                fieldBuffer.get(tempData);
                if (Arrays.equals(tempData, stringBytes))
                    return readAt(pos, recordSize);
                break;
            case TiDataFieldType.BYTEARRAY:
                byteArraySize = fieldBuffer.getInt();
                if (byteArraySize != ((byte[])value).length) break;
                byte[] arrayData = new byte[byteArraySize];
                fieldBuffer.get(arrayData);
                if (Arrays.equals(arrayData, (byte[])value))
                    return readAt(pos, recordSize);
                break;
            }
            fieldBuffer.flip();
        } catch (IOException e) {
        }
        // null covers no match, a type code with no case above, and an encoding failure.
        return null;
    }

    @Override
    public void close()
    {
        try
        {
            this.file.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public long getLength()
    {
        try {
            // Read from the file rather than the mapping, so growth from append is included; -1 on
            // any exception.
            return this.file.length();
        }
        catch (Exception e) {
        }
        return -1L;
    }
}
