/*
 * Describes one record column: name, TiDataFieldType code, payload size in bytes, and the position
 * id TiDataBase assigns when given the field list. The factories fix each type's size, and
 * getFullSize adds the 4-byte length prefix of string and byte-array values. TiDataBase sums full
 * sizes into its record size, and TiDataRecord and MappedRecordStorage step over fields with them.
 */
package com.brilerix.tidatabase;

public class TiDataField
{
    private String name;
    private byte type; 
    private int id;
    private int size;

    private TiDataField(String name, byte type, int size)
    {
        this.name = name;
        this.type = type;
        this.size = size;
    }
    
    void setId(int id){
        this.id = id;
    }
    
    int getId(){
        return id;
    }
    
    public String getName() 
    {
        return name;
    }

    public byte getType() 
    {
        return type;
    }
    
    public String getTypeString() 
    {
        return TiDataFieldType.getString(type);
    }
    
    public int getSize() 
    {
        return size;
    }
    
    public int getFullSize()
    {
        int result = this.size;
        
        // createStringField("name", 10) has size 40 and full size 44.
        if(this.type == TiDataFieldType.STRING || this.type == TiDataFieldType.BYTEARRAY)
            result += 4;
        
        return result;
    }
    
    public static TiDataField createByteField(String name)
    { 
        return new TiDataField(name, TiDataFieldType.BYTE, 1);
    }
    
    public static TiDataField createShortField(String name)
    { 
        return new TiDataField(name, TiDataFieldType.SHORT, 2);
    }
    
    public static TiDataField createIntField(String name) 
    { 
        return new TiDataField(name, TiDataFieldType.INT, 4);
    }
    
    public static TiDataField createLongField(String name)
    { 
        return new TiDataField(name, TiDataFieldType.LONG, 8);
    }
    
    public static TiDataField createStringIdField(String name)
    { 
        return new TiDataField(name, TiDataFieldType.STRINGID, 8);
    }
    
    public static TiDataField createStringField(String name, int size)
    { 
        // Reserves 4 bytes per character; TiDataRecord.setValues checks the character count
        // against size/4.
        return new TiDataField(name, TiDataFieldType.STRING, 4*size);
    }
    
    public static TiDataField createByteArrayIdField(String name)
    { 
        return new TiDataField(name, TiDataFieldType.BYTEARRAYID, 8);
    }
    
    public static TiDataField createByteArrayField(String name, int size)
    { 
        return new TiDataField(name, TiDataFieldType.BYTEARRAY, size);
    }
}
