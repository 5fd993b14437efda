/*
 * Keeps an encrypted message channel open over a PacketClient connection, and routes messages
 * between apps registered on this channel and the remote side. On connect it sends a login request
 * that carries a session key encrypted with the root key. The login response, decrypted with that
 * session key, installs the final DES key, and the client then asks to register every candidate
 * app. Each incoming packet is sized by its leading length int, unpacked by the MsgPacker and
 * dispatched by command: system commands change the login state, the registered-app set or the
 * liveness counter, and any other message first completes a waiting sendRequest before it reaches
 * the handler. A timer started in start() sends an active test each minute and closes the
 * connection once five tests have gone unanswered.
 */
package cat.net.msg;

import cat.io.Logger;
import cat.net.PacketClient;
import cat.util.Bytes;
import cat.util.Strings;
import cat.util.ThreadLifeEventHandler;
import cat.util.crypto.DES;
import cat.util.crypto.MD5;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 消息客户端接口实现
 */
public final class MsgClient extends PacketClient implements MsgConstants {
	
	/**
	 * Appended to the caller's root key string before hashing in translateRootKey.
	 */
	public static final String defaultRootKey = "eW8yDzkwf2qqkASUbwxK0lnK";
	
	/**
	 * Root key bytes from translateRootKey: 8 for DES, 24 for 3DES. doLogin picks the cipher by
	 * this length, and handleLogin checks the decrypted key against it.
	 */
	private byte[] rootKey;
	private MsgEventHandler msgHandler = null;
	private MsgPacker msgPacker = null;
	/**
	 * Session cipher shared by the reader thread, the timer and callers; its key is replaced
	 * during login, and the uses here and in MsgPacker lock on this object.
	 */
	private DES des = null;
	private boolean isLogined = false;
	/**
	 * Candidate app IDs sent in registration requests; most accesses here lock the set explicitly.
	 */
	private Set apps = new HashSet();
	/**
	 * App IDs the remote side has confirmed by notify. It is also the monitor that waitForApp
	 * waits on and that register, annul and disconnect handling notify.
	 */
	private Set registeredApps = Collections.synchronizedSet(new HashSet());
	/**
	 * Active tests sent since the last active-test message was received; reset by that message or
	 * by a disconnect.
	 */
	private int activeTestCount = 0;
	/**
	 * Pending requests grouped by source app ID, each group mapping a "seq-cmd" key to its
	 * RequestItem.
	 */
	private Map appReqs = new Hashtable();
	private Timer activeTimer = null;
	
	/**
	 * 生成根密钥
	 *
	 * @param rootKey 根密钥字符串
	 * @param des3 使用的加密算法
	 *
	 * @return 根密钥
	 */
	public static byte[] translateRootKey(String rootKey, boolean des3) {
		// Null is treated as empty. The key is taken from the 16-byte MD5 digest of the string
		// plus defaultRootKey: DES takes the first 8 bytes, and 3DES takes all 16 followed by the
		// first 8 again (d0..d15, d0..d7).
		String k = (rootKey == null) ? "" : rootKey;
		byte[] dg = MD5.getMD5Digest(k + defaultRootKey);
		byte[] key;
		if (des3) {
			key = new byte[24];
		}else {
			key = new byte[8];
		}
		if (des3) {
			System.arraycopy(dg, 0, key, 0, 16);
			System.arraycopy(dg, 0, key, 16, 8);
		}else {
			System.arraycopy(dg, 0, key, 0, 8);
		}
		return key;
	}
	
	/**
	 * @param id 客户机ID
	 * @param msgHandler 消息事件处理者
	 * @param msgPacker 消息分割器
	 * @param rootKey 根密钥
	 * @param des3 是否使用3DES加密算法
	 * @param logger 日志
	 */
	public MsgClient(String id, MsgEventHandler msgHandler, MsgPacker msgPacker, String rootKey, boolean des3, Logger logger) {
		super(null,logger);
		setId(id);
		setMsgHandler(msgHandler);
		setMsgPacker(msgPacker);
		// setMsgPacker rejects null, so a null packer makes construction fail.
		setRootKey(rootKey, des3);	
		this.des = new DES(des3);
	}
	
	/**
	 * @see #MsgClient(String, MsgEventHandler, MsgPacker, String, boolean, Logger)
	 */
	public MsgClient(String id, MsgEventHandler msgHandler, Logger logger) {
		this(id, msgHandler, "", false, logger);
	}
	
	/**
	 * @see #MsgClient(String, MsgEventHandler, MsgPacker, String, boolean, Logger)
	 */
	public MsgClient(String id, MsgEventHandler msgHandler, String rootKey, boolean des3, Logger logger) {
		this(id, msgHandler, new MsgPacker(), rootKey, des3, logger);
	}
	
	public void start() {
		super.start();
		// The guard keeps repeated start calls from creating a second timer; the first test runs
		// one minute after start, then every minute.
		if (this.activeTimer == null) {
			this.activeTimer = new Timer();
			this.activeTimer.schedule(new ActiveTask(), 1000 * 60, 1000 * 60);
		}
	}
	
	public void stop() {
		// Cleared after cancel because a cancelled Timer cannot be rescheduled; a later start then
		// builds a new one.
		if (this.activeTimer != null) {
			this.activeTimer.cancel();
			this.activeTimer = null;
		}
		super.stop();
	}
	
	/**
	 * 设置根密钥
	 *
	 * @param rootKey 根密钥字符串
	 * @param des3 使用的加密算法
	 */
	public void setRootKey(String rootKey, boolean des3) {
		this.rootKey = translateRootKey(rootKey, des3);
	}
	
	/**
	 * @return msgHandler
	 */
	public MsgEventHandler getMsgHandler() {
		return msgHandler;
	}
	
	/**
	 * @param msgHandler msgHandler
	 */
	public void setMsgHandler(MsgEventHandler msgHandler) {
		this.msgHandler = msgHandler;
	}
	
	/**
	 * 获取当前使用的消息分割器
	 *
	 * @return 消息分割器
	 */
	public MsgPacker getMsgPacker() {
		return msgPacker;
	}
	
	/**
	 * 设置消息分割器
	 *
	 * @param msgPacker 消息分割器
	 */
	public void setMsgPacker(MsgPacker msgPacker) {
		if (msgPacker == null) throw new NullPointerException("msg packer can't be null!");
		this.msgPacker = msgPacker;
	}
	
	/**
	 * 发送普通消息，与 {@link #sendRequest(Msg, long) sendRequest} 相对。
	 *
	 * <p>该方法为非阻塞方法，总在消息发送无误后立刻返回，并不保证对方会响应。</p>
	 * 
	 * @param msg 消息
	 *
	 * @return 消息是否发送成功
	 */
	public boolean sendMsg(Msg msg) {
		// Returns false without sending when not logged in, when the source app is not a confirmed
		// registration, or when the connection is down.
		if (!isLogined || !registeredApps.contains(msg.getSrc()) || !isConnected() || isClosed()) {
			return false;
		}
		// The message is delivered locally: first as the reply to a pending request from the
		// destination app, otherwise to the handler.
		if (registeredApps.contains(msg.getDst())) {//本地转发，该消息不用经过加密
			if (!notifyRequest(msg)) onDisposeMsg(msg);
		}else {
			try {
				// A false write is turned into an exception, so both kinds of failure close the
				// connection and return false.
				if (!this.write(msgPacker.pack(msg, des))) throw new IOException();
			}catch(Throwable e) {
				close();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 发送请求消息，与 {@link #sendMsg(Msg) sendMsg} 相对。
	 *
	 * <p>该方法为阻塞方法，该方法成功执行表示请求得到回应。</p>
	 * 
	 * @param msg 消息
	 * @param timeout 消息超时时间
	 *
	 * @return 请求对应的响应消息，<code>null</code> 表示消息无法发送或超时。
	 */
	public Msg sendRequest(Msg msg, long timeout) {
		if (!isLogined || !registeredApps.contains(msg.getSrc()) || !isConnected() || isClosed() || msg.getSrc().equals("")) {
			return null;
		}
		// Registered before sending, so that a reply found even during local delivery inside
		// sendMsg reaches this item.
		RequestItem ri = addRequest(msg);
		try {
			if (sendMsg(msg)) {
				synchronized(ri) {
					// Polls every 100 ms until a response arrives, the item is cancelled (time set
					// to 0), the connection closes or the timeout passes; a timeout of 0 waits
					// without limit. An error reply sets time to 0 without a response, so null is
					// returned.
					while (ri.resp == null && ri.time > 0 && !isClosed() && (timeout == 0 || (System.currentTimeMillis() - ri.time) < timeout)) {
						ri.wait(100L);
					}
				}
			}
		}catch(Throwable e) {}
		// Reached on every outcome, so finished items do not stay in the table.
		removeRequest(msg);
		return ri.resp;
	}
	
	/**
	 * 阻塞等待指定应用加入
	 *
	 * @param app 应用ID
	 * @param timeout 最大等待时间
	 *
	 * @return <code>true</code> 表示应用已经加入
	 */
	public boolean waitForApp(String app, long timeout) {
		// Waits on registeredApps, which register, annul and disconnect handling notify; a timeout
		// of 0 or less waits until notified. For example, timeout 5000 with 3000 ms already gone
		// waits at most 2000 more. Returns false after a close or an interruption.
		long start = System.currentTimeMillis();
		try {
			synchronized(registeredApps) {
				for (;;) {
					if (registeredApps.contains(app)) return true;
					if (timeout > 0L) {
						long rest = timeout - (System.currentTimeMillis() - start);
						if (rest <= 0L) break;
						registeredApps.wait(rest);
					}else {
						registeredApps.wait();
					}
					if (isClosed()) break;
				}
			}
		}catch(Throwable e) {}
		return false;
	}
	
	/**
	 * Creates an empty per-app map on the first lookup, so looking up an unknown app leaves an
	 * entry behind.
	 */
	private Map getReqs(String id) {
		synchronized(appReqs) {
			Map reqs = (Map)appReqs.get(id);
			if (reqs == null) {
				reqs = new Hashtable();
				appReqs.put(id, reqs);
			}
			return reqs;
		}
	}
	
	/**
	 * 取消所有未响应的请求
	 */
	public void cancelAllRequest() {
		synchronized(appReqs) {
			Iterator ite = appReqs.keySet().iterator();
			while (ite.hasNext()) {
				cancelAllRequest((String)ite.next());
			}
			appReqs.clear();
		}
	}
	
	/**
	 * 取消应用的所有未响应的请求
	 *
	 * @param id 应用ID
	 */
	public void cancelAllRequest(String id) {
		// Copies the items under the map lock, then wakes each one with time 0, so each waiting
		// sendRequest exits with null.
		Map reqs = getReqs(id);
		RequestItem[] ris;
		synchronized(reqs) {
			ris = new RequestItem[reqs.size()];
			reqs.values().toArray(ris);
		}
		for (int i = 0; i < ris.length; i++) {
			synchronized(ris[i]) {
				ris[i].time = 0L;
				ris[i].notify();
			}
		}
		reqs.clear();
	}
	
	private RequestItem addRequest(Msg msg) {
		RequestItem ri = new RequestItem();
		// The key joins seq and cmd; seq 7 with cmd 3 gives "7-3". An earlier request under the
		// same key is cancelled, so its waiter returns null.
		RequestItem ori = (RequestItem)getReqs(msg.getSrc()).put(msg.getSeq()+"-"+msg.getCmd(), ri);
		if (ori != null) {
			synchronized(ori) {
				ori.time = 0L;
				ori.notify();
			}
		}
		return ri;
	}
	
	/**
	 * 通知响应
	 *
	 * @return 消息对应的请求是否存在
	 */
	public boolean notifyRequest(Msg msg) {
		// Looked up by the message's destination, because a reply goes back to the app that sent
		// the request with the same seq and cmd. An error message wakes the waiter without storing
		// a response.
		RequestItem ri = (RequestItem)getReqs(msg.getDst()).get(msg.getSeq()+"-"+msg.getCmd());
		if (ri != null) {
			synchronized(ri) {
				ri.time = 0L;
				if (! msg.isError()) ri.resp = msg;
				ri.notify();
				return true;
			}
		}
		return false;
	}
	
	private RequestItem removeRequest(Msg msg) {
		return (RequestItem)getReqs(msg.getSrc()).remove(msg.getSeq()+"-"+msg.getCmd());
	}
	
	/**
	 * 添加可请求注册的应用
	 *
	 * @param app 应用ID
	 */
	public void addApp(String app) {
		// Surrounding whitespace is trimmed and blank IDs are ignored.
		String s = app.trim();
		if (s.length() > 0) {
			synchronized(apps) {
				apps.add(s);	
			}
		}
	}
	
	/**
	 * 添加可请求注册的应用
	 *
	 * @param apps 应用ID数组
	 */
	public void addApp(String[] apps) {
		for (int i = 0; i < apps.length; i++) {
			addApp(apps[i]);	
		}
	}
	
	/**
	 * 获取所有可能请求注册的应用
	 *
	 * @return 所有可能请求注册的应用ID
	 */
	public String[] getApps() {
		synchronized(apps) {
			String[] ids = new String[apps.size()];
			apps.toArray(ids);
			return ids;	
		}
	}
	
	/**
	 * 检测应用是否为可请求注册的应用
	 *
	 * @param app 应用ID
	 *
	 * @return <code>true</code> 表示该应用为可请求注册的应用
	 */
	public boolean isValidApp(String app) {
		return apps.contains(app);
	}
	
	/**
	 * 检测应用是否为可请求注册的应用
	 *
	 * @param app 应用ID
	 *
	 * @return <code>true</code> 表示该应用为可请求注册的应用
	 */
	public boolean hasApp(String app) {
		return apps.contains(app);
	}
	
	/**
	 * 移除可能请求注册的应用
	 *
	 * @param app 应用ID
	 */
	public void removeApp(String app) {
		synchronized(apps) {
			apps.remove(app);
		}
	}
	
	/**
	 * 清空所有可能请求注册的应用
	 */
	public void clearApp() {
		synchronized(apps) {
			apps.clear();
		}
	}
	
	/**
	 * 获取通道已注册应用
	 *
	 * @return 已注册应用ID
	 */
	public String[] getRegisteredApps() {
		synchronized(registeredApps) {
			String[] apps = new String[registeredApps.size()];
			registeredApps.toArray(apps);
			return apps;
		}
	}
	
	/**
	 * 检测通道当前是否注册了指定的应用
	 *
	 * @param app 应用ID
	 *
	 * @return 通道当前是否注册了该应用
	 */
	public boolean isRegisteredApp(String app) {
		return registeredApps.contains(app);
	}
	
	/**
	 * 请求注册应用
	 *
	 * @param app 应用ID
	 */
	public void registerApp(String app) {
		registerApp(new String[]{app});
	}
	
	/**
	 * 请求注册应用
	 *
	 * @param apps 应用ID数组
	 */
	public void registerApp(String[] apps) {
		doRegister(apps);
	}
	
	private void doRegister(String[] apps) {
		// Sends one encrypted request whose data is the IDs joined by commas. registeredApps
		// changes only when a register notify arrives, and the call does nothing before login or
		// when disconnected.
		if (apps != null && apps.length > 0 && isLogined && isConnected() && !isClosed()) {
			String ids = Strings.join(apps,",");
			Msg msg = new Msg(SYSCMD_REG_REQ);
			msg.setData(ids.getBytes());
			msg.setEncrypt(true);
			try {
				this.write(msgPacker.pack(msg, des));
			}catch(Throwable e) {
				close();
			}		
		}
	}
	
	/**
	 * 重新请求注册所有可能的应用
	 */
	public void doRegister() {
		doRegister(getApps());
	}
	
	/**
	 * 注销应用
	 *
	 * @param app 应用ID
	 */
	public void annulApp(String app) {
		annulApp(new String[]{app});
	}
	
	/**
	 * 注销应用
	 *
	 * @param apps 应用ID数组
	 */
	public void annulApp(String[] apps) {
		doAnnul(apps);	
	}
	
	private void doAnnul(String[] apps) {
		// Same shape as doRegister but with the annul command; apps leave registeredApps only on
		// an annul notify.
		if (apps != null && apps.length > 0 && isLogined && isConnected() && !isClosed()) {
			String ids = Strings.join(apps,",");
			Msg msg = new Msg(SYSCMD_ANNUL_REQ);
			msg.setData(ids.getBytes());
			msg.setEncrypt(true);
			try {
				this.write(msgPacker.pack(msg, des));
			}catch(Throwable e) {
				close();
			}		
		}
	}
	
	/**
	 * 请求注销所有的已注册应用
	 */
	public void doAnnul() throws IOException {
		doAnnul(getApps());	
	}
	
	/**
	 * 请求进行活动测试
	 */
	public void activeTest() {
		if (!isLogined || !isConnected() || isClosed()) {
			return;
		}
		// A sixth test is never sent: once five go unanswered the connection is closed instead.
		// The test is packed without the cipher.
		if (activeTestCount >= 5) {
			close();
		}else {
			Msg msg = new Msg(SYSCMD_ACTIVE_TEST);
			msg.setData("Test".getBytes());
			try {
				this.write(msgPacker.pack(msg));
				activeTestCount++;
			}catch(Throwable e) {
				close();
			}
		}
	}
	
	private void handleAnnul(Msg msg) {
		byte[] data = msg.getData();
		if (data == null) {
			return;
		}
		// Splits on any run of commas, semicolons or whitespace and skips empty pieces, such as
		// one produced by a leading separator; onAnnulApp also cancels that app's pending
		// requests.
		String[] apps = new String(data).split("[;,\\s]+");
		for (int i = 0; i < apps.length; i++) {
			if (apps[i].length() > 0) {
				synchronized(registeredApps) {
					registeredApps.remove(apps[i]);
					registeredApps.notifyAll();
				}
				onAnnulApp(apps[i]);
			}
		}
	}
	
	private void handleRegister(Msg msg) {
		byte[] data = msg.getData();
		if (data == null) {
			return;
		}
		// Each ID is added and waitForApp callers are woken before the handler is told.
		String[] apps = new String(data).split("[;,\\s]+");
		for (int i = 0; i < apps.length; i++) {
			if (apps[i].length() > 0) {
				synchronized(registeredApps) {
					registeredApps.add(apps[i]);
					registeredApps.notifyAll();
				}
				onRegisterApp(apps[i]);
			}
		}
	}
	
	private boolean handleLogin(Msg msg) {
		boolean success = false;
		// The data is a key encrypted under the session key installed by doLogin. It is accepted
		// only if its decrypted length equals the root key length (8 or 24), and it then becomes
		// the session key. Any failure returns false, and onDisposePacket then closes the
		// connection.
		byte[] eKey = msg.getData();
		if (eKey != null) {
			try {
				byte[] key;
				synchronized(des) {				
					key = des.decrypt(eKey);
				}
				if (key != null && key.length == rootKey.length) {
					synchronized(des) {				
						des.setSecretKey(key);
					}
					onLogin();
					success = true;
				}
			}catch(Exception e) {}
		}
		return success;
	}
	
	private void doLogin() {
		// Builds a session key the size of the root key, encrypts it with the root key, and
		// appends the MD5 of the key and the client ID as a check. The key is installed locally at
		// once so the login response can be decrypted.
		byte[] idBytes = getId().getBytes();
		byte[] rKey;
		byte[] erKey;
		if (rootKey.length == 8) {
			rKey = DES.genDesKey();
			erKey = DES.desEncrypt(rKey, rootKey);
		}else {
			rKey = DES.genDes3Key();
			erKey = DES.des3Encrypt(rKey, rootKey);	
		}
		byte[] rKeyCheck = MD5.getMD5Digest(rKey, idBytes);
		byte[] chlKey = Bytes.joinBytes(erKey, rKeyCheck);
		try {
			synchronized(des) {				
				des.setSecretKey(rKey);
			}
		}catch(Exception e) {}
		
		Msg msg = new Msg(SYSCMD_LOGIN_REQ);
		//消息格式
		//id长度 4个字节
		//id
		//协商密钥长度 4个字节
		//用根密钥加密的会话密钥及其MD5校验
		ByteBuffer bf = ByteBuffer.allocate(idBytes.length + chlKey.length + 32);
		// Layout is ID length, ID, key block length, key block; a 5-byte ID and a 40-byte key
		// block give 4+5+4+40 = 53 bytes.
		bf.putInt(idBytes.length);
		bf.put(idBytes);
		bf.putInt(chlKey.length);
		bf.put(chlKey);
		((Buffer) bf).flip();	
		byte[] data = new byte[bf.remaining()];
		bf.get(data);
		msg.setData(data);
		
		try {
			// Packed without the cipher, so the message layer does not encrypt the login request.
			this.write(msgPacker.pack(msg));
		}catch(Throwable e) {
			close();
		}
	}
	
	/**
	 * 网络连接建立后触发
	 */
	protected void onConnect() {
		// Nothing else can be sent until the login response arrives, because every send checks
		// isLogined.
		if (msgHandler != null) {
			msgHandler.onConnect(this);
		}
		doLogin();
	}
	
	/**
	 * 网络连接中断后触发
	 */
	protected void onDisconnect() {
		// Each registered app is removed, its waiters are woken and it is reported as annulled,
		// which cancels its pending requests; logout and disconnect are reported after that.
		String[] apps = getRegisteredApps();
		for (int i = 0; i < apps.length; i++) {
			synchronized(registeredApps) {
				registeredApps.remove(apps[i]);
				registeredApps.notifyAll();
			}
			onAnnulApp(apps[i]);
		}
		if (isLogined && msgHandler != null) {
			msgHandler.onLogout(this);
		}
		isLogined = false;
		activeTestCount = 0;
		if (msgHandler != null) {
			msgHandler.onDisconnect(this);
		}
	}
	
	/**
	 * 成功登录后触发
	 */
	protected void onLogin() {
		// Set before registering, since doRegister refuses to send when not logged in.
		isLogined = true;
		if (msgHandler != null) {
			msgHandler.onLogin(this);
		}
		doRegister();
	}
	
	/**
	 * 成功请求注册应用后触发
	 */
	protected void onRegisterApp(String app) {
		if (msgHandler != null) {
			msgHandler.onRegisterApp(this, app);
		}
	}
	
	/**
	 * 成功注销应用后触发
	 */
	protected void onAnnulApp(String app) {
		// Pending requests from this app are cancelled, so their sendRequest calls return null.
		cancelAllRequest(app);
		if (msgHandler != null) {
			msgHandler.onAnnulApp(this, app);
		}
	}
	
	/**
	 * 处理消息事件时触发
	 */
	protected void onDisposeMsg(Msg msg) {
		if (msgHandler != null) {
			msgHandler.onDisposeMsg(this, msg);
		}
	}

	protected int onCheckPacketSize(cat.io.Buffer bf) {
		// The frame size is the leading int, which counts its own 4 bytes; 0 means more data is
		// needed. A 30-byte buffer that starts with 25 yields 25.
		if (bf.length() > 4) {
			int i = bf.getInt(0);
			if (bf.length() >= i) {
				return i;
			}
		}
		return 0;
	}
		
	protected void onDisposePacket(byte[] data, int offset, int len) {
		// Unpacked with the session cipher. A failed login response closes the connection, and
		// other system commands are ignored before login. Any remaining message first goes to a
		// waiting request, and error messages are dropped rather than handed to the handler.
		Msg msg = msgPacker.unpack(data, offset, len, des);
		switch(msg.getCmd()) {
			case SYSCMD_LOGIN_RESP : {
				if (!handleLogin(msg)) {
					close();
				}
				break;
			}
			case SYSCMD_REG_NOTIFY : {
				if (isLogined) {
					handleRegister(msg);
				}
				break;
			}
			case SYSCMD_ANNUL_NOTIFY : {
				if (isLogined) {
					handleAnnul(msg);
				}
				break;
			}
			case SYSCMD_ACTIVE_TEST : {
				if (isLogined) {
					// Any active-test message received counts as a reply and resets the counter.
					activeTestCount = 0;
				}
				break;
			}
			default :{
				if (isLogined && !notifyRequest(msg) && !msg.isError()) {
					onDisposeMsg(msg);
				}
			}
		}
	}
	
	protected void onThreadStart() {
		if (msgHandler instanceof ThreadLifeEventHandler) {
			((ThreadLifeEventHandler)msgHandler).onThreadStart();	
		}
	}
	
	protected void onThreadEnd() {
		if (msgHandler instanceof ThreadLifeEventHandler) {
			((ThreadLifeEventHandler)msgHandler).onThreadEnd();	
		}
	}
	
	/**
	 * time is when the wait began, and 0 marks the item finished or cancelled; resp stays null on
	 * timeout, cancel or an error reply.
	 */
	static class RequestItem {
		long time = System.currentTimeMillis();
		Msg resp = null;
	}
	
	private class ActiveTask extends TimerTask {
		/**
		 * Exceptions are swallowed because a Timer stops running all its tasks after one throws.
		 */
		final MsgClient client = MsgClient.this;
		public void run() {
			try {
				client.activeTest();
			}catch(Throwable e) {}
		}
	}
	
}
