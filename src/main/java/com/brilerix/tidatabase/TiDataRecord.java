/*
 * Holds a record's id and boxed field values, indexed like the base's field list, and converts
 * them to and from the fixed layout TiDataBase stores. That layout is a 4-byte id, then each field
 * at its full size, with strings (UTF-8) and byte arrays written as a 4-byte length, the content
 * and zero padding. TiDataBase creates records, fills them through setValues or load and stores
 * getBytes. The typed getters cast, so each needs the field's matching box type.
 */
package com.brilerix.tidatabase;

import com.brilerix.ticommon.tiutil.TiHelperHex;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class TiDataRecord 
{
    private TiDataBase base;
    private int id = -1;
    private Object[] values;
    /**
     * Written in place of a string whose UTF-8 bytes overflow its field, cut to the field size.
     */
    private final static CharSequence errorMarker = "ERRORLENGTH";
  
    private TiDataRecord(TiDataBase baseFile, int id)
    {
        base = baseFile;
        this.id = id;
        // One entry per field; entries never set stay null.
        this.values = new Object[base.getFields().length];
    }
    
    static TiDataRecord create(TiDataBase base, int id)
    {
        return new TiDataRecord(base, id);
    }
    
    public static TiDataRecord read(TiDataBase base, byte[] data)
    {
        // The 0 id is replaced by the id stored in data.
        TiDataRecord result = new TiDataRecord(base, 0);
        result.load(data);
        return result;
    }
    
    public int getId() 
    {
        return id;
    }

    TiDataBase getBase() 
    {
        return base;
    }
    
    boolean setValues(Object... args)
    {
        int i = 0;
        // Arguments map to fields by position: fewer leave later values null, more than there are
        // fields throw ArrayIndexOutOfBoundsException, and a wrong box type throws
        // ClassCastException.
        for(Object obj:args)
        {
            TiDataField field = base.getFields()[i];
            switch(field.getType())
            {
                case TiDataFieldType.BYTE:
                    values[i] = (Byte)obj;
                    break;
                case TiDataFieldType.SHORT:
                    values[i] = (Short)obj;
                    break;
                case TiDataFieldType.INT:
                    values[i] = (Integer)obj;
                    break;
                case TiDataFieldType.LONG:
                    values[i] = (Long)obj;
                    break;
                case TiDataFieldType.STRING:
                    String str = (String)obj;
                    // Counts characters, not bytes, against size/4, so a field from
                    // createStringField(name, 10) accepts up to 10 characters.
                    if(str.length()>field.getSize()/4) return false;

                    values[i] = str;
                    break;
                case TiDataFieldType.BYTEARRAY:
                    byte[] bytes = (byte[])obj;
                    // Checked by byte count; a longer array makes insert return null.
                    if(bytes.length > field.getSize()) return false;

                    values[i] = bytes;
                    break;
            }

            i++;
        }
        
        return true;
    }
    
    public byte[] getBytes()
    {
        // allocate zero-fills, so padding and skipped null fields read back as zeros, and the
        // array is exactly one record long.
        ByteBuffer byteBuff = ByteBuffer.allocate(base.getFieldsSize());
        byteBuff.putInt(id);
        
        for(int i = 0; i < values.length; i++)
        {
            TiDataField field = base.getFields()[i];
            // A field that setValues left null keeps its zeroed bytes and reads back as 0 or empty.
            if(values[i] == null)
            {
                byteBuff.position(byteBuff.position()+field.getFullSize());
                continue;
            }
            switch(field.getType())
            {
                case TiDataFieldType.BYTE:
                    byteBuff.put((Byte)values[i]);
                    break;
                case TiDataFieldType.SHORT:
                    byteBuff.putShort((Short)values[i]);
                    break;
                case TiDataFieldType.INT:
                    byteBuff.putInt((Integer)values[i]);
                    break;
                case TiDataFieldType.LONG:
                    byteBuff.putLong((Long)values[i]);
                    break;
                case TiDataFieldType.STRING:
                    try 
                    {
                        byte[] bytes = ((String)values[i]).getBytes("UTF-8");
                        // Each string branch advances exactly 4 + size bytes, keeping later fields
                        // at fixed offsets: 3 bytes in a 40-byte field write length 3, the bytes,
                        // then skip 37.
                        if(bytes.length < field.getSize())
                        {
                            byteBuff.putInt(bytes.length);
                            byteBuff.put(bytes);
                            byteBuff.position(byteBuff.position()+(field.getSize()-bytes.length));
                        }
                        else if(bytes.length == field.getSize())
                        {
                            byteBuff.putInt(bytes.length);
                            byteBuff.put(bytes);
                        }
                        else
                        {
                            // Reached through setValue, which skips the length check: a 40-byte
                            // field gets length 11 and the marker, an 8-byte field only its first
                            // 8 characters.
                            int markerLength = Math.min(errorMarker.length(), field.getSize());
                            byteBuff.putInt(markerLength);
                            for(int j = 0; j < markerLength; j++)
                            {
                                byteBuff.put((byte)errorMarker.charAt(j));
                            }
                            byteBuff.position(byteBuff.position()+(field.getSize()-markerLength));
                        }
                    } 
                    catch (UnsupportedEncodingException e) 
                    {
                        return null;
                    }
                    break;
                case TiDataFieldType.BYTEARRAY:
                    byte[] data = (byte[])values[i];
                    if(data.length < field.getSize())
                    {
                        byteBuff.putInt(data.length);
                        byteBuff.put((byte[])values[i]);
                        byteBuff.position(byteBuff.position()+(field.getSize()-data.length));
                    }
                    else if(data.length == field.getSize())
                    {
                        byteBuff.putInt(data.length);
                        byteBuff.put((byte[])values[i]);
                    }
                    else
                    {
                        // An oversized array is stored as empty: length 0 and the whole area left
                        // zero.
                        byteBuff.putInt(0);
                        byteBuff.position(byteBuff.position()+field.getSize());
                    }
                    break;
            }
        }
        
        return byteBuff.array();
    }
    
    void load(byte[] data)
    {
        ByteBuffer byteBuff = ByteBuffer.wrap(data);
        // Replaces whatever id the record was created with.
        id = byteBuff.getInt();
        
        for(int i = 0; i < values.length; i++)
        {
            TiDataField field = base.getFields()[i];
            switch(field.getType())
            {
                case TiDataFieldType.BYTE:
                    values[i] = byteBuff.get();
                    break;
                case TiDataFieldType.SHORT:
                    values[i] = byteBuff.getShort();
                    break;
                case TiDataFieldType.INT:
                    values[i] = byteBuff.getInt();
                    break;
                case TiDataFieldType.LONG:
                    values[i] = byteBuff.getLong();
                    break;
                case TiDataFieldType.STRING:
                    // The length prefix tells how many content bytes to take, and the rest of the
                    // field is skipped as padding; a zeroed field loads as an empty string.
                    byte[] bytes = new byte[byteBuff.getInt()];
                    byteBuff.get(bytes);
                    
                    if(bytes.length < field.getSize())
                    {
                        byteBuff.position(byteBuff.position() + 
                                          (field.getSize() - bytes.length));
                    }
                    
                    try 
                    {
                        values[i] = new String(bytes,"UTF-8");
                    } 
                    catch (UnsupportedEncodingException e) 
                    {
                        values[i] = null;
                    }
                    break;
                case TiDataFieldType.BYTEARRAY:
                    // Same scheme as strings; a zeroed field loads as an empty array.
                    byte[] bytes2 = new byte[byteBuff.getInt()];
                    byteBuff.get(bytes2);
                    
                    if(bytes2.length < field.getSize())
                    {
                        byteBuff.position(byteBuff.position() + 
                                          (field.getSize() - bytes2.length));
                    }
                    values[i] = bytes2;
                    break;
            }
        }
    }

    @Override
    public String toString()
    {
        StringBuffer result = new StringBuffer("TiDataRecord: ");
        result.append(id);
        
        for(int i = 0; i < values.length; i++)
        {
            TiDataField field = base.getFields()[i];
            // Each field is printed on its own CRLF-separated line as name[TYPE]: value, with BYTE
            // and BYTEARRAY values passed through TiHelperHex.getHexString.
            result.append("\r\n");
            result.append(field.getName());
            result.append("[");
            result.append(TiDataFieldType.getString(field.getType()));
            result.append("]: ");
            
            switch(field.getType())
            {
                case TiDataFieldType.BYTE:
                    result.append(TiHelperHex.getHexString(new byte[]{((Byte)values[i]).byteValue()}));
                    break;
                case TiDataFieldType.SHORT:
                    result.append((Short)values[i]);
                    break;
                case TiDataFieldType.INT:
                    result.append((Integer)values[i]);
                    break;
                case TiDataFieldType.LONG:
                    result.append((Long)values[i]);
                    break;
                case TiDataFieldType.STRING:
                    result.append((String)values[i]);
                    break; 
                case TiDataFieldType.BYTEARRAY:
                   result.append(TiHelperHex.getHexString((byte[])values[i]));
                   break; 
            }
        }
        
        result.append("\r\n");
        return result.toString();
    }
    
    public Byte getByte(int field)
    {
        // Returns the stored box; another type throws ClassCastException.
        return ((Byte)values[field]);
    }
    
    public Short getShort(int field)
    {
        return ((Short)values[field]);
    }
    
    public Integer getInteger(int field)
    {
        return ((Integer)values[field]);
    }
    
    public Long getLong(int field)
    {
        return ((Long)values[field]);
    }
    
    public String getString(int field)
    {
        return ((String)values[field]);
    }
    
    public byte[] getByteArray(int field)
    {
        return (byte[])values[field];
    }

    public void setValue(int valueNumber, Object value)
    {
        // No type or size check; getBytes copes with over-long strings and arrays, but a wrong box
        // type throws when the record is encoded.
        values[valueNumber] = value;
    }
    
    public void setValue(TiDataField field, Object value)
    {
        // Uses the index TiDataBase assigned to the field, so the field must come from this
        // record's base.
        values[field.getId()] = value;
    }
}
