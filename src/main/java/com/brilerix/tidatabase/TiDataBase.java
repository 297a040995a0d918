/*
 * Keeps fixed-size records in a data file through a RecordStorage and maps each record id to a
 * 1-based data slot through a TiDataIndex; slot n starts at byte (n-1)*recordSize. Inserts take
 * the id after the index's highest and fill a freed slot before appending. Deletes mark the id's
 * slot -1, stamp -1 over the stored id and push the slot onto the free list.
 */
package com.brilerix.tidatabase;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Database of fixed-size records.
 *
 * Base files:
 * name - data
 * name.idx - index (record id to data slot)
 *
 * Strings are stored in UTF-8.
 */
public class TiDataBase
{

    // written over the record id of a deleted record
    private static byte[] DELETED_MARK;
    static{
        // Big-endian -1, the same encoding getBytes uses for ids, so a deleted record loads with
        // id -1 and find drops it.
        ByteBuffer b = ByteBuffer.allocate(4);
        b.putInt(-1);
        DELETED_MARK = b.array();
    }
    
    private RecordStorage storage;
    private TiDataField[] fields; 
    private int recordSize;
    private TiDataIndex index;
    
    /**
     * path and name are joined by plain concatenation, so path needs a trailing separator to place
     * the files inside the directory.
     */
    public static synchronized TiDataBase mapped(String path, String name, TiDataField[] fields)
    {
        if(!createDirectory(path))
            return null;
        
        RecordStorage storage = null;
        TiDataIndex index = null;
        
        storage = new MappedRecordStorage(path+name);
        index = TiDataIndex.create(path+name+".idx");
        
        if(storage == null || index == null)
            return null;
        else
            return new TiDataBase(storage, fields, index);
    }
    
    public static synchronized TiDataBase open(String path, String name, TiDataField[] fields)
    {
        if(!createDirectory(path))
            return null;
        
        RecordStorage storage = null;
        TiDataIndex index = null;
        
        try {
            storage = new FileRecordStorage(path+name);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
        index = TiDataIndex.create(path+name+".idx");
        
        if(storage == null || index == null)
            return null;
        else
            return new TiDataBase(storage, fields, index);
    }
    
    private static boolean createDirectory(String path)
    {
        File dircatlog = new File(path);
        
        // mkdirs is tried only when nothing exists at path, and false is returned only if it
        // throws.
        if(!dircatlog.exists()&&!dircatlog.isDirectory())
        {
            try
            {
                dircatlog.mkdirs();
            }
            catch (Exception e)
            {
                if(dircatlog != null)
                    System.out.println(dircatlog.toString());
                e.printStackTrace();
                return false;
            }
        }
        
        return true;
    }
    
    private TiDataBase(RecordStorage s, TiDataField[] fieldList, TiDataIndex idx)
    {
        storage = s;
        index = idx;
        
        this.fields = fieldList;
        // 4 bytes of record id, then the fields
        recordSize = 4;
        for(int i = 0; i < fieldList.length; i++)
        {
            recordSize += this.fields[i].getFullSize();
            // TiDataRecord.setValue(TiDataField, ...) uses this id as the value index. An int
            // field plus createStringField(name, 10) gives recordSize 4+4+44 = 52.
            this.fields[i].setId(i);
        }
    }
    
    public int getMaxRecordId()
    {
        return index.getMaxRecordId();
    }
    
    public TiDataField[] getFields() 
    {
        return fields;
    }
    
    public TiDataField getField(int i) 
    {
        return (i >= 0 && i < fields.length)?fields[i]:null;
    }

    public int getFieldsSize() 
    {
        return recordSize;
    } 
    
    public synchronized void close()
    {
        storage.close();
        index.close();
    }
    
    public synchronized TiDataRecord insert(Object... args) 
    {
        // One past the highest id the index length covers: an index of 24 bytes gives max 3 and
        // new id 4.
        TiDataRecord rec = TiDataRecord.create(this, index.getMaxRecordId()+1);
        // A too-long string or byte array returns null before any slot is taken.
        if(!rec.setValues(args))
            return null;
        
        // Slots are 1-based, so 0 and the -1 "none or error" result both fall through to append.
        int freeSlot = index.takeFreeSlot();
        
        if(freeSlot > 0)
        {
            storage.writeAt((freeSlot-1)*recordSize, rec.getBytes());
            index.setSlot(rec.getId(), freeSlot);    
        }
        else
        {
            long position = storage.append(rec.getBytes(), recordSize);
            // append returns the new file length, so 156 with recordSize 52 is slot 3; its -1
            // failure leaves a remainder and no slot is recorded.
            if(position % recordSize == 0)
            {
                int tdbPos = (int)(position/recordSize);
                index.setSlot(rec.getId(), tdbPos);
            }
        }
        
        return rec;
    }
    
    public synchronized void update(TiDataRecord record)
    {
        // Only records of this base are written, and a slot of 0, -1 or -2 means no live record,
        // so nothing is written.
        if(record.getBase() == this)
        {
            int pos = index.getSlot(record.getId());
            
            if(pos > 0)
                storage.writeAt((pos-1)*recordSize, record.getBytes());
        }
    }
    
    public synchronized void delete(int id)
    {
        int pos = index.getSlot(id);
        
        if(pos > 0)
        {
            // The freed slot is pushed last, so the next insert reuses it; only the record's id
            // bytes are overwritten.
            index.setSlot(id, -1);
            storage.writeAt((pos-1)*recordSize,DELETED_MARK);
            index.addFreeSlot(pos);
        }
    }
    
    public synchronized void delete(TiDataRecord record)
    {
        delete(record.getId());
    }
    
    public synchronized ArrayList<TiDataRecord> find(int fieldId, Object value)
    {
        // scans the data file from the end
        ArrayList<TiDataRecord> result = new ArrayList<TiDataRecord>();
        
        // Byte offset of each field within a record, starting after the 4-byte id; TiDataField has
        // no equals override, so the match is by reference to fields[fieldId].
        int index = 4;
        for(TiDataField f:fields){
            if(f.equals(fields[fieldId]))
            {
                // Walks record numbers from the last whole record down to 0, so results come in
                // descending storage order.
                for(long i = storage.getLength()/recordSize - 1; i >= 0; i-- )
                {
                    TiDataRecord rec = findRecordAt(i, index, f, value);
                    if(rec == null)
                        continue;
                    
                    if(rec.getId() == -1)
                        continue;
                    
                    result.add(rec);
                }    
            }
            
            index += f.getFullSize();
        }
        
        return result;
    }
    
    public synchronized ArrayList<TiDataRecord> readAll()
    {
        return this.readAscArray(1, this.index.getMaxRecordId());
    }
    
    public synchronized ArrayList<TiDataRecord> readAllDesc()
    {
        return this.readDescArray(this.index.getMaxRecordId(), this.index.getMaxRecordId());
    }
    
    public synchronized ArrayList<TiDataRecord> readAscArray(int idStart, int size)
    {
        int max = this.getMaxRecordId();
        ArrayList<TiDataRecord> result = new ArrayList<TiDataRecord>();

        if(idStart < 1)
            return result;

        int pos;
        TiDataRecord record;
        // Slots 0 and -1 are skipped without counting toward size, and -2 ends the walk; with ids
        // 1-5 and 3 deleted, readAscArray(2, 2) returns ids 2 and 4.
        while(result.size() < size && idStart <= this.index.getMaxRecordId())
        {
            pos = this.index.getSlot(idStart);
            if(pos > 0){
                record = this.readRecordAt(pos-1);
                if(record != null)
                    result.add(record);
            }
            else if(pos == -2)
            {
                // Не бесконечный цикл: ошибка чтения индекса
                return result;
            }

            idStart++;
            if(idStart > max)
                break;
        }

        return result;
    }
    
    public synchronized ArrayList<TiDataRecord> readDescArray(int idStart, int size)
    {
        ArrayList<TiDataRecord> result = new ArrayList<TiDataRecord>();
        
        if(idStart < 1)
            return result;

        int pos;
        TiDataRecord record;
        while(result.size() < size)
        {
            pos = this.index.getSlot(idStart);
            if(pos > 0){
                record = this.readRecordAt(pos-1);
                if(record != null)
                    result.add(record);
            }
            else if(pos == -2)
            {
                // ошибка чтения индекса
                return result;
            }

            // Stops after id 1; readDescArray(5, 2) with 4 deleted returns ids 5 and 3.
            idStart--;
            if(idStart <= 0)
                break;
        }

        return result;
    }
    
    public synchronized TiDataRecord readRecord(int id)
    {
        int tdbPos = index.getSlot(id);
        // Slot 0 (unknown id) or -1 (deleted) gives a negative position, which
        // MappedRecordStorage.readAt answers with null.
        return readRecordAt(tdbPos-1);
    }
    
    /**
     * id here is a 0-based slot number; the record's real id comes from its first 4 stored bytes
     * during load.
     */
    private synchronized TiDataRecord readRecordAt(int id)
    {
        byte[] recordInBytes = storage.readAt(id*recordSize, recordSize);
        if(recordInBytes == null)
            return null;
        
        TiDataRecord record = TiDataRecord.create(this, -1);
        record.load(recordInBytes);
        
        return record;
    }
    
    private synchronized TiDataRecord findRecordAt(long pos, int offset, TiDataField field, Object value)
    {
        // pos is a record number; findMatch returns the whole record only when the field at offset
        // equals value.
        byte[] recordInBytes = storage.findMatch(pos, offset, recordSize, field, value);
        if(recordInBytes == null)
            return null;
        
        TiDataRecord record = TiDataRecord.create(this, -1);
        record.load(recordInBytes);
        
        return record;
    }
    
    public static void deleteDB(String path, String name)
    {
        File bdfile = new File(path+name);
        if(bdfile.exists())
        {
            bdfile.delete();
        }
        
        File idxfile = new File(path+name+".idx");
        if(idxfile.exists())
        {
            idxfile.delete();
        }
    }
}
