package cat.net.msg;

import cat.net.TCPConnection;

/**
 * On disconnect MsgClient calls onAnnulApp for each registered app, then onLogout if logged in,
 * then onDisconnect.
 */
public interface MsgEventHandler {
	/**
	 * 网络连接建立后触发
	 *
	 * @param conn 消息客户机或服务端
	 */
	public void onConnect(TCPConnection conn);
	/**
	 * 网络连接中断后触发
	 *
	 * @param conn 消息客户机或服务端
	 */
	public void onDisconnect(TCPConnection conn);
	/**
	 * 成功登录后触发
	 *
	 * @param conn 消息客户机
	 */
	public void onLogin(TCPConnection conn);
	/**
	 * 成功退出后触发
	 *
	 * @param conn 消息客户机
	 */
	public void onLogout(TCPConnection conn);
	/**
	 * 成功请求注册应用后触发
	 *
	 * @param conn 消息客户机或服务端
	 * @param app 应用ID
	 */
	public void onRegisterApp(TCPConnection conn, String app);
	/**
	 * 成功注销应用后触发
	 *
	 * @param conn 消息客户机或服务端
	 * @param app 应用ID
	 */
	public void onAnnulApp(TCPConnection conn, String app);
	/**
	 * 处理请求消息事件时触发
	 *
	 * @param conn 消息客户机或服务端
	 * @param msg 消息
	 */
	public void onDisposeMsg(TCPConnection conn, Msg msg);
}
