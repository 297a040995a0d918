/*
 * Wraps one untyped value and hands it back cast to a boxed number, String or byte array; a
 * mismatched getter throws ClassCastException.
 */
package com.brilerix.tidatabase;

public class TiDataValue 
{
    Object value;

    public Byte getByte()
    {
        return (Byte)value;
    }

    public Short getShort()
    {
        return (Short)value;
    }

    public Integer getInt()
    {
        return (Integer)value;
    }

    public Long getLong()
    {
        return (Long)value;
    }

    public String getString()
    {
        return (String)value;
    }

    public byte[] getByteArray()
    {
        return (byte[])value;
    }
}
