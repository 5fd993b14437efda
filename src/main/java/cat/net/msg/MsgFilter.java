package cat.net.msg;

public interface MsgFilter {
	
	/**
	 * @param svc 消息服务提供者
	 * @param msg 消息
	 *
	 * @return 是否可以继续处理消息
	 */
	public boolean filterMsg(MsgService svc, Msg msg) throws Exception;

}
