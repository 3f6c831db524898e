/*
 * Runs queued argument arrays through the subclass's process method on a shared thread pool.
 * enqueue adds to a lock-free queue and calls schedule, which submits a drain task only when the
 * scheduled flag flips from false to true, so one worker never has two drain tasks at once. The
 * task polls until the queue is empty or running is cleared, calls onQueueEmpty when it finds the
 * queue empty, then resets the flag and reschedules if items arrived meanwhile.
 */
package com.zentario.desktop.clip.file;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class QueueWorker
{
	private static final Logger log = LoggerFactory.getLogger(QueueWorker.class);
	ConcurrentLinkedQueue<Object[]> queue;
	boolean running;
	
	/**
	 * Static, so every QueueWorker instance submits its drain tasks to this one cached pool.
	 */
	static ExecutorService executor = Executors.newCachedThreadPool();
	AtomicBoolean scheduled = new AtomicBoolean(false);
	
	public QueueWorker()
	{
		queue = new ConcurrentLinkedQueue<Object[]>();
		running = true;
	}
	
	public abstract void process(Object[] args);
	
	public void onQueueEmpty() throws Exception
	{
	}
	
	protected void enqueue(Object[] args)
	{
		queue.add(args);
		schedule();
	}
	
	protected void schedule()
	{
		// Callers that lose the compareAndSet return at once, because the task already running
		// will poll their item.
		if(running && scheduled.compareAndSet(false, true))
		{
			executor.execute(new Runnable() {

				@Override
				public void run() {
					String name = Thread.currentThread().getName();
					
					try {
						Thread.currentThread().setName(getClass().getSimpleName() + "_" + Integer.toHexString(QueueWorker.this.hashCode()));
						Object[] iter = null;
						while(isRunning()) {
							iter = queue.poll();
							// An empty poll ends the drain after onQueueEmpty; if running is
							// cleared instead, the loop exits without calling onQueueEmpty.
							if(iter == null)
							{
								//notify runner that queue is empty
								onQueueEmpty();
								return;
							}
							process(iter);
							iter = null;
						}
					} catch(Exception ex)
					{
						// An exception from process or onQueueEmpty ends this drain, but the
						// finally block still reschedules if items remain.
						log.error("scan error", ex);
					} finally
					{
						// Cleared before the emptiness check so the schedule call below can win
						// the compareAndSet.
						scheduled.set(false);
						Thread.currentThread().setName(name);
						// what was enqueued after the last poll found the worker still scheduled
						if(!queue.isEmpty())
						{
							schedule();
						}
					}
				}
				
			});
		}
	}
	
	public boolean isRunning()
	{
		return running;
	}
	
	public void setRunning(boolean running)
	{
		this.running = running;
		if(running)
		{
			schedule();
		}
	}

	public ConcurrentLinkedQueue<Object[]> getQueue() {
		return queue;
	}
	
	
}
