/*
 * Message object that carries a command code, a sequence number, source and destination ids, a
 * type string, a data payload and compress/encrypt flags, with no compression or encryption done
 * here. Constructors that take a command draw a fresh number from a global counter. The setters
 * for src, dst and type turn null into "", trim the value and reject anything longer than 127
 * characters. To reply, a receiver calls swapDst, which keeps seq, and then sets new data. isError
 * is true only when type equals "ERROR".
 */
package cat.net.msg;

/**
 * 通讯基本消息实现。 消息的对象化可有效的降低网络交互的效率，但同时带来了方便快捷。 内部实现对于 seq，src 和 dst 进行了处理。
 * 客户端请求对象，接收请求对象 seq 相同。请求对象 src 与接收对象 dst 相对应，反之亦然。 消息对接收对象 swapDst 后，再赋
 * 于新的 data 域，即可以返回数据 data 为函数返回数据。特定数据需要特定类中调用。 默认实现的 isError 是根据 TYPE_ERROR
 * 的值进行判断的。 消息还隐含的加入了压缩与加密此属性，但本类中并未作具体实现。
 */
public class Msg implements Cloneable {
    public final static String TYPE_ERROR = "ERROR";

    /**
     * One counter shared by every Msg, read and advanced only through the synchronized
     * getSequence.
     */
    private static int globalSequence = 0;

    private byte[] data = null;

    private String dst = "";

    private boolean isCompress = false;

    private boolean isEncrypt = false;

    private int cmd = 0;

    private int seq = 0;

    private String src = "";

    private String type = "";

    /**
     * 全局序列
     */
    public static synchronized int getSequence() {
        // Pre-increment, so the first call returns 1; after Integer.MAX_VALUE the int wraps to
        // negative numbers.
        return ++globalSequence;
    }

    /**
     * 缺省的构造函数。
     */
    public Msg() {
    }

    /**
     * 缺省的构造函数。
     */
    public Msg(final int cmd) {
        // Delegates with empty src and dst and null data, so this message still gets a new
        // sequence number.
        this(cmd, "", "", null);
    }

    /**
     * 全参数的构造函数。
     */
    public Msg(final int cmd, final String src, final String dst, final byte[] data) {
        // Every constructor that reaches this one takes a fresh seq, while the no-argument
        // constructor leaves seq at 0.
        setSeq(getSequence());
        setCmd(cmd);
        setSrc(src);
        setDst(dst);
        setData(data);
    }

    /**
     * 缺省的构造函数。
     */
    public Msg(final int cmd, final String src) {
        this(cmd, src, "", null);
    }

    /**
     * 缺省的构造函数。
     */
    public Msg(final int cmd, final String src, final String dst) {
        this(cmd, src, dst, null);
    }

    /**
     * 复制消息对象。
     */
    @Override
    public Object clone() {
        Object o = null;
        try {
            // Object.clone makes a shallow copy: the clone keeps the same seq and shares the data
            // array with the original.
            o = super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return o;
    }

    /**
     * 用于生新的序列号
     */
    public void newSeq() {
        // Gives a reused message a new number so it is no longer matched as the earlier request.
        setSeq(getSequence());
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("seq:");
        // Seq is printed in hex, so 26 appears as "1a".
        sb.append(Integer.toHexString(seq));
        sb.append(", cmd:");
        sb.append(cmd);
        if (type.length() > 0) {
            sb.append(", type:");
            sb.append(type);
        }
        sb.append(", src:");
        sb.append(src);
        sb.append(", dst:");
        sb.append(dst);
        sb.append(", data:");
        // Only the data length is shown, 0 when data is null.
        sb.append((data == null) ? 0 : data.length);
        return sb.toString();
    }

    /**
     * 获得消息的 data 数据。无压缩加密处理。
     */
    public byte[] getData() {
        return data;
    }

    /**
     * 获取远端对对像标识。
     */
    public String getDst() {
        return dst;
    }

    /**
     * 获取业务码。
     */
    public int getCmd() {
        return cmd;
    }

    /**
     * 获取消息流水。
     */
    public int getSeq() {
        return seq;
    }

    /**
     * 获取本地源对像标识。
     */
    public String getSrc() {
        return src;
    }

    public String getType() {
        return type;
    }

    /**
     * 交换 Dst 与 Src 的值。
     */
    public void swapDst() {
        String tmp = dst;
        // After the swap, dst points back at the original sender while seq stays the same, so the
        // requester can match the reply.
        dst = src;
        src = tmp;
    }

    /**
     * 压缩标识。
     */
    public boolean isCompress() {
        return isCompress;
    }

    /**
     * 加密标识。
     */
    public boolean isEncrypt() {
        return isEncrypt;
    }

    /**
     * 是否为错误消息。
     */
    public boolean isError() {
        return isType(TYPE_ERROR);
    }

    /**
     * 类型判断。
     */
    public boolean isType(final String theType) {
        // An exact, case-sensitive comparison; type is never null because it starts as "" and
        // setType normalizes null.
        return (type.equals(theType));
    }

    /**
     * 设置消息的 data 数据。无压缩加密处理。
     */
    public void setData(final byte[] data) {
        this.data = data;
    }

    /**
     * 设置远端对对像标识。
     */
    public void setDst(final String dst) {
        String s;
        if (null == dst)
            s = "";
        else
            s = dst.trim();
        // The length is checked after trimming, so "  abc  " is stored as "abc" and only 128 or
        // more characters after trimming are rejected.
        if (s.length() > 127)
            throw new IllegalArgumentException("dst too long!");
        this.dst = s;
    }

    /**
     * 设置错误标识。
     */
    public void setError() {
        setType(TYPE_ERROR);
    }

    /**
     * 设置压缩标识。
     */
    public void setCompress(final boolean isCompress) {
        this.isCompress = isCompress;
    }

    /**
     * 设置加密标识。
     */
    public void setEncrypt(final boolean isEncrypt) {
        this.isEncrypt = isEncrypt;
    }

    /**
     * 设置业务码。
     */
    public void setCmd(final int cmd) {
        this.cmd = cmd;
    }

    /**
     * 设置消息流水。
     */
    public void setSeq(final int seq) {
        this.seq = seq;
    }

    /**
     * 设置本地源对像标识。
     */
    public void setSrc(final String src) {
        String s;
        if (null == src)
            s = "";
        else
            s = src.trim();
        if (s.length() > 127)
            throw new IllegalArgumentException("src too long!");
        this.src = s;
    }

    /**
     * 设置消息类型。
     */
    public void setType(final String type) {
        String s;
        if (null == type)
            s = "";
        else
            s = type.trim();
        // Type follows the same null, trim and 127-character rule as src and dst.
        if (s.length() > 127)
            throw new IllegalArgumentException("type too long!");
        this.type = s;
    }

}
