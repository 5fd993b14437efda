/*
 * Command codes for the system messages used in key negotiation, app registration and annulment,
 * and liveness tests; each has the high bit set, and MsgClient dispatches on them.
 */
package cat.net.msg;

public interface MsgConstants {

	/**
	 * 加密密钥协商请求
	 */
	public static final int SYSCMD_LOGIN_REQ = 0x80000001;

	/**
	 * 加密密钥协商响应
	 */
	public static final int SYSCMD_LOGIN_RESP = 0x80000002;
	
	/**
	 * 注册应用请求
	 */
	public static final int SYSCMD_REG_REQ = 0x80000003;
	
	/**
	 * 注册应用通知
	 */
	public static final int SYSCMD_REG_NOTIFY = 0x80000004;
	
	/**
	 * 注销应用请求
	 */
	public static final int SYSCMD_ANNUL_REQ = 0x80000005;
	
	/**
	 * 注销应用通知
	 */
	public static final int SYSCMD_ANNUL_NOTIFY = 0x80000006;

	/**
	 * 活动测试
	 */
	public static final int SYSCMD_ACTIVE_TEST = 0x80000010;
	
}
