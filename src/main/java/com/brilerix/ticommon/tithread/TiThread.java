/*
 * Runs a pool worker that drains its own blocking task queue one task at a time. It logs any
 * exception or error so the loop keeps going, and it puts itself back in the pool's idle queue
 * whenever its queue is empty after a task.
 */
package com.brilerix.ticommon.tithread;

import com.brilerix.ticommon.titrace.TiTracer;

import java.util.concurrent.LinkedBlockingQueue;

public class TiThread extends Thread{

	private static TiTracer tracer = TiTracer.create(TiThread.class);
	private TiThreadPool pool;
	private LinkedBlockingQueue<Runnable> taskQueue;
	private boolean _running;
	public TiThread(TiThreadPool pool, String name){
		
		taskQueue = new LinkedBlockingQueue<Runnable>();
		setPriority(Thread.MAX_PRIORITY);
		setName(name);
		this.pool = pool;
	}
	public void addTask(Runnable task){
		taskQueue.add(task);
	}
	
	/**
	 * take() blocks while the queue is empty, so an idle worker waits without spinning until a
	 * task or the wake-up task from dispose arrives.
	 */
	public void run(){
		_running = true;
		while(_running){
			try {
				Runnable task = taskQueue.take();
				if(task != null){
					task.run();
				}
			} catch(Exception e){
				if(tracer.ErrorAvailable()) tracer.Error(e);
			} catch (Throwable t) {
				if(tracer.ErrorAvailable()) tracer.Error(t);
			}finally{
				// the thread is idle again and can take the next task
				if(_running && taskQueue.isEmpty()){
					pool.recycle(this);
				}
			}
		}
	}
	public void dispose(){
		// The flag is cleared before the wake-up task is queued, so the loop exits after running
		// it and the finally block skips recycling.
		_running = false;
		// wakes the thread blocked in take()
		taskQueue.add(new Runnable() {
			@Override
			public void run() {
			}
		});
	}
}
