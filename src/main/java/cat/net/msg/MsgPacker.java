/*
 * Converts a Msg to and from a length-prefixed byte frame. The frame holds a 4-byte total length,
 * seq, cmd, an encrypt flag byte and a flags byte whose bit 0 marks compression. Type, source and
 * destination follow, each as a one-byte length plus its bytes, and the data comes last. Packing
 * compresses the data and then encrypts it, and unpacking reverses this; each cipher call locks
 * the shared DES object.
 */
package cat.net.msg;

import cat.util.Compression;
import cat.util.crypto.DES;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MsgPacker {
		
	public byte[] pack(Msg msg) {
		return pack(msg, null);
	}
	
	public byte[] pack(Msg msg, DES des) {
		byte[] eData;
		byte[] data = msg.getData();
		if (data != null && data.length > 0) {
			eData = encodeData(data, (msg.isEncrypt() ? des : null), msg.isCompress());
		}else {
			eData = data;
		}
		// 1024 bytes of slack covers the 14-byte fixed header, the three length bytes and three
		// strings of at most 255 bytes each.
		ByteBuffer bf = ByteBuffer.allocate(((eData == null) ? 0 : eData.length) + 1024);
		bf.putInt(0);
		bf.putInt(msg.getSeq());
		bf.putInt(msg.getCmd());
		// The flag is 1 only when encryption was requested and a cipher was given, which is
		// exactly when encodeData encrypted.
		bf.put((msg.isEncrypt() && des != null) ? (byte)1 : (byte)0);
		int b = 0;
		if (msg.isCompress()) b |= 1;
		bf.put((byte)b);
		
		byte[] tmp = msg.getType().getBytes();
		bf.put((byte)tmp.length);
		bf.put(tmp);
		
		tmp = msg.getSrc().getBytes();
		bf.put((byte)tmp.length);
		bf.put(tmp);
		
		tmp = msg.getDst().getBytes();
		bf.put((byte)tmp.length);
		bf.put(tmp);
		
		if (eData != null && eData.length > 0) {
			bf.put(eData);
		}
		((Buffer) bf).flip();
		
		// 在包头写入整个数据包的长度
		bf.putInt(bf.remaining());
		((Buffer) bf).position(0);
		// After the flip, putInt replaced the leading placeholder with the frame length, which
		// includes those 4 bytes; a 20-byte header plus 10 data bytes stores 30.
		tmp = new byte[bf.remaining()];
		bf.get(tmp);
		
		return tmp;
	}
	
	public Msg unpack(byte[] data) {
		return unpack(data, 0, data.length);
	}
	
	public Msg unpack(byte[] data, int offset, int len) {
		return unpack(data, offset, len, null);
	}
	
	public Msg unpack(byte[] data, int offset, int len, DES des) {
		Msg msg = null;
		byte[] tmp;
		ByteBuffer bf = ByteBuffer.wrap(data, offset, len);
		// Accepted only when the stored length minus its own 4 bytes equals the rest of the slice;
		// otherwise null is returned.
		if (bf.remaining() >= 4 && bf.getInt() - 4 == bf.remaining()) {
			msg = new Msg();
			msg.setSeq(bf.getInt());
			msg.setCmd(bf.getInt());
			msg.setEncrypt(bf.get() != 0);
			int b = bf.get() & 0xFF;
			msg.setCompress((b & 1) != 0);
			
			// Length bytes are read as unsigned, 0 to 255.
			tmp = new byte[bf.get() & 0xFF];
			bf.get(tmp);
			msg.setType(new String(tmp));
			
			tmp = new byte[bf.get() & 0xFF];
			bf.get(tmp);
			msg.setSrc(new String(tmp));
			
			tmp = new byte[bf.get() & 0xFF];
			bf.get(tmp);
			msg.setDst(new String(tmp));
			
			int i = bf.remaining();
			if (i > 0) {
				tmp = new byte[i];
				bf.get(tmp);
				// The frame's own flag, not the caller, decides whether the given cipher is
				// applied.
				msg.setData(decodeData(tmp, (msg.isEncrypt() ? des : null), msg.isCompress()));
			}
		}
		return msg;
	}
	
	/**
	 * Reverses encodeData by decrypting first and then decompressing; a failure in either step
	 * becomes an IllegalStateException.
	 */
	protected byte[] decodeData(byte[] bs, DES des, boolean isCompress) {
		byte[] d = bs;
		if (d != null) {
			if (des != null) {
				try {
					synchronized(des) {
						d = des.decrypt(d);
					}
				}catch(Throwable e) {
					throw new IllegalStateException("decrypt msg error!", e);
				}
			}
			if (isCompress) {
				try {
					d = Compression.decompress(d);
				}catch(Throwable e) {
					throw new IllegalStateException("decompress msg error!", e);
				}
			}
		}	
		return d;
	}
	
	/**
	 * Compresses before encrypting. A compression error is swallowed and the data stays as it was,
	 * while an encryption error becomes an IllegalStateException.
	 */
	protected byte[] encodeData(byte[] bs, DES des, boolean isCompress) {
		byte[] d = bs;
		if (d != null) {
			if (isCompress) {
				try {
					d = Compression.compress(d);
				}catch(Throwable e) {}
			}
			if (des != null) {
				try {
					synchronized(des) {
						d = des.encrypt(d);
					}
				}catch(Throwable e) {
					throw new IllegalStateException("encrypt msg error!", e);
				}
			}
		}	
		return d;
	}

}
