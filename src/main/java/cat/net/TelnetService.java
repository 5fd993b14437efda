/*
 * Connects TCPServer connection events to a line-oriented Console, so every client gets its own
 * console for the lifetime of its connection. onConnect builds the Console on streams that read
 * from and write to the TCPRequest. It stores the console and a LinkedBuffer on the request as
 * "telnet.console" and "telnet.rbf". onRead moves the bytes that have arrived into that buffer and
 * passes each popped line to console.processInput. The console's input stream drains the same
 * buffer before it reads the connection, and every buffer and read access is synchronized on the
 * request object. Lifecycle and thread events go to the handler only if it implements the matching
 * interface.
 */
package cat.net;

import cat.io.Buffer;
import cat.io.Console;
import cat.io.LinkedBuffer;
import cat.io.Logger;
import cat.util.ServerLifeEventHandler;
import cat.util.ThreadLifeEventHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Telnetd 服务类。封装了 Telnetd 使用到的各 cat 类。 Telnetd 服务是设计用于向外部提供一个访问控制台服务通道。
 * 连接建立时建立 console 对象，连接关闭时消毁 console 对象。 向 TCPServer 实现时配合 TelnetEventHandler 使用。
 * Tcpd 中各错误处理由本类内部进行处理，也可以由外部使用 onError 接口注册获知错误。
 */
public class TelnetService implements TCPServerEventHandler, 
	ThreadLifeEventHandler, ServerLifeEventHandler {

    /**
     * Console input that returns bytes left in "telnet.rbf" before it reads from the connection,
     * so it relies on onConnect having stored that buffer.
     */
    private class TelnetConsoleInputStream extends InputStream {
        TCPRequest request;

        public TelnetConsoleInputStream(final TCPRequest r) {
            request = r;
        }

        @Override
        public int available() throws IOException {
            // The sum is taken under the request lock so that onRead cannot change the buffer
            // between the two reads.
            synchronized (request) {
                Buffer bf = (Buffer) request.getProperty("telnet.rbf");
                return bf.length() + request.available();
            }
        }

        @Override
        public void close() {
            request.close();
        }

        @Override
        public int read() throws IOException {
            synchronized (request) {
                int res = -1;
                Buffer bf = (Buffer) request.getProperty("telnet.rbf");
                if (bf.length() > 0) {
                    // Masking maps a byte to 0..255 so that -1 only ever means end of stream; a
                    // 0xFF byte returns 255.
                    res = bf.pop() & 0xFF;
                } else {
                    byte[] b = new byte[1];
                    if (request.read(b) == 1)
                        res = b[0] & 0xFF;
                }
                return res;
            }
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int res = 0;
            if (len <= 0) {
                return 0;
            }
            synchronized (request) {
                Buffer bf = (Buffer) request.getProperty("telnet.rbf");
                // ro is the number of bytes to try to return, at least 1 and at most len; with 3
                // bytes buffered, 10 available and len 8, ro is 8, so 3 come from the buffer and 5
                // from the connection.
                int ro = Math.max(1, Math.min(bf.length() + request.available(), len));
                if (bf.length() > 0) {
                    int bn = Math.min(bf.length(), ro);
                    bf.pop(b, off, bn);
                    res += bn;
                }
                if (res < ro) {
                    // 缓冲区数据之后继续读取连接中已到达的数据
                    int ava = Math.min(request.available(), ro - res);
                    // Buffered bytes were copied and the connection has nothing pending, so the
                    // partial result is returned without another read.
                    if (ava == 0 && res > 0)
                        return res;
                    // With nothing buffered and nothing pending, one byte is requested from the
                    // connection instead of returning 0.
                    ava = (ava == 0 && res == 0) ? 1 : ava;
                    ava = request.read(b, off + res, ava);
                    if (ava < 0) {
                        res = -1;
                    } else {
                        res += ava;
                    }
                }
                return res;
            }
        }
    }

    private class TelnetConsoleOutputStream extends OutputStream {
        TCPRequest request;

        public TelnetConsoleOutputStream(TCPRequest r) {
            request = r;
        }

        @Override
        public void close(){
            request.close();
        }

        @Override
        public void write(final byte[] b, final int off, final int len) 
        	throws IOException {
            // The boolean failure from request.write is turned into an IOException so that console
            // writers see it.
            if (!request.write(b, off, len))
                throw new IOException("write fail!");
        }

        @Override
        public void write(int b) throws IOException {
            if (!request.write(new byte[] { (byte) b }))
                throw new IOException("write fail!");
        }
    }

    private Logger logger = null;
    private TelnetEventHandler handler = null;
    /**
     * Set only by onAttach; null until the server attaches this service.
     */
    private TCPServer tcpServer = null;

    /**
     * 缺省的构造。
     */
    public TelnetService(final TelnetEventHandler handler) {
        this(handler, null);
    }

    /**
     * 全参的构造。
     */
    public TelnetService(final TelnetEventHandler handler, final Logger l) {
        if (handler == null) {
            throw new NullPointerException("service event handler can't be null!");
        }
        this.handler = handler;
        // A null logger is replaced by a default Logger so that onError always has one to log to.
        if (l == null) logger = new Logger();
        else logger = l;
    }

    /**
     * 获取 logger。
     */
    public Logger getLogger() {
    	return logger;
    }

    /**
     * 获取父 cat.net.TCPServer 对象。
     */
    public TCPServer getServer() {
        return tcpServer;
    }

    public void setLogger(Logger l) {
    	// A null argument is ignored and the current logger is kept.
    	if (l != null) logger = l;
    }

    /**************************************************************************
     *
     * 服务事件处理
     *
     *************************************************************************/
    /**
     * 服务关联事件通知。外部使用,不能调用。
     */
    @Override
    public void onAttach(TCPServer server) {
        tcpServer = server;
    }

    @Override
    public boolean onAccept(TCPServer server, final TCPRequest request) 
    	throws Exception {
        // Every connection is accepted.
        return true;
    }

    /**
     * 服务开始事件通知。外部使用,不能调用。
     */
    @Override
    public void onStarting(final Object server) throws Exception {
        if (handler instanceof ServerLifeEventHandler)
            ((ServerLifeEventHandler) handler).onStarting(server);
    }

    /**
     * 服务开始事件通知。外部使用,不能调用。
     */
    @Override
    public void onStarted(final Object server) throws Exception {
        if (handler instanceof ServerLifeEventHandler)
            ((ServerLifeEventHandler) handler).onStarted(server);
    }

    /**
     * 服务结束事件通知。外部使用,不能调用。
     */
    @Override
    public void onStopping(final Object server) throws Exception {
        if (handler instanceof ServerLifeEventHandler)
            ((ServerLifeEventHandler) handler).onStopping(server);
    }

    /**
     * 服务结束事件通知。外部使用,不能调用。
     */
    @Override
    public void onStopped(final Object server) throws Exception {
        if (handler instanceof ServerLifeEventHandler)
            ((ServerLifeEventHandler) handler).onStopped(server);
    }

    /**
     * 服务错误事件通知。外部使用,不能调用。
     */
    @Override
    public void onError(TCPServer server, final TCPRequest request,
    		final String msg, final Throwable e) {
        // Logs as "msg [server - request]", with the " - request" part left out when request is
        // null.
        logger.error(msg + " [" + server + ((request == null) ? "" : (" - " + request))
        		+ "]", e);
    }

    /**
     * 连接建立事件通知。外部使用,不能调用。
     */
    @Override
    public void onConnect(TCPServer server, final TCPRequest request) throws Exception {
        Console console = new Console(
        		new TelnetConsoleInputStream(request), 
        		new TelnetConsoleOutputStream(request));
        console.validateSysCmd(false);
        // Both commands are bound by method name to exitCMD on this object, so renaming that
        // method or changing its parameters breaks exit and quit.
        console.addCommand("exit", this, "exitCMD", "enter to exit.");
        console.addCommand("quit", this, "exitCMD", "enter to exit.");
        request.setProperty("telnet.console", console);
        // The buffer is stored before handler.onConnect runs, because the handler may already read
        // from the console's input stream, which needs it.
        request.setProperty("telnet.rbf", new LinkedBuffer());
        console.setProperty("telnet.request", request);
        handler.onConnect(console);
    }

    /**
     * 连接关闭事件通知。外部使用,不能调用。
     */
    @Override
    public void onDisconnect(final TCPServer server, final TCPRequest request)
    		throws Exception {
        Console console = (Console) request.getProperty("telnet.console");
        // The handler is notified before the console is closed, so it can still use the console.
        handler.onDisconnect(console);
        console.close();
    }

    /**
     * 数据读事件通知。外部使用,不能调用。
     */
    @Override
    public void onRead(TCPServer server, final TCPRequest request) throws Exception {
        Console console = (Console) request.getProperty("telnet.console");
        Buffer bf = (Buffer) request.getProperty("telnet.rbf");
        // Same lock as the console streams, so filling and popping the buffer never interleaves
        // with a console read.
        synchronized (request) {
            int len = request.available();
            if (len > 0) {
                // Reads in 1024-byte chunks; with 2500 bytes available it reads 1024, 1024 and
                // then 452.
                byte[] b = new byte[1024];
                while (len > 0) {
                    int tn = Math.min(len, b.length);
                    int rn = request.read(b, 0, tn);
                    if (rn > 0)
                        bf.append(b, 0, rn);
                    // A short read ends the drain, and any remaining bytes are handled on a later
                    // onRead.
                    if (tn != rn)
                        break;
                    len -= rn;
                }
                while (true) {
                    // Lines are popped until popLine returns null; bytes left in the buffer stay
                    // for the console input stream or a later onRead.
                    b = bf.popLine(false);
                    if (b == null) break;
                    try {
                        // new String(b) decodes with the platform default charset.
                        console.processInput(new String(b));
                    } catch (Throwable e){
                    	// A failing line prints its stack trace to the client, and the loop goes
                    	// on with the following lines.
                    	e.printStackTrace(console.getOutput());
                    }
                }
            }
        }
    }

    @Override
    public void onThreadStart() {
    	if (handler instanceof ThreadLifeEventHandler)
    		((ThreadLifeEventHandler)handler).onThreadStart();
    }

    @Override
    public void onThreadEnd() {
    	if (handler instanceof ThreadLifeEventHandler)
    		((ThreadLifeEventHandler)handler).onThreadEnd();
    }

    /**
     * Target of the exit and quit commands; args is ignored and the console is closed.
     */
    public void exitCMD(Console console, String args) throws Exception {
        console.close();
    }

}
