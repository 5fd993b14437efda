/*
 * Routes messages between TCP clients. A client first logs in by sending its id and an encrypted
 * key with an MD5 check. On success the server generates a fresh DES or triple-DES session key,
 * sends it back encrypted with the client's key, and stores it on the connection. Logged-in
 * connections claim app ids in the shared apps map; ordinary messages go to the connection owning
 * the destination id. A message with an empty destination either answers a pending synchronous
 * request or goes to the handler. Filters guarded by a read/write mutex can drop messages, and
 * pending requests are released on response, annul, takeover or server stop.
 */
package cat.net.msg;

import cat.io.Buffer;
import cat.io.Logger;
import cat.net.IPChecker;
import cat.net.PacketService;
import cat.net.TCPConnection;
import cat.net.TCPRequest;
import cat.net.TCPServer;
import cat.types.Type;
import cat.util.Bytes;
import cat.util.Config;
import cat.util.Mapping;
import cat.util.ReadWriteMutex;
import cat.util.ServerLifeEventHandler;
import cat.util.Sorter;
import cat.util.StringList;
import cat.util.Strings;
import cat.util.ThreadLifeEventHandler;
import cat.util.crypto.DES;
import cat.util.crypto.MD5;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**	消息服务处理类，也是整个网络服务实现类<br>
*/
public final class MsgService extends PacketService implements MsgConstants {
	/**
	 * Receives connect, login, register, annul, logout and locally addressed messages; the setter
	 * rejects null.
	 */
	private MsgEventHandler msgHandler;
	/**
	 * When null, login skips the id, IP and app-list checks and derives the root key from an empty
	 * key string.
	 */
	private Config clientValidateConfig = null;
	private MsgPacker msgPacker = null;
	/**
	 * Changed only under the write side of rwm and walked under its read side.
	 */
	private List filters = new ArrayList();
	/**
	 * App id to owning connection; iteration synchronizes on the map itself.
	 */
	private Map apps = new Hashtable();
	/**
	 * App id to a map from "seq-cmd" keys to pending RequestItem objects, created lazily by
	 * getReqs.
	 */
	private Map appReqs = new Hashtable();
	private ReadWriteMutex rwm = new ReadWriteMutex();

	public MsgService(MsgEventHandler msgHandler, MsgPacker msgPacker, int maxMsgSize, Config clientValidateConfig, Logger logger) {
		// The setters below throw NullPointerException for a null handler or packer, so
		// construction fails fast.
		super(null, maxMsgSize, logger);
		setMsgHandler(msgHandler);
		setMsgPacker(msgPacker);
		setClientValidateConfig(clientValidateConfig);
	}

	public MsgService(MsgEventHandler msgHandler, Logger logger) {
		this(msgHandler, 0, null, logger);
	}

	public MsgService(MsgEventHandler msgHandler, Config clientValidateConfig, Logger logger) {
		this(msgHandler, 0, clientValidateConfig, logger);
	}

	public MsgService(MsgEventHandler msgHandler, int maxMsgSize, Config clientValidateConfig, Logger logger) {
		// Supplies a default MsgPacker for the shorter constructors.
		this(msgHandler, new MsgPacker(), maxMsgSize, clientValidateConfig, logger);
	}

	/**
	 * Returns a snapshot ordered by Sorter, so callers can iterate while registrations change.
	 */
	public String[] getApps() {
		synchronized(apps) {
			String[] ids = new String[apps.size()];
			apps.keySet().toArray(ids);
			Sorter.sort(ids, false);
			return ids;
		}
	}

	public TCPConnection getAppClient(String id) {
		return (TCPConnection)apps.get(id);
	}

	public void setClientValidateConfig(Config conf) {
		this.clientValidateConfig = conf;
	}

	public Config getClientValidateConfig() {
		return clientValidateConfig;
	}

	public MsgEventHandler getMsgHandler() {
		return msgHandler;
	}

	public void setMsgHandler(MsgEventHandler msgHandler) {
		if (msgHandler == null) {
			throw new NullPointerException("msg handler can't be null!");
		}
		this.msgHandler = msgHandler;
	}

	public MsgPacker getMsgPacker() {
		return msgPacker;
	}

	public void setMsgPacker(MsgPacker msgPacker) {
		if (msgPacker == null) {
			throw new NullPointerException("msg packer can't be null!");
		}
		this.msgPacker = msgPacker;
	}

	/**
	 * Null is rejected before taking the lock so the filter list never holds null.
	 */
	public void addFilter(MsgFilter filter) throws InterruptedException {
		if (filter == null) {
			throw new NullPointerException();
		}

		rwm.writeEnter();
		try {
			filters.add(filter);
		} finally {
			rwm.writeLeave();
		}
	}

	public void removeFilter(MsgFilter filter) throws InterruptedException {
		rwm.writeEnter();
		try {
			filters.remove(filter);
		} finally {
			rwm.writeLeave();
		}
	}

	public void clearFilter() throws InterruptedException {
		rwm.writeEnter();
		try {
			filters.clear();
		} finally {
			rwm.writeLeave();
		}
	}

	public MsgFilter[] getFilters() throws InterruptedException {
		rwm.readEnter();
		try {
			MsgFilter[] ff = new MsgFilter[filters.size()];
			filters.toArray(ff);
			return ff;
		} finally {
			rwm.readLeave();
		}
	}

	/** 过滤指定消息，如过滤成功则返回true，否则返回false<br>
	*/
	public boolean filterMsg(Msg msg) {
		// The size test runs without the lock as a cheap shortcut. The first filter returning true
		// stops the loop, and a filter that throws is logged and skipped. If readEnter is
		// interrupted, the exception is swallowed and the message passes unfiltered.
		if (filters.size() > 0) {
			try {
				rwm.readEnter();
				try {
					for (int i = 0; i < filters.size(); i++) {
						MsgFilter filter = (MsgFilter)filters.get(i);
						try {
							if (filter.filterMsg(this, msg)) {
								return true;
							}
						} catch (Throwable e) {
							getLogger().error("filter msg error!", e);
						}
					}
				} finally {
					rwm.readLeave();
				}
			} catch (Exception e) {
				//nothing to do!
			}
		}
		return false;
	}

	private boolean sendMsg0(TCPConnection link, Msg msg) {
		if (link != null && !link.isClosed()) {
			try {
				// Encrypts with the session DES stored at login only when the message asks for it.
				// A false return from write is treated like an exception, so the connection is
				// closed and false returned.
				if (!link.write(msgPacker.pack(msg, msg.isEncrypt()? (DES)link.getProperty("msg.encrypt_des") : null))) {
					throw new IOException();
				}
				return true;
			} catch (Throwable e) {
				link.close();
			}
		}
		return false;
	}

	/** 向目的应用直接发送消息（不经过过滤器），如果发送成功返回true，否则返回false<br>
	*/
	public boolean sendMsgDirect(Msg msg) {
		// Bypasses filters; used for forwarding, which has already been filtered on receipt.
		TCPConnection link = getAppClient(msg.getDst());
		return sendMsg0(link, msg);
	}

	/** 向目的应用发送消息，如果发送成功返回true，否则返回false<br>
	*/
	public boolean sendMsg(Msg msg) {
		TCPConnection link = getAppClient(msg.getDst());
		// Filters are consulted only when the destination has a live connection.
		if (link != null && !link.isClosed()) {
			if (filterMsg(msg)) {
				return false;
			}

			return sendMsg0(link, msg);
		} else {
			return false;
		}
	}

	/** 向目的应用发送请求同步消息，等待响应消息；如果请求或响应过程中出现异常则返回null，否则返回响应消息<br>
	*/
	public Msg sendRequest(Msg msg, long timeout) {
		MsgClient.RequestItem ri;
		Msg resp;
		TCPConnection link = getAppClient(msg.getDst());
		if (link != null && !link.isClosed()) {
			// The item is registered before sending so a fast response cannot arrive before there
			// is anything to notify.
			ri = addRequest(msg);
			try {
				if (!filterMsg(msg) && sendMsg0(link, msg)) {
					synchronized(ri) {
						// Waits in 100 ms slices until a response is set, the item is cancelled
						// (time zeroed), the link closes, or timeout ms pass since ri.time. A
						// timeout of 0 means no time limit. Example: timeout 3000 gives roughly
						// thirty wake-ups before giving up.
						while(ri.resp == null && ri.time > 0 && !link.isClosed() && (timeout == 0 || System.currentTimeMillis() - ri.time < timeout)) {
							ri.wait(100L);
						}
					}
				}
			} catch (Throwable e) {
			}
			// Runs on every path, including filter rejection or send failure; an error or
			// cancelled reply leaves resp null.
			removeRequest(msg);
			resp = ri.resp;
		} else {
			resp = null;
		}
		return resp;
	}

	private Map getReqs(String id) {
		// Creation happens under the appReqs lock so two threads cannot install different maps for
		// one id.
		synchronized(appReqs) {
			Map reqs = (Map)appReqs.get(id);
			if (reqs == null) {
				reqs = new Hashtable();
				appReqs.put(id, reqs);
			}
			return reqs;
		}
	}

	private void cancelAllRequest() {
		synchronized(appReqs) {
			Iterator ite = appReqs.keySet().iterator();
			while(ite.hasNext()) {
				// getReqs re-enters the appReqs monitor already held here, which Java permits.
				cancelAllRequest((String)ite.next());
			}
			appReqs.clear();
		}
	}

	private void cancelAllRequest(String id) {
		Map reqs = getReqs(id);
		MsgClient.RequestItem[] ris;
		synchronized(reqs) {
			ris = new MsgClient.RequestItem[reqs.size()];
			// Items are copied under the map lock, then notified outside it so each item's own
			// monitor is taken separately.
			reqs.values().toArray(ris);
		}
		for (int i = 0; i < ris.length; i++) {
			synchronized(ris[i]) {
				// A zero time makes the waiting loop in sendRequest exit with whatever resp holds,
				// normally null.
				ris[i].time = 0;
				ris[i].notify();
			}
		}
		reqs.clear();
	}

	private MsgClient.RequestItem addRequest(Msg msg) {
		MsgClient.RequestItem ri = new MsgClient.RequestItem();
		// Key example: seq 7 and cmd 12 give "7-12" under the source app id. An older item with
		// the same key is displaced and woken as cancelled.
		MsgClient.RequestItem ori = (MsgClient.RequestItem)getReqs(msg.getSrc()).put(new StringBuffer().append(msg.getSeq()).append("-").append(msg.getCmd()).toString(), ri);
		if (ori != null) {
			synchronized(ori) {
				ori.time = 0;
				ori.notify();
			}
		}
		return ri;
	}

	private boolean notifyRequest(Msg msg) {
		// Looked up under the response's destination, which must equal the source the request was
		// filed under.
		MsgClient.RequestItem ri = (MsgClient.RequestItem)getReqs(msg.getDst()).get(new StringBuffer().append(msg.getSeq()).append("-").append(msg.getCmd()).toString());
		if (ri != null) {
			synchronized(ri) {
				ri.time = 0;
				// Error responses wake the waiter without a result, so sendRequest returns null.
				if (!msg.isError()) ri.resp = msg;
				ri.notify();
			}
			return true;
		} else {
			return false;
		}
	}

	private MsgClient.RequestItem removeRequest(Msg msg) {
		// Keyed by source like addRequest, so the entry is found even after the response has been
		// consumed.
		return (MsgClient.RequestItem)getReqs(msg.getSrc()).remove(new StringBuffer().append(msg.getSeq()).append("-").append(msg.getCmd()).toString());
	}

	@Override
	public void onStarting(Object server) throws Exception {
		super.onStarting(server);
		if (msgHandler instanceof ServerLifeEventHandler) {
			((ServerLifeEventHandler)msgHandler).onStarting(server);
		}
	}

	@Override
	public void onStarted(Object server) throws Exception {
		super.onStarted(server);
		if (msgHandler instanceof ServerLifeEventHandler) {
			((ServerLifeEventHandler)msgHandler).onStarted(server);
		}
	}

	@Override
	public void onStopping(Object server) throws Exception {
		super.onStopping(server);
		if (msgHandler instanceof ServerLifeEventHandler) {
			((ServerLifeEventHandler)msgHandler).onStopping(server);
		}
	}

	@Override
	public void onStopped(Object server) throws Exception {
		// Pending requests are released before the server finishes stopping so no caller stays
		// blocked on a dead link.
		cancelAllRequest();
		super.onStopped(server);
		if (msgHandler instanceof ServerLifeEventHandler) {
			((ServerLifeEventHandler)msgHandler).onStopped(server);
		}
	}

	@Override
	public void onThreadStart() {
		super.onThreadStart();
		if (msgHandler instanceof ThreadLifeEventHandler) {
			((ThreadLifeEventHandler)msgHandler).onThreadStart();
		}
	}

	@Override
	public void onThreadEnd() {
		super.onThreadEnd();
		if (msgHandler instanceof ThreadLifeEventHandler) {
			((ThreadLifeEventHandler)msgHandler).onThreadEnd();
		}
	}

	@Override
	public void onConnect(TCPServer server, TCPRequest request) throws Exception {
		super.onConnect(server, request);
		msgHandler.onConnect(request);
	}

	@Override
	public void onDisconnect(TCPServer server, TCPRequest request) throws Exception {
		super.onDisconnect(server, request);
		if (request != null) {
			// The disconnecting request is handed to handleLogout as the connection whose
			// logged-in state and app ids are cleared.
			handleLogout(request);
		}
		msgHandler.onDisconnect(request);
	}

	/**
	 * Waiters for the app are cancelled before the handler hears of the annulment.
	 */
	protected void onAnnulApp(TCPConnection link, String app) {
		//request
		cancelAllRequest(app);

		//disconnect
		msgHandler.onAnnulApp(link, app);
	}

	@Override
	protected int onCheckPacketSize(TCPConnection link, Buffer bf) {
		// The int at offset 0 is the whole packet length, header included. Example: header 20 with
		// 12 bytes buffered returns 0, meaning wait for more. More than 4 bytes must be present
		// before the header is read.
		if (bf.length() > 4) {
			int i = bf.getInt(0);
			if (bf.length() >= i) { return i; }
		}
		return 0;
	}

	@Override
	protected void onDisposePacket(TCPConnection link, byte[] data, int offset, int len) throws Exception {
		DES des = (DES)link.getProperty("msg.encrypt_des");
		boolean isLogined = link.getProperty("msg.logined", 0) != 0;
		// DES may be null before login; the packer is given whatever the connection currently
		// holds.
		Msg msg = msgPacker.unpack(data, offset, len, des);
		switch (msg.getCmd()) {
			case SYSCMD_LOGIN_REQ:
				// Login is the only command accepted before login, and a failed attempt closes the
				// connection.
				if (!handleLogin(link, msg)) {
					link.close();
				}
				break;
			case SYSCMD_REG_REQ:
				if (isLogined) {
					handleRegister(link, msg);
				}
				break;
			case SYSCMD_ANNUL_REQ:
				if (isLogined) {
					handleAnnul(link, msg);
				}
				break;
			case SYSCMD_ACTIVE_TEST:
				if (isLogined) {
					handleActiveTest(link, msg);
				}
				break;
			default:
				// Messages are dropped unless the sender owns the message's source id through this
				// connection and no filter rejects them.
				if (isLogined && getAppClient(msg.getSrc()) == link && !filterMsg(msg)) {
					if (msg.getDst().length() > 0) {
						if (!sendMsgDirect(msg)) {
							// Undeliverable messages go back after swapDst as an error with data
							// cleared and compression and encryption off; sendMsg then applies
							// filters again.
							msg.swapDst();
							msg.setError();
							msg.setCompress(false);
							msg.setEncrypt(false);
							msg.setData(null);
							sendMsg(msg);
						}
					} else if (!notifyRequest(msg) && !msg.isError()) {
						msgHandler.onDisposeMsg(link, msg);
					}
				}
				break;
		}
	}

	private void handleActiveTest(TCPConnection link, Msg msg) {
		//response
		try {
			// Echoes the test message back, packed without the session key.
			link.write(msgPacker.pack(msg));
		} catch (Throwable e) {
			link.close();
		}
	}

	/**
	 * Synchronized with handleRegister and handleLogout so ownership changes to apps happen one at
	 * a time.
	 */
	private synchronized void handleAnnul(TCPConnection link, Msg msg) {
		byte[] data = msg.getData();
		if (data != null) {
			String[] validApps = (String[])link.getProperty("msg.valid_apps");
			boolean regularId = link.getProperty("msg.valid_apps_regular", 0) != 0;
			// Ids may be separated by semicolons, commas or whitespace; blanks and ids outside the
			// login's allowed list are skipped.
			String[] ids = new String(data).split("[;,\\s]+");
			for (int i = 0; i < ids.length; i++) {
				ids[i] = ids[i].trim();
				if (ids[i].length() == 0 || (validApps != null && validApps.length > 0 && !matchesStrings(validApps, ids[i], regularId))) { continue; }

				//unregister app
				TCPConnection owner = (TCPConnection)apps.get(ids[i]);
				// Only ids owned by this connection are removed; others are ignored silently.
				if (owner == link) {
					apps.remove(ids[i]);
					try {
						//unregister app success notify
						Msg notifyMsg = new Msg(SYSCMD_ANNUL_NOTIFY);
						notifyMsg.setData(ids[i].getBytes());
						notifyMsg.setEncrypt(true);
						link.write(msgPacker.pack(notifyMsg, (DES)link.getProperty("msg.encrypt_des")));
					} catch (Throwable e) {}

					//disconnect
					onAnnulApp(link, ids[i]);
				}
			}
		}
	}

	private boolean matchesStrings(String[] ss, String s, boolean regular) {
		for (int i = 0; i < ss.length; i++) {
			// In regular mode each entry is a regex that must match the whole id via
			// String.matches.
			if ((!regular && s.equals(ss[i])) || (regular && s.matches(ss[i]))) { return true; }
		}
		return false;
	}

	/**
	 * Returns the first child config whose attribute equals, or with regularId set regex-matches,
	 * the value; null if none match.
	 */
	private Config matchesConfigs(Config conf, String attrName, String attrValue) {
		Config pc;
		for (int i = 0; i < conf.getConfigCount(); i++) {
			pc = conf.getConfig(i);
			boolean regularId = Type.getBoolean(pc.getAttribute("regularId"), false);
			String value = pc.getAttribute(attrName, "");
			if ((!regularId && attrValue.equals(value)) || (regularId && attrValue.matches(value))) { return pc; }
		}
		return null;
	}

	private synchronized void handleRegister(TCPConnection link, Msg msg) {
		byte[] data = msg.getData();
		if (data != null) {
			String[] validApps = (String[])link.getProperty("msg.valid_apps");
			boolean regularId = link.getProperty("msg.valid_apps_regular", 0) != 0;
			String[] ids = new String(data).split("[;,\\s]+");
			for (int i = 0; i < ids.length; i++) {
				ids[i] = ids[i].trim();
				if (ids[i].length() == 0 || (validApps != null && validApps.length > 0 && !matchesStrings(validApps, ids[i], regularId))) { continue; }

				//register app
				TCPConnection owner = (TCPConnection)apps.put(ids[i], link);
				if (owner != null && owner != link) {
					try {
						//notify the previous owner that the app was taken over
						Msg notifyMsg = new Msg(SYSCMD_ANNUL_NOTIFY);
						notifyMsg.setData(ids[i].getBytes());
						notifyMsg.setEncrypt(true);
						owner.write(msgPacker.pack(notifyMsg, (DES)owner.getProperty("msg.encrypt_des")));
					} catch (Throwable e) {
						//nothing to do!
					}
					// Runs even if the notify write failed, so the displaced owner's pending
					// requests are still cancelled.
					onAnnulApp(owner, ids[i]);
				}

				try {
					//register app success notify
					Msg notifyMsg = new Msg(SYSCMD_REG_NOTIFY);
					notifyMsg.setData(ids[i].getBytes());
					notifyMsg.setEncrypt(true);
					// The success notice is sent even when the link already owned the id, and the
					// handler is told again.
					link.write(msgPacker.pack(notifyMsg, (DES)link.getProperty("msg.encrypt_des")));
				} catch (Throwable e) {
					//nothing to do!
				}

				msgHandler.onRegisterApp(link, ids[i]);
			}
		}
	}

	private synchronized void handleLogout(TCPConnection link) {
		// Clearing the flag first makes a second call, such as disconnect after an earlier logout,
		// do nothing.
		if (link.getProperty("msg.logined", 0) != 0) {
			link.removeProperty("msg.logined");
			// Iterates a snapshot so removals do not disturb the loop.
			String[] ids = getApps();
			for (int i = 0; i < ids.length; i++) {
				TCPConnection owner = getAppClient(ids[i]);
				if (link == owner) {
					apps.remove(ids[i]);
					onAnnulApp(link, ids[i]);
				}
			}
			msgHandler.onLogout(link);
			link.setId("");
			link.setName("");
		}
	}

	private boolean handleLogin(TCPConnection link, Msg msg) {
		byte[] data = msg.getData();
		try {
			if (data != null) {
				ByteBuffer bf = ByteBuffer.wrap(data);
	
				// Layout: int length, id bytes, int length, challenge bytes. Any exception,
				// including a challenge shorter than 16 bytes, ends in false.
				int len = bf.getInt();
				if (len > bf.remaining()) { return false; }
				byte[] idBytes = new byte[len];
				bf.get(idBytes);
				len = bf.getInt();
				if (len > bf.remaining()) { return false; }
				byte[] chlKey = new byte[len];
				bf.get(chlKey);
	
				String cid = new String(idBytes);
				String cname = "";
				// The last 16 bytes are the MD5 check and the rest is the encrypted client key.
				// Example: a 24-byte challenge leaves 8 key bytes (DES); a 40-byte one leaves 24
				// (triple DES).
				byte[] erKey = Bytes.subBytes(chlKey, 0, chlKey.length-16);
				byte[] rKeyCheck = Bytes.subBytes(chlKey, chlKey.length-16);
				boolean des3;
				if (erKey.length > 16) {
					des3 = true;
				} else {
					des3 = false;
				}
				byte[] rootKey;
	
				if (clientValidateConfig != null) {
					Config pc = matchesConfigs(clientValidateConfig, "id", cid);
					if (pc == null) { return false; }
	
					cname = pc.getAttribute("name", "");
	
					String str = pc.getProperty("ips", "").trim();
					if (str.length() > 0) {
						String ip = link.getRemoteAddress().getAddress().getHostAddress();
						// Addresses in 127.0.0.x skip the IP list.
						if (!ip.startsWith("127.0.0.")) {
							String[] ips = str.split("[;,\\s]+");
							boolean find = false;
	
							for (int i = 0; i < ips.length; i++) {
								if (IPChecker.matchesIP(ip, ips[i].trim())) {
									find = true;
									break;
								}
							}
	
							if (!find) { return false; }
						}
					}
	
					str = pc.getProperty("key", "").trim();
					rootKey = MsgClient.translateRootKey(str, des3);
	
					str = pc.getProperty("apps", "");
					if (str.length() > 0) {
						// This local array shadows the apps field; duplicates are removed via the
						// set.
						String[] apps = str.split("[;,\\s]+");
	
						Set set = new HashSet();
						for (int i = 0; i < apps.length; i++) {
							String id = apps[i].trim();
							if (id.length() > 0) { set.add(id); }
						}
	
						apps = new String[set.size()];
						set.toArray(apps);
						link.setProperty("msg.valid_apps", apps);
						// Stored as 1 or 0 because link properties are read back as ints in
						// handleRegister and handleAnnul.
						link.setProperty("msg.valid_apps_regular", (Type.getBoolean(pc.getAttribute("regularApp"), false)? 1 : 0));
					}
				} else {
					rootKey = MsgClient.translateRootKey("", des3);
				}
	
				byte[] rKey;
				if (!des3) {
					rKey = DES.desDecrypt(erKey, rootKey);
				} else {
					rKey = DES.des3Decrypt(erKey, rootKey);
				}
				// The decrypted key must be as long as the root key, and MD5 of it with the id
				// must equal the check bytes.
				if (rKey != null && rKey.length == rootKey.length) {
					byte[] lrKeyCheck = MD5.getMD5Digest(rKey, idBytes);
					if (Bytes.bytesEquals(lrKeyCheck, rKeyCheck)) {
						byte[] cKey;
						if (!des3) {
							cKey = DES.genDesKey();
							erKey = DES.desEncrypt(cKey, rKey);
						} else {
							cKey = DES.genDes3Key();
							erKey = DES.des3Encrypt(cKey, rKey);
						}
	
						DES des = new DES(des3);
						des.setSecretKey(cKey);
						link.setProperty("msg.encrypt_des", des);

						Msg resp = new Msg(SYSCMD_LOGIN_RESP);
						resp.setData(erKey);
						// The response is packed unencrypted because its payload is already
						// encrypted with the client's key; the logged-in flag is set only after
						// the write succeeds.
						link.write(msgPacker.pack(resp));
						link.setProperty("msg.logined", 1);
	
						link.setId(cid);
						link.setName(cname);
						msgHandler.onLogin(link);
						return true;
					}
				}
			}
		} catch (Throwable e) {
		}
		return false;
	}

	@Override
	public Mapping getStatistics() {
		Mapping m = super.getStatistics();

		// Keys are prefixed with the class name so they do not clash with entries from the
		// superclass.
		String prefix = getClass().getName();
		m.setInt(new StringBuffer().append(prefix).append("@appCount").toString(), apps.size());

		StringList sl = new StringList();
		Mapping ra = new Mapping();
		Iterator ite;
		synchronized(apps) {
			ite = apps.entrySet().iterator();
			while(ite.hasNext()) {
				Map.Entry e = (Map.Entry)ite.next();
				String id = (String)e.getKey();
				String link = e.getValue().toString();
				// Ids are grouped under each connection's string form, then one "connection:
				// id1,id2" line is emitted per group.
				ra.addArray(link, new String[] {id});
			}
		}

		ite = ra.entrySet().iterator();
		while(ite.hasNext()) {
			Map.Entry e = (Map.Entry)ite.next();
			sl.add(new StringBuffer().append(e.getKey()).append(": ").append(Strings.join((Object[])e.getValue(), ",")).toString());
		}
		m.set(new StringBuffer().append(prefix).append("@clientInfo").toString(), sl);

		return m;
	}

}
