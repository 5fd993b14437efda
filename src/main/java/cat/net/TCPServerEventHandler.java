package cat.net;

/**
 * tcp服务器事件处理接口。
 */
public interface TCPServerEventHandler {

    /**
     * 监听器被TCPServer附加时被调用。
     * 
     * @param server
     */
    public void onAttach(TCPServer server);

    /**
     * TCPServer接受到一个连接时回调，server将通过onAccept的返回值来决定是否建立此连接。
     * 
     * @param server
     * @return
     * @throws Exception
     */
    public boolean onAccept(TCPServer server, TCPRequest request) throws Exception;

    /**
     * 当TCPServer和TCPClient成功的建立一个连接时回调，server可以向连接写入反馈消息。
     * 
     * @param server
     *            产生事件的server
     * @param request
     *            产生事件的request
     * @throws Exception
     */
    public void onConnect(TCPServer server, TCPRequest request) throws Exception;

    /**
     * 当服务器与一个TCPClient断开连接时回调。
     * 
     * @param server
     *            产生事件的TCPServer
     * @param request
     *            产生事件的request
     * @throws Exception
     */
    public void onDisconnect(TCPServer server, TCPRequest request) throws Exception;

    /**
     * 当服务器从一个连接上接收到数据时回调，server应能在此回调中处理接收过来的二进制流，在此回调中server应同时消耗掉数据。
     * 
     * @param server
     *            产生事件的TCPServer
     * @param request
     *            产生事件的request
     * @throws Exception
     */
    public void onRead(TCPServer server, TCPRequest request) throws Exception;

    /**
     * 当服务器在处理过程中发生异常时回调，server将不处理此异常。
     * 
     * @param server
     *            产生事件的TCPServer
     * @param request
     *            产生事件的request
     * @param msg
     *            错误提示信息
     * @param t
     *            服务器内部异常对像
     */
    public void onError(TCPServer server, TCPRequest request, String msg, Throwable t);
}
