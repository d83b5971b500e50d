/*
 * Sends keep-alive bytes for every registered connection from one daemon thread. A priority queue
 * ordered by due time holds one entry per registration, and the thread sleeps until the head is
 * due, removes it, sends outside the lock, then requeues it a fifth of CONNECTION_TIMEOUT later.
 * register wakes the thread to recompute its sleep, and unregister removes entries and clears
 * sending so an entry in flight is not requeued.
 */
package com.norlator.tworkbench.ttman.server.impl.rpc.proto;

import java.io.IOException;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class KeepAliveThread extends Thread {

	private PriorityQueue<KeepAliveData> queue = new PriorityQueue<KeepAliveData>();
	private Lock lock = new ReentrantLock();
	private Condition sendKeepAlive = lock.newCondition();
	/** The entry being sent outside the lock; unregister clears it so it is not requeued. */
	private KeepAliveData sending;

	public KeepAliveThread() {
	
		super("Proto KeepAlive");
		setDaemon(true);
	}
	
	@Override
	public void run() {
		while (true) {
			
			KeepAliveData ka;
			
			lock.lock();
			try {
				
				while (true) {
					// Recomputed after each wake, since register may add an earlier entry or the
					// wait may end early; an empty queue waits Long.MAX_VALUE ns until register
					// signals.
					long duration = timeUntilNextKeepAlive();
					
					if (duration <= 0) {
						break;
					}
					
					sendKeepAlive.awaitNanos(duration);
					
				}

				if (queue.isEmpty()) {
					continue;
				}
				
				ka = queue.remove();
				sending = ka;

			} catch (InterruptedException e) {
				// Interruption, as from shutdown(), ends the thread.
				return;
			} finally {
				lock.unlock();
			}
			
			try {
				// Sent without the lock so a slow write does not block register or unregister; a
				// failed send skips the requeue, sendKeepAlive having already unregistered the
				// connection.
				ka.connection.sendKeepAlive();
				// A 30000 ms timeout, e.g., gives a keep-alive every 6000 ms, several within each
				// read-timeout window.
				ka.nextMessageTime = System.currentTimeMillis() + FullDuplexProtobufRPC.CONNECTION_TIMEOUT / 5;
				lock.lock();
				try {
					if (sending == ka) {
						queue.add(ka);
					}
				} finally {
					lock.unlock();
				}
			} catch (IOException e) {
				// ignore
				FullDuplexProtobufRPC.logger.debug("keep alive failed", e);
			}

		}
	}

	private long timeUntilNextKeepAlive() {
		
		if (queue.isEmpty()) {
			return Long.MAX_VALUE;
		}
		
		KeepAliveData peek = queue.peek();
		
		// Negative when overdue, which makes the send happen at once.
		return TimeUnit.MILLISECONDS.toNanos(peek.nextMessageTime - System.currentTimeMillis());
	}

	public void register(FullDuplexProtobufRPC<?, ?> connection) {
		lock.lock();
		try {
		queue.add(new KeepAliveData(connection));
		sendKeepAlive.signalAll();
		}finally {
			lock.unlock();
		}
	}

	public void unregister(FullDuplexProtobufRPC<?,?> connection) {
		
		lock.lock();
		try {
			if (sending != null && sending.connection == connection) {
				sending = null;
			}
			Iterator<KeepAliveData> it = queue.iterator();
			
			while (it.hasNext()) {
				KeepAliveData conData = it.next();
				
				if (conData.connection == connection) {
					it.remove();
				}
			}
		} finally {
			lock.unlock();
		}
	}

	public void shutdown() {
		interrupt();
	}
}
