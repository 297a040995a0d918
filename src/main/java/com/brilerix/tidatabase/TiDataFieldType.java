/*
 * Byte codes of field types plus a map from code back to constant name, built by reflection and
 * used when printing.
 */
package com.brilerix.tidatabase;

import java.lang.reflect.Field;
import java.util.HashMap;

public class TiDataFieldType
{
    public static final byte BYTE = 1;
    public static final byte SHORT = 2;
    public static final byte INT = 4;
    public static final byte LONG = 8;
    
    // 4 bytes length + n bytes (UTF-8)
    public static final byte STRING = 16;
    public static final byte STRINGID = 32;
    
    // 4 bytes length + n bytes
    public static final byte BYTEARRAY = 64;
    public static final byte BYTEARRAYID = -128;
    
    private static HashMap<Byte, String> namesByType;
    
    static{
        try 
        {
            // Every public field here is a distinct byte constant, so each getByte succeeds and no
            // name overwrites another.
            Field[] fields = Class.forName(TiDataFieldType.class.getCanonicalName()).getFields();
            namesByType = new HashMap<Byte, String>();
            
            for(Field fl:fields)
                namesByType.put(fl.getByte(null), fl.getName());
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
        
    public static String getString(byte type)
    {
        return namesByType.get(type);
    }
}
