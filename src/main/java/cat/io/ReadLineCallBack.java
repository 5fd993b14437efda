package cat.io;

/**
 * 读取行信息时所触发的回调函数
 */
public interface ReadLineCallBack {
    /**
     * 在读取一行信息完成后触发。通过返回true和false判断是否继续循环。
     * @param line 当前行的值，略去换行符
     * @return 返回true继续循环，返回false终止读取
     */
    boolean onReadLine(String line);
}
