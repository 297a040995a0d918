/*
 * Base for objects that a TiCleannerThread disposes after a period with no activity. Each object
 * keeps its last activity time and, through package-private accessors, the list node the thread
 * uses to move or remove it. keepAlive goes through the thread's alive, which calls update to
 * reset the timestamp and moves the node. dispose asks the subclass through onDispose and renews
 * the object if it declines.
 */
package com.brilerix.ticommon.ticleanner;

import com.brilerix.ticommon.tiutil.TiLinkedNode;

public abstract class TiCleannerObject
{
    private TiLinkedNode<TiCleannerObject> node;
    
    private long                           lastActive = 0;
    protected TiCleannerThread             _cleanner  = null;
    
    private boolean                        disposed;
    
    /**
     * Leaves the object unregistered, so keepAlive does nothing until setCleanner is called.
     */
    protected TiCleannerObject()
    {
        _cleanner = null;
        disposed = false;
        lastActive = System.currentTimeMillis();
    }
    
    protected TiCleannerObject(TiCleannerThread aCleanner)
    {
        _cleanner = aCleanner;
        lastActive = System.currentTimeMillis();
        disposed = false;
        _cleanner.add(this);
    }
    
    public void setCleanner(TiCleannerThread aCleanner)
    {
        _cleanner = aCleanner;
        lastActive = System.currentTimeMillis();
        disposed = false;
        _cleanner.add(this);
    }
    
    void setNode(TiLinkedNode<TiCleannerObject> aNode)
    {
        node = aNode;
    }
    
    TiLinkedNode<TiCleannerObject> getNode()
    {
        return node;
    }
    
    protected abstract boolean onDispose();
    
    /**
     * After onDispose has once returned true, later calls return true without calling it again; a
     * false result renews the object instead.
     */
    public synchronized boolean dispose()
    {
        if (disposed == false)
        {
            if (onDispose())
                disposed = true;
            else
                keepAlive();
        }
        return disposed;
    }
    
    public synchronized void keepAlive()
    {
        if (disposed == false && _cleanner != null)
            _cleanner.alive(this);
    }
    
    protected boolean isExpired(long expiredMillis)
    {
        // A lastActive in the future, for example after the clock is set back, counts as expired;
        // otherwise the age must strictly exceed expiredMillis.
        if (lastActive > System.currentTimeMillis() || System.currentTimeMillis() - lastActive > expiredMillis)
            return true;
        return false;
    }
    
    /**
     * Goes negative once the period has passed: lastActive 1000, expiredMillis 500 and now 1700
     * give -200.
     */
    protected long expiredRemain(long expiredMillis)
    {
        return lastActive + expiredMillis - System.currentTimeMillis();
    }
    
    protected void update()
    {
        disposed = false;
        lastActive = System.currentTimeMillis();
    }
    
}
