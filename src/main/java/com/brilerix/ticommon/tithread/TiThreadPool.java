/*
 * Starts a fixed number of workers and spreads tasks over them. A task goes to a worker taken from
 * the idle queue, or to a random worker when none is idle; workers add themselves back through
 * recycle once their queue is drained.
 */
package com.brilerix.ticommon.tithread;

import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TiThreadPool {
	private ConcurrentLinkedQueue<TiThread> idleThreads;
	private TiThread[] threads;
	private Random random;
	public static TiThreadPool create(String name, int size){
		return new TiThreadPool(name, size);
	}
	
	private TiThreadPool(String name, int size){
		idleThreads = new ConcurrentLinkedQueue<TiThread>();
		threads = new TiThread[size];
		for(int i = 0; i < size; i++){
			threads[i] = new TiThread(this, name + "-" + i);
			threads[i].start();
			idleThreads.add(threads[i]);
		}
		random  = new Random(System.nanoTime());
	}
	
	public int size(){
		return threads.length;
	}
	
	
	public void addTask(Runnable task){
		nextThread().addTask(task);
	}
	
	private TiThread nextThread(){
		TiThread thread = idleThreads.poll();
		// With 4 workers and none idle, nextInt(4) picks index 0 to 3, and the task waits behind
		// that worker's queue; a pool of size 0 makes nextInt throw IllegalArgumentException.
		return thread == null ? threads[random.nextInt(threads.length)] : thread;
	}
	void recycle(TiThread t){
		idleThreads.add(t);
	}
	public void dispose(){
		for(TiThread thread : threads){
			thread.dispose();
		}
	}
}
