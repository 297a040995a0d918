/*
 * Keeps the data slot of each record id and a stack of freed slots in one file of 4-byte ints. Id
 * n's slot sits at n*8-4 and the n-th free slot at n*8, so the tables interleave in 8-byte cells,
 * with the free count at 0. The highest id is the file length divided by 8. All methods are
 * synchronized because each seeks the one shared file pointer.
 */
package com.brilerix.tidatabase;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

//  index description:
//      pos 0 - 4 byte - free slot count
//      pos id*8-4 - 4 byte - data slot of record id
//      pos n*8 - 4 byte - n-th free slot
// 
//  slot pos:
//      -1 - id slot is deleted
//      -2 - read error
//      0 - empty

public class TiDataIndex 
{
    private RandomAccessFile file;
    
    static TiDataIndex create(String path)
    {
        try
        {
            return new TiDataIndex(path);
        } 
        catch (FileNotFoundException ex) 
        {
            return null;
        }
    }
    
    private TiDataIndex(String path) throws FileNotFoundException 
    {
        file = new RandomAccessFile(path, "rwd");
    }
    
    synchronized boolean setSlot(int id, int tdbPos)
    {
        try 
        {
            if(id > getMaxRecordId())
            {
                // Zeroing the free-list cell past the id extends the file to id*8+4 bytes, so
                // length/8 then equals id: setSlot(1, 1) on an empty file leaves 12 bytes and max
                // id 1.
                file.seek(id*8);
                file.writeInt(0);
            }
            
            file.seek((id*8)-4);
            file.writeInt(tdbPos);
            
            return true;
        }
        catch (IOException ex) 
        {
            return false;
        }
    }
    
    synchronized int getSlot(int id)
    {
        if(id == 0)
            return 0;
        
        if(id < 0)
            return -1;
        
        try 
        {
            file.seek((id*8)-4);
            
            return file.readInt();
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
            // An id past the file end hits end of file and returns -2, which the readers treat as
            // a stop.
            return -2;
        }
    }
    
    synchronized boolean addFreeSlot(int slotPos)
    {
        try 
        {
            file.seek(0);
            int freeCount = file.readInt()+1;
            
            file.seek(0);
            file.writeInt(freeCount);
            // Push: a count of 2 becomes 3 and the slot is written at byte 24.
            file.seek(freeCount*8);
            file.writeInt(slotPos);
            
            return true;
        } 
        catch (IOException ex) 
        {
            return false;
        }
    }
    
    synchronized int takeFreeSlot()
    {
        int freeCount = getFreeCount();
        
        if(freeCount > 0)
        {
            try 
            {
                // Pops the most recently pushed slot and zeroes its cell.
                file.seek(freeCount*8);
                int freeSlotNumber = file.readInt();

                file.seek(freeCount*8);
                file.writeInt(0);

                file.seek(0);
                file.writeInt(freeCount-1);

                return freeSlotNumber;
            } 
            catch (IOException ex) 
            {
                return -1;
            }
        }
        else
        {
            return -1;
        }
    }

    synchronized int getFreeCount() 
    {
        try 
        {
            file.seek(0);
            return file.readInt();
        } 
        catch (IOException ex) 
        {
            // An empty index has no count to read, so -1 comes back and takeFreeSlot reports no
            // free slot.
            return -1;
        }
    }

    synchronized int getMaxRecordId() 
    {
        try 
        {
            int result = ((int)file.length())/8;
            return result>=0?result:0;
        } 
        catch (IOException ex) 
        {
            return 0;
        }
    }
    
    synchronized void close()
    {
        try 
        {
            file.close();
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
    }
}
