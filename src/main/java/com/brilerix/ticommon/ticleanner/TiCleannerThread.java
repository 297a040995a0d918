/*
 * Daemon thread that disposes registered TiCleannerObjects whose last activity is older than an
 * expire period. The objects sit in a TiLinkedList: add stores each object's node in the object,
 * and alive refreshes the timestamp and moves that node with kick. The run loop inspects only the
 * first node. It sleeps until that entry could have expired, then removes it under the lock and
 * disposes it outside the lock. updateExpireDateTime changes the period and wakes the waiting
 * loop.
 */
package com.brilerix.ticommon.ticleanner;

import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.tiutil.TiLinkedList;
import com.brilerix.ticommon.tiutil.TiLinkedNode;

public class TiCleannerThread extends Thread
{
    private static final TiTracer   logger = TiTracer.create(TiCleannerThread.class);
    
    private long                    expireMillis  = 60000;
    
    private long                    nextWaitMillis;
    
    private TiLinkedList<TiCleannerObject> objects;

    /**
     * The product is computed as an int, so values above 2147483 seconds wrap before being stored.
     */
    public TiCleannerThread(int aExpireSeconds)
    {
        super();        
        setDaemon(true);
        nextWaitMillis = 0;
        expireMillis = aExpireSeconds * 1000;
        objects = new TiLinkedList<TiCleannerObject>();
    }

    /**
     * Keeps the node returned by put in the object, so alive can move it later without searching
     * the list.
     */
    public synchronized void add(TiCleannerObject aObject)
    {
        aObject.setNode(objects.put(aObject));
    }

    protected synchronized void remove(TiLinkedNode<TiCleannerObject> aNode)
    {
        objects.remove(aNode);
    }

    public synchronized void alive(TiCleannerObject aHolder)
    {
        aHolder.update();
        objects.kick(aHolder.getNode());
    }

    @Override
    public void run()
    {
        while (true)
        {
        	TiLinkedNode<TiCleannerObject> holder = objects.getFirst();
            if (holder != null)
            {
                // Sleep until the oldest entry may have expired, at most one expire period
                this.nextWaitMillis = holder.object().expiredRemain(expireMillis);
                // expiredRemain exceeds expireMillis only when lastActive lies in the future, and
                // the cap limits such a wait to one period.
                if (nextWaitMillis > expireMillis)
                    nextWaitMillis = expireMillis;

                if (nextWaitMillis > 0)
                    synchronized (this)
                    {
                        try
                        {
                            // The extra millisecond makes the age strictly greater than the period
                            // on waking: lastActive 0, period 60000 and now 10000 give a remain of
                            // 50000, a wait of 50001 and an age of 60001. A notify can end the
                            // wait early.
                            wait(nextWaitMillis + 1);
                        }
                        catch (InterruptedException e1)
                        {
                            e1.printStackTrace();
                        }
                        // Restarts so the first node and the wait are recomputed, because the list
                        // or the period may have changed while waiting.
                        continue;
                    }
                else
                {
                    boolean expired;
                    synchronized (this)
                    {
                        // Re-read under the lock, because add or alive may have changed the list
                        // since the unlocked read above.
                        holder = objects.getFirst();
                        expired = holder != null && holder.object().isExpired(expireMillis);
                        if (expired)
                            objects.remove(holder);
                    }
                    // dispose runs after this thread's lock is released; its node is already out
                    // of the list, and a false result is logged as RELIVED.
                    if (expired)
                    {
                        try
                        {
                            boolean result = holder.object().dispose();
                            if (logger.DebugAvailable())
                            {                                
                                if (result)
                                    logger.Debug(holder.object().toString() + " is EXPIRED.[EXPIRED]");
                                else
                                    logger.Debug(holder.object().toString() + " is RELIVED.[RELIVED]");
                            }
                        }
                        catch (Exception ex)
                        {   
                            // An exception from onDispose is only logged, and the loop keeps
                            // running.
                            logger.Warn(ex);
                        }
                    }
                }
            }
            else
            {
                synchronized (this)
                {
                    try
                    {
                        // With an empty list the loop waits a full period or until a notify; add
                        // does not notify, so a new object is first checked when this wait ends.
                        wait(expireMillis);
                    }
                    catch (InterruptedException e1)
                    {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    public void updateExpireDateTime(int aExpireSeconds)
    {
        // Written outside the lock, then notify wakes a pending wait so the loop uses the new
        // period.
        this.expireMillis = aExpireSeconds * 1000; 
        synchronized (this)
        {
            notify();
        }
    }

    public String report()
    {
        StringBuffer result = new StringBuffer();
        result.append("Cleanner Objects Count: ");
        result.append(objects.length());
        return result.toString();
    }
}
