/*
 * Stores fixed-size records back to back in a file, so record n starts at byte n times the record
 * size. append adds a record at the last whole-record boundary, readAt and writeAt work at byte
 * positions, and findMatch compares one field of one record with a value and returns the whole
 * record when they are equal. Each method that seeks holds the object's lock from the seek to its
 * read or write, because they all share one file pointer.
 */
package com.brilerix.tidatabase;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Reads and writes go straight to the file, which grows as records are appended.
 */
class FileRecordStorage implements RecordStorage
{
    private RandomAccessFile file;

    public FileRecordStorage(String path)
    {
        try {
            // Mode "rwd" opens the file for reading and writing, creating it when missing, and
            // makes each write of content reach the device before it returns.
            this.file = new RandomAccessFile(path, "rwd");
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException("Cannot open record file: " + path, e);
        }
    }

    @Override
    public synchronized byte[] readAt(long pos, int size)
    {
        // Negative positions, and reads past the end, give nothing.
        if (pos < 0L)
            return null;

        try {
            // When fewer than size bytes remain after pos, readFully throws EOFException, which is
            // an IOException, so the read gives null.
            byte[] result = new byte[size];
            this.file.seek(pos);
            this.file.readFully(result);
            return result;
        } catch (IOException e) {
        }
        return null;
    }

    @Override
    public synchronized long writeAt(long pos, byte[] data)
    {
        try {
            this.file.seek(pos);
            this.file.write(data);
            return data.length;
        } catch (IOException e) {
        }
        return -1L;
    }

    @Override
    public synchronized long append(byte[] data, int recordSize) {
        try {
            // Same rule as MappedRecordStorage: a trailing partial record is overwritten, and the
            // file length is returned when the file ends one record after pos.
            long pos = this.file.length() - this.file.length() % recordSize;
            this.file.seek(pos);
            this.file.write(data);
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
        // Same matching as MappedRecordStorage.findMatch; a slot past the end gives null.
        pos *= recordSize;
        byte[] fieldData = readAt(pos + offset, field.getFullSize());
        if (fieldData == null)
            return null;
        try {
            // ByteBuffer reads big-endian, so numbers in the field are taken high byte first.
            ByteBuffer fieldBuffer = ByteBuffer.wrap(fieldData);
            int byteArraySize;
            // value must have the Java type of the field type (Byte, Short, Integer, Long, String
            // or byte[]), or the cast throws ClassCastException. A field type not listed here
            // gives null.
            switch (field.getType()) {
            case TiDataFieldType.BYTE:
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
                // STRING and BYTEARRAY fields start with a four-byte length. A stored length that
                // differs from the value's length fails before any bytes are compared.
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
        } catch (IOException e) {
        }
        return null;
    }

    @Override
    public void close()
    {
        try
        {
            // After this, readAt, writeAt and append fail on the closed file and give null or -1.
            this.file.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public long getLength()
    {
        // -1 when the length cannot be read.
        try {
            return this.file.length();
        }
        catch (Exception e) {
        }
        return -1L;
    }
}
