/*
 * A non-blocking TCP server that listens on one or more addresses with one selector thread and two
 * dispatch work queues. The selector thread sends accepted sockets and readable connections to the
 * read queue, and connections with pending output to the write queue. The read queue's handler
 * checks the peer IP and wraps the socket in a TCPRequest. If the event handler agrees, it records
 * the request and registers it back with the selector; later jobs on the same queue read data and
 * call onRead. The readings and writings sets keep each request in at most one pending job per
 * queue. A timer closes connections idle longer than maxLinkIdleTime.
 */
package cat.net;

import cat.io.Logger;
import cat.util.DispatchWorkQueue;
import cat.util.Entity;
import cat.util.Handlable;
import cat.util.Mapping;
import cat.util.ServerLifeEventHandler;
import cat.util.StringList;
import cat.util.Strings;
import cat.util.ThreadLifeEventHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 多端口tcp服务器实现。
 */
public class TCPServer extends Entity {
    /**
     * Zero or less makes start bind with the platform default backlog; a change only takes effect
     * on the next start.
     */
    private int backlog = 0;

    private TCPServerEventHandler eventHandler;

    /**
     * Milliseconds without activity before the timer closes a connection; zero or less turns the
     * idle check off.
     */
    private long maxLinkIdleTime = 0;

    /**
     * When false, verifyAddress accepts every peer regardless of validIP and invalidIP.
     */
    private boolean ipCheck = false;

    private IPChecker validIP;

    private IPChecker invalidIP;

    private InetSocketAddress[] serviceAddrs;

    private Logger logger;

    /**
     * Non-null means the server is running; start and stop use it as their guard.
     */
    private ServerSocketChannel[] sscs = null;

    private Selector selector;

    private Timer activeCheckTimer = null;

    /**
     * Requests queued on or being handled by rwq. The selector thread adds to it and ReadHandler
     * removes from it, always under this set's lock.
     */
    private Set readings;

    /**
     * Same role as readings, for wwq and WriteHandler.
     */
    private Set writings;

    /**
     * Accepted connections, guarded by locking on the list itself; getRequests hands out
     * snapshots.
     */
    private LinkedList requests;

    /**
     * Highest size that requests has reached, updated while its lock is held.
     */
    private int peakRequestCount = 0;

    private int totalAcceptCount = 0;

    private int totalRefuseCount = 0;

    private SelectorThread selectorThread;

    /**
     * Carries two kinds of work: raw SocketChannels from processAccept and TCPRequests ready to
     * read. ReadHandler tells them apart by type.
     */
    private DispatchWorkQueue rwq;

    private DispatchWorkQueue wwq;

    /**
     * A null or empty IP binds the wildcard address on the given port.
     */
    public TCPServer(String id, String serviceIP, int servicePort, TCPServerEventHandler eventHandler, Logger logger) throws IOException {
        InetSocketAddress isa;
        if (serviceIP == null || serviceIP.equals("")) {
            isa = new InetSocketAddress(servicePort);
        } else {
            isa = new InetSocketAddress(serviceIP, servicePort);
        }
        init(id, new InetSocketAddress[] { isa }, 0, eventHandler, logger);
    }

    /**
     * Binds every port on the wildcard address with the default backlog.
     */
    public TCPServer(String id, int[] servicePorts, TCPServerEventHandler eventHandler, Logger logger) throws IOException {
        InetSocketAddress[] isas = new InetSocketAddress[servicePorts.length];
        for (int i = 0; i < isas.length; i++) {
            isas[i] = new InetSocketAddress(servicePorts[i]);
        }
        init(id, isas, 0, eventHandler, logger);
    }

    public TCPServer(String id, InetSocketAddress[] serviceAddrs, int backlog, TCPServerEventHandler eventHandler, Logger logger) throws IOException {
        init(id, serviceAddrs, backlog, eventHandler, logger);
    }

    /**
     * Empty id, wildcard address, and a default Logger because the null logger is replaced in
     * setLogger.
     */
    public TCPServer(int servicePort, TCPServerEventHandler eventHandler) throws IOException {
        this("", "", servicePort, eventHandler, null);
    }

    /**
     * Rejects a null or empty address list, so a server always has at least one address to bind.
     */
    private void init(String id, InetSocketAddress[] serviceAddrs, int backlog, TCPServerEventHandler eventHandler, Logger logger) throws IOException {
        if (serviceAddrs == null || serviceAddrs.length == 0) {
            throw new IOException("no service addrs!");
        }
        this.serviceAddrs = serviceAddrs;
        setId(id);
        setBacklog(backlog);
        // onAttach runs here, before the sets, the request list and the queues exist, so a handler
        // must not use them inside onAttach.
        setEventHandler(eventHandler);
        // This runs before the queues are created, so the forwarding in setLogger skips them here.
        setLogger(logger);
        readings = new HashSet();
        writings = new HashSet();
        requests = new LinkedList();
        rwq = new DispatchWorkQueue(id, new ReadHandler(), 3, 10, 0, 0, logger);
        wwq = new DispatchWorkQueue(id, new WriteHandler(), 3, 10, 0, 0, logger);
    }

    /**
     * Synchronized with stop; a second call while running returns without doing anything.
     */
    public synchronized void start() throws IOException {
        if (sscs != null) {
            return;
        }

        try {
            // A failing hook is reported but does not stop startup.
            onStarting();
        } catch (Throwable t) {
            processError(null, "onStarting error!", t);
        }

        selector = Selector.open();

        // Each address is bound on its own. A bind failure closes that channel, reports it and
        // goes on, leaving a null slot, so the server can run on the remaining ports.
        ServerSocketChannel[] scs = new ServerSocketChannel[serviceAddrs.length];
        for (int i = 0; i < serviceAddrs.length; i++) {
            ServerSocketChannel sc = ServerSocketChannel.open();
            try {
                if (backlog > 0) {
                    sc.socket().bind(serviceAddrs[i], backlog);
                } else {
                    sc.socket().bind(serviceAddrs[i]);
                }
                sc.configureBlocking(false);
                sc.register(selector, SelectionKey.OP_ACCEPT);
                scs[i] = sc;
            } catch (Exception e) {
                sc.close();
                processError(null, new StringBuffer("open server socket error! [").append(serviceAddrs[i]).append("]").toString(), e);
            }
        }
        sscs = scs;

        // Queues start before the selector thread so the first accepted socket already has
        // somewhere to go.
        rwq.start();
        wwq.start();

        selectorThread = new SelectorThread(new StringBuffer(super.toString()).append(".Selector").toString());
        // The lock is held before the thread starts, and the thread's run blocks on the same
        // monitor until wait releases it. This way its notifyAll cannot fire before the wait
        // begins. Startup waits up to 20 seconds for the thread's onThreadStart hook.
        synchronized (selectorThread) {
            selectorThread.start();
            try {
                selectorThread.wait(20000);
            } catch (InterruptedException ee) {
            }
        }

        // The idle check first runs 60 seconds after start and then every 60 seconds.
        activeCheckTimer = new Timer();
        activeCheckTimer.schedule(new ActiveCheckTask(), 60000, 60000);

        try {
            onStarted();
        } catch (Throwable t) {
            processError(null, "onStarted error!", t);
        }
    }

    public synchronized void stop() throws IOException {
        if (sscs == null) {
            return;
        }

        // The timer is cancelled first so it cannot close requests while the rest of the teardown
        // runs.
        activeCheckTimer.cancel();

        try {
            onStopping();
        } catch (Throwable t) {
            processError(null, "onStopping error!", t);
        }

        // toExit ends the loop on its next check, and the interrupt cuts short a pending sleep.
        // join then makes sure the selector queues no more work before the queues stop.
        selectorThread.toExit = true;
        selectorThread.interrupt();

        try {
            selectorThread.join();
        } catch (InterruptedException e) {
        }

        rwq.stop();
        wwq.stop();

        // Works on a snapshot; closeRequest reports close errors instead of throwing, so every
        // request gets its close attempt.
        TCPRequest[] reqs = getRequests();
        for (int i = 0; i < reqs.length; i++) {
            closeRequest(reqs[i]);
        }
        synchronized (requests) {
            requests.clear();
        }

        // The finally block clears the running state and fires onStopped even if closing the
        // selector throws.
        try {
            for (int i = 0; i < sscs.length; i++) {
                try {
                    sscs[i].close();
                } catch (Exception e) {
                    logger.error(new StringBuffer("close server socket error! [").append(sscs[i]).append("]").toString(), e);
                }
            }
            selector.close();
        } finally {
            // 防止stop多次调用
            sscs = null;
            selector = null;

            try {
                onStopped();
            } catch (Throwable t) {
                processError(null, "onStopped error!", t);
            }
        }
    }

    public DispatchWorkQueue getReadWorkQueue() {
        return rwq;
    }

    public DispatchWorkQueue getWriteWorkQueue() {
        return wwq;
    }

    /**
     * 返回服务器端口的接链数最大备份.
     * 
     * @return int
     */
    public int getBacklog() {
        return backlog;
    }

    /**
     * 设置服务器端口的接链数最大备份.
     * 
     * @param backlog
     *            服务器端口的接链数最大备份
     */
    public void setBacklog(int backlog) {
        // Only read when start binds, so a change while running has no effect until restart.
        this.backlog = backlog;
    }

    /**
     * 设置事件处理器。
     * 
     * @param eventHandler
     */
    public void setEventHandler(TCPServerEventHandler eventHandler) {
        // onAttach is called on every non-null assignment, including reassigning the same handler.
        this.eventHandler = eventHandler;
        if (eventHandler != null) {
            eventHandler.onAttach(this);
        }
    }

    public TCPServerEventHandler getEventHandler() {
        return eventHandler;
    }

    /**
     * 服务器是否检查客户端的ip地址。
     * 
     * @return
     */
    public boolean isIpCheck() {
        return ipCheck;
    }

    public void setIpCheck(boolean ipCheck) {
        this.ipCheck = ipCheck;
    }

    /**
     * 返回合法的ip地址列表。
     * 
     * @return
     */
    public IPChecker getValidIP() {
        return validIP;
    }

    /**
     * 设置合法的ip地址列表。
     * 
     * @param validIP
     *            合法的ip地址列表
     */
    public void setValidIP(IPChecker validIP) {
        this.validIP = validIP;
    }

    /**
     * 返回非法的ip地址列表。
     * 
     * @return
     */
    public IPChecker getInvalidIP() {
        return invalidIP;
    }

    /**
     * 设置非法的ip地址列表。
     * 
     * @param invalidIP
     *            非法的ip地址列表
     */
    public void setInvalidIP(IPChecker invalidIP) {
        this.invalidIP = invalidIP;
    }

    /**
     * @return the serviceAddr
     */
    public InetSocketAddress[] getServiceAddr() {
        return serviceAddrs;
    }

    /**
     * 返回日志记录器。
     * 
     * @return
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     * 设置日志记录器。
     * 
     * @param logger
     */
    public void setLogger(Logger logger) {
        // A null logger is replaced with a default Logger, so logger is never null after
        // construction. Queues that already exist get the new logger too.
        if (logger == null) {
            this.logger = new Logger();
        } else {
            this.logger = logger;
        }
        if (rwq != null) {
            rwq.setLogger(this.logger);
        }
        if (wwq != null) {
            wwq.setLogger(this.logger);
        }
    }

    /**
     * 返回下一次读，写最大的空闲时间,超过些值后连接将被关掉.
     * 
     * @return long
     */
    public long getMaxLinkIdleTime() {
        return maxLinkIdleTime;
    }

    /**
     * 设置读，写最大的空闲时间,超过些值后连接将被关掉.
     * 
     * @param maxIdleTime
     *            读，写最大的空闲时间
     */
    public void setMaxLinkIdleTime(long maxIdleTime) {
        this.maxLinkIdleTime = maxIdleTime;
    }

    /**
     * 返回当前在线连接请求。
     * 
     * @return
     */
    public TCPRequest[] getRequests() {
        // Copies under the lock so callers can iterate without holding it while requests come and
        // go.
        synchronized (requests) {
            TCPRequest[] rs = new TCPRequest[requests.size()];
            requests.toArray(rs);
            return rs;
        }
    }

    public void setName(String name) {
        super.setName(name);
    }

    public String toString() {
        // Appends every service address, joined with ";".
        return new StringBuffer(super.toString()).append(" [").append(Strings.join(serviceAddrs, ";")).append("]").toString();
    }

    /**
     * 从请求列表中删除一个请求。
     * 
     * @param request
     */
    protected void removeRequest(TCPRequest request) {
        synchronized (requests) {
            requests.remove(request);
        }
    }

    /**
     * 关闭一个需求。
     * 
     * @param request
     */
    protected void closeRequest(TCPRequest request) {
        // Null is ignored, and errors from close go to processError, so teardown loops keep going.
        if (request != null) {
            try {
                request.close();
            } catch (Throwable t) {
                processError(request, "close request error!", t);
            }
        }
    }

    /**
     * 验证网络地址。
     * 
     * @param isa
     * @return
     */
    protected boolean verifyAddress(InetSocketAddress isa) {
        if (ipCheck) {
            String ip = isa.getAddress().getHostAddress();
            if (ip.startsWith("127.0.0.")) {
                return true;
            }
            if (invalidIP != null && !invalidIP.isEmpty() && invalidIP.check(ip)) {
                return false;
            }
            if (validIP != null && !validIP.isEmpty()) {
                return validIP.check(ip);
            }
        }
        return true;
    }

    /**
     * Selector线程处理接链请求。
     */
    protected boolean processAccept(ServerSocketChannel sc) {
        // Runs on the selector thread and does no checks itself. It only queues the socket, and
        // ReadHandler does the verification. A non-blocking accept can return null when no
        // connection is pending. The method always returns true, so the selector treats the round
        // as busy.
        try {
            SocketChannel sock = sc.accept();
            if (sock != null) {
                // A full or refusing read queue counts the socket as refused, logs it and closes
                // it at once.
                if (!rwq.add(sock)) {
                    totalRefuseCount++;
                    logger.warn(new StringBuffer().append(this).append(" rejested! [").append(sock.socket().getRemoteSocketAddress()).append("]").toString());
                    sock.close();
                }
            }
        } catch (Throwable t) {
            processError(null, "accept error!", t);
        }
        return true;
    }

    /**
     * Selector线程处理连接读。
     */
    protected boolean processRead(TCPRequest request) {
        // Returns true when no read job was pending, even if rwq refused the request. A refused
        // request is not marked, so a later select round can try again. Returns false when a job
        // is already pending.
        synchronized (readings) {
            if (!readings.contains(request)) {
                if (rwq.add(request)) {
                    readings.add(request);
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Selector线程处理连接写。
     */
    protected boolean processWrite(TCPRequest request) {
        // Acts only when the request has outgoing data, with the same one-pending-job rule as
        // processRead.
        if (request.writableDataLength() > 0) {
            synchronized (writings) {
                if (!writings.contains(request)) {
                    if (wwq.add(request)) {
                        writings.add(request);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * 处理服务器异常。
     * 
     * @param request
     * @param msg
     * @param e
     */
    protected void processError(TCPRequest request, String msg, Throwable e) {
        // Never throws. If onError itself fails, both the original error and the handler's failure
        // are logged.
        try {
            onError(request, msg, e);
        } catch (Throwable t) {
            String s = request == null ? msg : new StringBuffer(String.valueOf(msg)).append(" [").append(request).append("]").toString();
            logger.error(s, e);
            logger.error(new StringBuffer().append(this).append(" handle exception error!").toString(), t);
        }
    }

    /**
     * Wraps onDisconnect so an exception from the handler is reported instead of thrown to the
     * caller.
     */
    protected void processDisconnect(TCPRequest request) {
        try {
            onDisconnect(request);
        } catch (Throwable t) {
            processError(request, "onDisconnect error!", t);
        }
    }

    protected void onThreadStart() throws Exception {
        // The event handler takes precedence; a subclass implementing the interface is used only
        // when the handler does not. The other lifecycle hooks below follow the same rule.
        if (eventHandler instanceof ThreadLifeEventHandler) {
            ((ThreadLifeEventHandler) eventHandler).onThreadStart();
        } else {
            if (this instanceof ThreadLifeEventHandler) {
                ((ThreadLifeEventHandler) this).onThreadStart();
            }
        }
    }

    protected void onThreadEnd() throws Exception {
        if (eventHandler instanceof ThreadLifeEventHandler) {
            ((ThreadLifeEventHandler) eventHandler).onThreadEnd();
        } else {
            if (this instanceof ThreadLifeEventHandler) {
                ((ThreadLifeEventHandler) this).onThreadEnd();
            }
        }
    }

    protected void onStarting() throws Exception {
        if (eventHandler instanceof ServerLifeEventHandler) {
            ((ServerLifeEventHandler) eventHandler).onStarting(this);
        } else {
            if (this instanceof ServerLifeEventHandler) {
                ((ServerLifeEventHandler) this).onStarting(this);
            }
        }
    }

    protected void onStarted() throws Exception {
        if (eventHandler instanceof ServerLifeEventHandler) {
            ((ServerLifeEventHandler) eventHandler).onStarted(this);
        } else {
            if (this instanceof ServerLifeEventHandler) {
                ((ServerLifeEventHandler) this).onStarted(this);
            }
        }
    }

    protected void onStopping() throws Exception {
        if (eventHandler instanceof ServerLifeEventHandler) {
            ((ServerLifeEventHandler) eventHandler).onStopping(this);
        } else {
            if (this instanceof ServerLifeEventHandler) {
                ((ServerLifeEventHandler) this).onStopping(this);
            }
        }
    }

    protected void onStopped() throws Exception {
        if (eventHandler instanceof ServerLifeEventHandler) {
            ((ServerLifeEventHandler) eventHandler).onStopped(this);
        } else {
            if (this instanceof ServerLifeEventHandler) {
                ((ServerLifeEventHandler) this).onStopped(this);
            }
        }
    }

    /**
     * 连接到来处理。
     * 
     * @param request
     * @return
     * @throws Exception
     */
    protected boolean onAccept(TCPRequest request) throws Exception {
        // With no handler, every connection that passes verifyAddress is accepted.
        return eventHandler != null ? eventHandler.onAccept(this, request) : true;
    }

    /**
     * 连接建立处理。
     * 
     * @param request
     * @throws Exception
     */
    protected void onConnect(TCPRequest request) throws Exception {
        if (eventHandler != null) {
            eventHandler.onConnect(this, request);
        }
    }

    /**
     * 连接断开处理。
     * 
     * @param request
     * @throws Exception
     */
    protected void onDisconnect(TCPRequest request) throws Exception {
        if (eventHandler != null) {
            eventHandler.onDisconnect(this, request);
        }
    }

    /**
     * 数据读处理。
     * 
     * @param request
     * @throws Exception
     */
    protected void onRead(TCPRequest request) throws Exception {
        // Without a handler or a subclass override this throws; ReadHandler catches it, reports it
        // and closes the request.
        if (eventHandler == null) {
            throw new UnsupportedOperationException("overwrite TCPServer.onRead(TCPRequest request) to recv the data!");
        }
        eventHandler.onRead(this, request);
    }

    /**
     * 事件处理异常处理。
     * 
     * @param request
     * @param msg
     * @param e
     */
    protected void onError(TCPRequest request, String msg, Throwable e) {
        if (eventHandler != null) {
            eventHandler.onError(this, request, msg, e);
        } else {
            // Without a handler, the request is appended to the message and logged.
            String s = request == null ? msg : new StringBuffer(String.valueOf(msg)).append(" [").append(request).append("]").toString();
            logger.error(s, e);
        }
    }

    /**
     * 返回服务器的统计信息。
     * 
     * @return
     */
    public Mapping getStatistics() {
        Mapping m = new Mapping();

        // Every key is prefixed with the runtime class name, so subclasses get their own key
        // names.
        String prefix = getClass().getName();
        m.set(new StringBuffer(prefix).append("@readWorkQueue").toString(), rwq.getStatistics());
        m.set(new StringBuffer(prefix).append("@writeWorkQueue").toString(), wwq.getStatistics());

        // Read without the requests lock, so it can differ slightly from the snapshot taken below.
        m.setLong(new StringBuffer(prefix).append("@currentRequestCount").toString(), requests.size());
        m.setLong(new StringBuffer(prefix).append("@peakRequestCount").toString(), peakRequestCount);
        m.setLong(new StringBuffer(prefix).append("@totalAcceptCount").toString(), totalAcceptCount);
        m.setLong(new StringBuffer(prefix).append("@totalRefuseCount").toString(), totalRefuseCount);

        StringList sl = new StringList();
        StringBuffer sb = new StringBuffer();
        TCPRequest[] reqs = getRequests();
        for (int i = 0; i < reqs.length; i++) {
            sb.setLength(0);
            sb.append(reqs[i].toString()).append(" ");
            // Labels each connection by time since its last activity: under 100 ms is busy, over
            // 5000 ms is idle, anything else is normal. The elapsed milliseconds are appended;
            // 2300 ms gives "normal(2300)".
            long t = System.currentTimeMillis() - reqs[i].lastActiveTime;
            if (t < 100) {
                sb.append("busy");
            } else if (t > 5000) {
                sb.append("idle");
            } else {
                sb.append("normal");
            }
            sb.append("(").append(t).append(")");
            sl.add(sb.toString());
        }
        m.set(new StringBuffer(prefix).append("@requestInfo").toString(), sl);

        return m;
    }

    /**
     * 自动监测超时连接。
     */
    private class ActiveCheckTask extends TimerTask {
        final TCPServer server = TCPServer.this;

        /**
         * With maxLinkIdleTime 30000, a request last active 45000 ms ago is closed. The task only
         * runs every 60 seconds, so a connection can stay open up to about a minute past the
         * limit. Every throwable is swallowed, because an exception escaping a TimerTask would
         * cancel the Timer and end later checks.
         */
        public void run() {
            try {
                if (server.maxLinkIdleTime > 0) {
                    long now = System.currentTimeMillis();
                    TCPRequest[] reqs = server.getRequests();
                    for (int i = 0; i < reqs.length; i++) {
                        if (now - reqs[i].getLastActiveTime() > server.maxLinkIdleTime) {
                            reqs[i].close();
                        }
                    }
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * 处理连接请求读事件。
     */
    private class ReadHandler implements Handlable, ThreadLifeEventHandler {
        final TCPServer server = TCPServer.this;

        /**
         * Handles both kinds of rwq work and always returns true. The readings entry is cleared
         * after every read attempt, even a failed one, so the selector can queue the request
         * again.
         */
        public boolean handle(Object o) throws Exception {
            if (o instanceof SocketChannel) {
                SocketChannel sc = (SocketChannel) o;
                try {
                    if (server.verifyAddress((InetSocketAddress) sc.socket().getRemoteSocketAddress())) {
                        sc.configureBlocking(false);
                        TCPRequest request = new TCPRequest(server, sc);
                        // Only accepted requests enter the list and the selector. A rejected one
                        // is counted as refused and closed through the request.
                        if (server.onAccept(request)) {
                            synchronized (requests) {
                                requests.add(request);
                                if (requests.size() > peakRequestCount) {
                                    peakRequestCount = requests.size();
                                }
                            }
                            // A failing onConnect is reported, but the connection stays open and
                            // is still registered.
                            try {
                                server.onConnect(request);
                            } catch (Throwable t) {
                                server.processError(request, "onConnect error!", t);
                            }
                            totalAcceptCount++;
                            // Registered for both read and write, with the request attached so the
                            // selector thread can recover it from the key.
                            sc.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE, request);
                        } else {
                            totalRefuseCount++;
                            request.close();
                        }
                    } else {
                        totalRefuseCount++;
                        logger.warn(new StringBuffer().append(server).append(" ip check failure! [").append(sc.socket().getRemoteSocketAddress()).append("]").toString());
                        sc.close();
                    }
                } catch (Throwable t) {
                    server.processError(null, new StringBuffer("handle accept error! [").append(sc.socket().getRemoteSocketAddress()).append("]").toString(), t);
                    totalRefuseCount++;
                    sc.close();
                }
            } else {
                TCPRequest request = (TCPRequest) o;
                try {
                    // A negative length means the peer closed the stream, so the request is
                    // closed. Zero bytes, or no data available, skips onRead.
                    int len = request.doRead();
                    if (len < 0) {
                        server.closeRequest(request);
                    } else if (len > 0 && request.available() > 0) {
                        server.onRead(request);
                    }
                } catch (Throwable t) {
                    server.processError(request, "onRead error!", t);
                    server.closeRequest(request);
                }
                synchronized (readings) {
                    readings.remove(request);
                }
            }
            return true;
        }

        public void onThreadStart() {
            try {
                server.onThreadStart();
            } catch (Throwable t) {
                server.processError(null, "onThreadStart error!", t);
            }
        }

        public void onThreadEnd() {
            try {
                server.onThreadEnd();
            } catch (Throwable t) {
                server.processError(null, "onThreadEnd error!", t);
            }
        }
    }

    private class SelectorThread extends Thread {
        final TCPServer server = TCPServer.this;

        /**
         * Checked once per loop round; stop sets it and then interrupts the thread.
         */
        boolean toExit = false;

        SelectorThread(String name) {
            super(name);
        }

        public void run() {
            try {
                server.onThreadStart();
            } catch (Throwable t) {
                server.processError(null, "onThreadStart error!", t);
            }
            boolean busy;
            // Wakes start(), which is waiting on this thread's monitor.
            synchronized (this) {
                notifyAll();
                busy = true;
            }
            while (!toExit) {
                try {
                    // When the last round handled nothing, the thread sleeps 10 ms before
                    // selecting again. Connections are registered for OP_WRITE, so select can keep
                    // returning idle writable keys, and this sleep stops a busy spin.
                    if (!busy) {
                        Thread.sleep(10);
                    }
                    busy = false;

                    // Waits at most 100 ms, so toExit is checked at least that often.
                    if (selector.select(100) != 0) {
                        Iterator it = selector.selectedKeys().iterator();
                        while (it.hasNext()) {
                            SelectionKey selKey = (SelectionKey) it.next();
                            // The key must be removed from the selected set, or the same event
                            // would be reported again on the next select.
                            it.remove();
                            TCPRequest request = (TCPRequest) selKey.attachment();
                            try {
                                // For a listening channel the attachment is null, and closeRequest
                                // ignores it.
                                if (!selKey.isValid()) {
                                    closeRequest(request);
                                    busy = true;
                                    continue;
                                }

                                if (selKey.isAcceptable()) {
                                    if (processAccept((ServerSocketChannel) selKey.channel())) {
                                        busy = true;
                                    }
                                    continue;
                                }

                                // Reading takes precedence; a key that is both readable and
                                // writable gets its write handled in a later round.
                                if (selKey.isReadable()) {
                                    if (processRead(request)) {
                                        busy = true;
                                    }
                                    continue;
                                }

                                if (selKey.isWritable()) {
                                    // Writable keys with nothing to send are skipped without
                                    // marking the round busy.
                                    if (request.writableDataLength() > 0) {
                                        if (processWrite(request)) {
                                            busy = true;
                                        }
                                        continue;
                                    }
                                }
                            } catch (Throwable e) {
                                processError(request, "process selected key error!", e);
                                closeRequest(request);
                                busy = true;
                            }
                        }// ..~while (it.hasNext())
                    }

                } catch (InterruptedException e) {
                    continue;
                } catch (Throwable e) {
                    busy = false;
                }
            }
            // Runs after the loop ends, so join in stop returns only after this hook has finished.
            try {
                server.onThreadEnd();
            } catch (Throwable t) {
                server.processError(null, "onThreadEnd error!", t);
            }
        }
    }

    /**
     * 处理连接请求写事件。
     */
    private class WriteHandler implements Handlable, ThreadLifeEventHandler {
        final TCPServer server = TCPServer.this;

        /**
         * A negative write result or an exception closes the request. The writings entry is always
         * cleared afterwards, so the selector can queue it again.
         */
        public boolean handle(Object o) throws Exception {
            TCPRequest request = (TCPRequest) o;
            try {
                if (request.writableDataLength() > 0) {
                    if (request.doWrite() < 0) {
                        server.closeRequest(request);
                    }
                }
            } catch (Throwable t) {
                server.processError(request, "doWrite error!", t);
                server.closeRequest(request);
            }
            synchronized (writings) {
                writings.remove(request);
            }
            return true;
        }

        public void onThreadStart() {
            try {
                server.onThreadStart();
            } catch (Throwable t) {
                server.processError(null, "onThreadStart error!", t);
            }
        }

        public void onThreadEnd() {
            try {
                server.onThreadEnd();
            } catch (Throwable t) {
                server.processError(null, "onThreadEnd error!", t);
            }
        }
    }
}
