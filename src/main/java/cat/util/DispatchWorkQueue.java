package cat.util;

import cat.io.Logger;

/**
 * The work queue of TCPServer and WorkQueue: a PickWorkQueue
 */
public class DispatchWorkQueue extends PickWorkQueue {
	public DispatchWorkQueue(String id, Handlable handler, int minThreadCount,
			int maxThreadCount, int maxQueueLength, long maxHandleTime,
			Logger logger) {
		// Adds no behaviour. Every argument passes unchanged to PickWorkQueue.
		super(id, handler, minThreadCount, maxThreadCount, maxQueueLength, maxHandleTime, logger);
	}
}
