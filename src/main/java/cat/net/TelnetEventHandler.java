package cat.net;

import cat.io.Console;

/**
 * Telnetd 控制台实现接口。 向 TCPServer 实现时配合 TelnetService 使用。 Tcpd 中各错误处理由 TelnetService
 * 内部进行处理，也可以由外部使用 onError 接口注册获知错误。
 */
public interface TelnetEventHandler {
    /**
     * telnetd 连接通知。
     */
    public void onConnect(Console console) throws Exception;

    /**
     * telnetd 断开通知。
     */
    public void onDisconnect(Console console) throws Exception;
}
