/*
 * Keeps a fixed table of 100000 reusable per-connection agents, each holding a connection, its
 * PID, a sender header and the user id read from that header. The static block fills the table and
 * an idle pool with the same agents; take hands out a pooled agent, get looks one up by the PID's
 * connection id, and reset clears an agent and puts it back in the pool.
 */
package com.brilerix.ticommon.tiutil;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.titrace.TiTracer;

import java.util.concurrent.ConcurrentLinkedQueue;

public class TiConnectionAgent {
	private static final TiTracer tracer = TiTracer.create(TiConnectionAgent.class);
	private static ConcurrentLinkedQueue<TiConnectionAgent> idlePool = new ConcurrentLinkedQueue<TiConnectionAgent>();
    private static TiConnectionAgent[] agents = new TiConnectionAgent[100000]; 
	private long userId;
	private TiConnection connection;
	private TiPID pid;
	private TiHeader fromHeader;
	private TiHeader fpidHeader;
	private final int id;
	
	static{
    	for(int i=0;i<100000;i++) {
    		agents[i] = new TiConnectionAgent(i);
    		idlePool.add(agents[i]);
    	}
    }
	
	TiConnectionAgent(int id) {
		this.id = id;
    }
	
	public static TiConnectionAgent get(TiPID pid) {
		// Indexes the table by connection id, so an id outside 0 to 99999 throws
		// ArrayIndexOutOfBoundsException.
		return agents[pid.getConnectionId()];
    }
	
	public static void reset(TiConnectionAgent agent) {
		if (agent == null) return;
	    agent.reset();
		idlePool.add(agent);
    }
	
	private void reset() {
		this.pid = null;
		this.fpidHeader = null;
		this.userId = -1;
		this.connection = null;
		this.fromHeader = null;
    }

	public void setPID(TiPID pid) {
		this.pid = pid;	
	}
	
    public TiPID getPID() {
	    return pid;
    }

    public TiHeader getFPIDHeader() {
    	if (fpidHeader == null) {
    		// The PID must be set first, and the built header stays cached until reset.
    		this.fpidHeader = new TiHeader((byte) 5, pid.getBytes());
    	}
    	return fpidHeader;
    }
    
	public void setConnection(TiConnection connection) {
		this.connection = connection;	
	}
	
    public TiConnection getConnection() {
	    return connection;
    }

	public void setFromHeader(TiHeader fromHeader) {
		this.fromHeader = fromHeader;
		// The user id is read from the header here, so a null header throws.
		this.userId = this.fromHeader.getLong();
	}
	
    public TiHeader getFromHeader() {
	    return fromHeader;
    }
    
    public long getUserId() {
		return userId;
	}
    
    public int getId() {
		return id;
	}

	public boolean isEmpty() {
		return pid==null;
	}
	
	public static TiConnectionAgent take() {
		if (tracer.InfoAvailable()) tracer.Info("TiConnectionAgent Left: " + idlePool.size());
		
		// Polls, then waits up to 5 ms and tries again until another thread returns an agent; an
		// interrupt is printed and the loop continues.
		while (true) {
			TiConnectionAgent agent = idlePool.poll();
			if (agent != null) return agent;
	
			try {
				synchronized (idlePool) {
					idlePool.wait(5);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	
}
