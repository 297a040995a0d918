/*
 * Base for objects that a cleaner thread disposes after a period without activity. Each object
 * keeps its own node in the cleaner's list. keepAlive refreshes the object's timestamp through the
 * cleaner, and dispose unlinks the object and then runs the subclass's onDispose.
 */
package com.brilerix.ticommon.ticleaner;

import com.brilerix.ticommon.tiutil.TiLinkedNode;

public abstract class TiCleanerObject {
	private TiLinkedNode<TiCleanerObject> node;
	protected TiCleanerThread _cleaner = null;
	private boolean disposed = false;
	private long lastUpdate = 0;

	protected TiCleanerObject() {
		lastUpdate = System.currentTimeMillis();
	}

	/**
	 * Registers with the cleaner immediately, so cleaner must be non-null here. The no-argument
	 * constructor leaves registration to setCleanner.
	 */
	protected TiCleanerObject(TiCleanerThread cleaner) {
		_cleaner = cleaner;
		lastUpdate = System.currentTimeMillis();
		this.disposed = false;
		this._cleaner.add(this);
	}

	/**
	 * Attaches a cleaner after no-argument construction, clears disposed and adds the object to
	 * the cleaner's list.
	 */
	public void setCleanner(TiCleanerThread cleaner) {
		this._cleaner = cleaner;
		lastUpdate = System.currentTimeMillis();
		this.disposed = false;
		this._cleaner.add(this);
	}

	void setNode(TiLinkedNode<TiCleanerObject> node) {
		this.node = node;
	}

	TiLinkedNode<TiCleanerObject> getNode() {
		return this.node;
	}

	/**
	 * Unlinks the object from the cleaner before calling onDispose. If onDispose returns false,
	 * the object stays undisposed and keepAlive asks the cleaner to refresh it.
	 */
	public synchronized boolean dispose() {
		if (_cleaner != null)
			_cleaner.remove(this.node);

		if (!disposed) {
			if (onDispose())
				disposed = true;
			else
				keepAlive();
		}
		return disposed;
	}

	public synchronized void keepAlive() {
		if (disposed)
			return;
		if (_cleaner != null)
			this._cleaner.alive(this);
	}

	/**
	 * Also returns true when lastUpdate lies ahead of the clock. Example: lastUpdate 1000, now
	 * 62000 and expireTime 60000 give 61000 > 60000, so the object is expired.
	 */
	protected boolean isExpired(long expireTime) {
		return (lastUpdate > System.currentTimeMillis()) ||
				(System.currentTimeMillis() - lastUpdate > expireTime);
	}

	/**
	 * With the numbers above, 60000 + 1000 - 62000 = -1000, so the time is already past.
	 */
	protected long expiredRemain(long expireTime) {
		return expireTime + lastUpdate - System.currentTimeMillis();
	}

	protected void update() {
		this.disposed = false;
		this.lastUpdate = System.currentTimeMillis();
	}

	protected abstract boolean onDispose();

}
