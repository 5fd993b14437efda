/*
 * Task queue that passes every setting to DispatchWorkQueue; the shorter constructors pass 0 for
 * thread counts, queue length and handle time, and a null logger where none is given.
 */
package cat.util;

import cat.io.Logger;

/**
 * <p>Description: 基于DispatchWorkQueue的任务处理队列</p>
 */
public class WorkQueue extends DispatchWorkQueue {
    public WorkQueue(String id,Handlable handler) {
        this(id, handler, 0, 0, 0,0L, null);
    }
    public WorkQueue(String id,Handlable handler,Logger logger) {
        this(id, handler, 0, 0, 0,0L, logger);
    }
    public WorkQueue(String id,Handlable handler,int minThreadCount,int maxThreadCount,Logger logger) {
        this(id, handler, minThreadCount, maxThreadCount, 0,0L, logger);
    }
    public WorkQueue(String id,Handlable handler,int minThreadCount,int maxThreadCount,
    int maxQueueLength,long maxHandleTime,Logger logger){
        super(id,handler,minThreadCount,maxThreadCount,maxQueueLength,maxHandleTime,logger);
    }
}
