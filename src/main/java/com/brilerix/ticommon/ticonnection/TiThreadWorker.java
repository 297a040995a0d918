/*
 * A pool thread that runs TiThreadAgent work from its own queue and announces itself as idle in a
 * queue shared by the pool. When its queue is empty it adds itself to the idle queue and blocks in
 * take. A dispatcher takes it from the idle queue and gives it work through setAgentAndWorkingOn.
 * After each agent the outer loop starts over, so it only re-announces itself once its own queue
 * is empty again. exit clears the flag and queues a no-op agent to unblock take.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.titrace.TiTracer;

import java.util.concurrent.LinkedBlockingQueue;

public class TiThreadWorker extends Thread
{
	private static final TiTracer									logger			= TiTracer.create(TiThreadWorker.class);

	private LinkedBlockingQueue<TiThreadWorker>		idleQueue;
	private boolean																_running;
	private LinkedBlockingQueue<TiThreadAgent>		agentQueue;

	public TiThreadWorker(LinkedBlockingQueue<TiThreadWorker> dispatcher)
	{
		setPriority(Thread.MAX_PRIORITY);
		this.idleQueue = dispatcher;
		_running = true;
		agentQueue = new LinkedBlockingQueue<TiThreadAgent>();
	}

	public void run()
	{
		outer:
		while (true)
		{
			TiThreadAgent agent = null;

			while (_running)
			{
				if (agent == null)
					agent = (TiThreadAgent) agentQueue.poll();

				if (agent != null)
				{
					try
					{
						// An exception here will
						// not stop this thread . . .
						agent.process();
					}
					catch (Exception e)
					{
						// An exception from one agent is logged and the thread goes on with the
						// next.
						logger.Error("TiThreadWorker Exception. Obj: " + agent, e);
					}
					// Jumping to outer resets agent to null so the next one is polled fresh from
					// the queue.
					continue outer;
				}

				// I am alive but not busy.
				idleQueue.add(this);

				try
				{
					agent = (TiThreadAgent) agentQueue.take();
				}
				catch (InterruptedException e)
				{
					logger.Error("TiThreadWorker Exception. Obj: " + agent, e);
				}
			}
			return;
		}
	}

	public void setAgentAndWorkingOn(TiThreadAgent agent)
	{
		if (agent != null)
			agentQueue.add(agent);
		return;
	}

	/**
	 * Exit the main thread loop b/c they are done with us!
	 */
	void exit()
	{
		_running = false;
		// The no-op agent wakes a thread blocked in take, so the loop can see _running is false
		// and return.
		agentQueue.add(new TiThreadAgent()
		{
			public void process()
			{
			}
		});
		return;
	}
}
