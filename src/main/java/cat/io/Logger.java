package cat.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes timestamped lines either to a caller-supplied stream or to a file per date under a
 * directory. An optional extra writer can also receive lines, and it has its own threshold.
 */
public class Logger
{
  // 本类名称, 查找调用者时用于跳过日志类自身的栈帧
  private static final String loggerClassName;

  /**
   * Levels are ordered. A message is written where the threshold is less than or equal to its
   * level. For example, with threshold INFO (1), a WARN (2) line is written and a DEBUG (0) line
   * is not.
   */
  public static final int LOG_LEVEL_DEBUG = 0;
  public static final int LOG_LEVEL_INFO = 1;
  public static final int LOG_LEVEL_WARN = 2;
  public static final int LOG_LEVEL_ERROR = 3;
  /**
   * OFF is never written. The log method drops any level of 4 or more before any output.
   */
  public static final int LOG_LEVEL_OFF = 4;

  /**
   * These defaults are read by the field initializers, so changing them affects only loggers
   * constructed afterwards.
   */
  private static String defaultNameSeparator = " ";
  private static String defaultFileNameDateFormat = "yyyy-MM-dd";

  /**
   * SimpleDateFormat keeps internal state. Every formatting call here happens inside the
   * synchronized rollOver or subAppend.
   */
  private final SimpleDateFormat fileNameDateFormat =
      new SimpleDateFormat(defaultFileNameDateFormat);
  private final SimpleDateFormat dateTimeFormat =
      new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
  private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
  /**
   * A single shared Date is reused for each line to avoid an allocation. It is only reset inside
   * synchronized methods.
   */
  private final Date now = new Date();

  private String nameSeparator = defaultNameSeparator;
  private String extName = ".log";
  private PrintWriter out = null;
  private PrintWriter extOut = null;
  private String curFileName = null;

  private boolean closed;
  private int level = Logger.LOG_LEVEL_INFO;
  private int extendLevel = Logger.LOG_LEVEL_DEBUG;
  private boolean showLogLevel = false;
  private boolean logCallerInfo = false;
  private int logCallerInfoLevel = Logger.LOG_LEVEL_DEBUG;

  private final File path;
  private final String name;
  private final boolean isFileLog;

  static
  {
    loggerClassName = Logger.class.getName();
  }

  /**
   * 获取默认名称分隔符
   * @return 分隔符字符串
   */
  public static String getDefaultNameSeparator()
  {
    return defaultNameSeparator;
  }

  /**
   * 设置默认名称分隔符
   * @param nameSeparator 分隔符字符串
   */
  public static void setDefaultNameSeparator(final String nameSeparator)
  {
    defaultNameSeparator = nameSeparator;
  }

  /**
   * 设置默认日志文件名时间格式
   * @param format SimpleDateFormat 日期格式
   */
  public static void setDefaultFileNameDateFormat(final String format)
  {
    defaultFileNameDateFormat = format;
  }

  /**
   * 获取默认日志文件名时间格式
   * @return String
   */
  public static String getDefaultFileNameDateFormat()
  {
    return defaultFileNameDateFormat;
  }

  /**
   * 创建控制台流日志对象
   * @param os OutputStream 输出流对象
   * @param level int 日志级别
   */
  public Logger(final OutputStream os, final int level)
  {
    this.path = null;
    this.name = "<OutputStream>";
    // Autoflush PrintWriter, so each println flushes. close() leaves this stream open, and the
    // caller keeps ownership of it.
    this.out = new PrintWriter(os, true);
    this.level = level;
    this.isFileLog = false;
  }

  /**
   * 创建控制台流日志对象
   * @param writer Writer 输出流对象
   * @param level int 日志级别
   */
  public Logger(final Writer writer, final int level)
  {
    this.path = null;
    this.name = "<Writer>";
    this.out = new PrintWriter(writer, true);
    this.level = level;
    this.isFileLog = false;
  }

  /**
   * 创建文件日志对象
   * @param path String 文件路径
   * @param name String 文件名称
   * @param extName String 文件扩展名称
   * @param level int 日志级别
   * @throws IOException 日志文件创建失败
   */
  public Logger(final String path,
                final String name,
                final String extName,
                final int level) throws IOException
  {
    this.path = new File(path);

    // Missing directories are created. Construction fails if they neither exist nor can be made.
    if (!this.path.exists() && !this.path.mkdirs())
    {
      throw new IOException("无法创建日志文件路径\"" + this.path + "\"");
    }

    // A null name becomes "". The file name then starts directly with the date, with no separator.
    this.name = (name != null ? name : "");

    if (extName != null && extName.length() > 0)
    {
      // A leading dot is added if absent, so "txt" becomes ".txt". A null or empty value keeps
      // ".log".
      this.extName = !extName.startsWith(".") ? "." + extName : extName;
    }

    this.level = level;
    this.isFileLog = true;
    // Opens the current date's file at once, so out is non-null before the first write. An
    // unopenable file fails construction.
    this.rollOver(); // 初始化文件日志文件流
  }

  /**
   * 创建日志文件名为 name + " yyyy-MM-dd" + ".log" 的文件日志对象
   * @param name String
   * @throws IOException 日志文件创建失败
   */
  public Logger(final String name) throws IOException
  {
    // "." is resolved against the process working directory.
    this(".", name, Logger.LOG_LEVEL_INFO);
  }

  /**
   * 创建日志文件名为 name + " yyyy-MM-dd" + ".log" 的文件日志对象
   * @param name String
   * @param level int 日志级别
   * @throws IOException 日志文件创建失败
   */
  public Logger(final String name, final int level) throws IOException
  {
    this(".", name, level);
  }

  /**
   * 创建日志文件名为 name + " yyyy-MM-dd" + ".log" 的文件日志对象
   * @param path String 文件路径
   * @param name String 文件名称
   * @throws IOException 日志文件创建失败
   */
  public Logger(final String path, final String name) throws IOException
  {
    this(path, name, Logger.LOG_LEVEL_INFO);
  }

  /**
   * 创建日志文件名为 name + " yyyy-MM-dd" + ".log" 的文件日志对象
   * @param path String 文件路径
   * @param name String 文件名称
   * @param level int 日志级别
   * @throws IOException 日志文件创建失败
   */
  public Logger(final String path, final String name, final int level)
      throws IOException
  {
    this(path, name, ".log", level);
  }

  /**
   * 创建控制台流日志对象
   * @param os OutputStream 输出流对象
   */
  public Logger(final OutputStream os)
  {
    this(os, Logger.LOG_LEVEL_INFO);
  }

  /**
   * 创建控制台流日志对象
   * @param writer Writer 输出流对象
   */
  public Logger(final Writer writer)
  {
    this(writer, Logger.LOG_LEVEL_INFO);
  }

  /**
   * 创建标准输出流日志对象
   */
  public Logger()
  {
    this(System.out);
  }

  /**
   * 创建标准输出流日志对象
   * @param level int 日志级别
   */
  public Logger(final int level)
  {
    this(System.out, level);
  }

  /**
   * 是否已关闭
   *
   * @return boolean
   */
  public boolean isClesed()
  {
    return this.closed;
  }

  /**
   * 关闭文件日志对象
   */
  public synchronized void close()
  {
    // Only file streams opened by this logger are closed. Supplied streams and the extra writer
    // are dropped without being closed.
    if (this.isFileLog && this.out != null)
    {
      this.out.close();
      this.curFileName = null;
    }

    this.out = null;
    this.extOut = null;
    // Once closed, log and rollOver throw IllegalStateException.
    this.closed = true;
  }

  /**
   * 获取文件扩展名
   * @return String
   */
  public String getExtName()
  {
    return this.extName;
  }

  /**
   * 获取文件或标识名
   * @return String
   */
  public String getName()
  {
    return this.name;
  }

  /**
   * 设置时间戳格式
   * @param format String 时间戳格式 默认:MM-dd HH:mm:ss.SSS
   */
  public void setDateTimeFormat(final String format)
  {
    this.dateTimeFormat.applyPattern(format);
  }

  /**
   * 设置时间戳格式
   * @param format String 时间戳格式 默认:HH:mm:ss.SSS
   */
  public void setTimeFormat(final String format)
  {
    this.timeFormat.applyPattern(format);
  }

  /**
   * 是否是文件日志
   *
   * @return boolean
   */
  public boolean isFileLog()
  {
    return this.isFileLog;
  }

  /**
   * 获取日志级别
   * @return int 日志级别
   */
  public int getLevel()
  {
    return this.level;
  }

  /**
   * 设置日志级别
   * @param level int 日志级别 默认:LOG_LEVEL_INFO
   */
  public void setLevel(final int level)
  {
    this.level = level;
  }

  /**
   * 获取扩展日志流的日志级别
   *
   * @return int
   */
  public int getExtendLevel()
  {
    return this.extendLevel;
  }

  /**
   * 设置扩展日志流的日志级别
   *
   * @param level int 日志级别 默认:LOG_LEVEL_DEBUG
   */
  public void setExtendLevel(final int level)
  {
    this.extendLevel = level;
  }

  /**
   * 设置是否显示日志级别
   * @param showLogLevel boolean 默认:false
   */
  public void setShowLogLevel(final boolean showLogLevel)
  {
    this.showLogLevel = showLogLevel;
  }

  /**
   * 是否显示日志级别
   *
   * @return boolean
   */
  public boolean isShowLogLevel()
  {
    return this.showLogLevel;
  }

  /**
   * 是否记录调用栈信息
   *
   * @return boolean
   */
  public boolean isLogCallerInfo()
  {
    return this.logCallerInfo;
  }

  /**
   * 设置是否记录调用栈信息
   * @param logCallerInfo boolean 默认:false
   */
  public void setLogCallerInfo(final boolean logCallerInfo)
  {
    this.logCallerInfo = logCallerInfo;
  }

  /**
   * 获取记录调用栈信息日志级别
   *
   * @return int
   */
  public int getLogCallerInfoLevel()
  {
    return this.logCallerInfoLevel;
  }

  /**
   * 设置记录调用栈信息日志级别
   * @param logCallerInfoLevel int 默认:LOG_LEVEL_DEBUG
   */
  public void setLogCallerInfoLevel(final int logCallerInfoLevel)
  {
    this.logCallerInfoLevel = logCallerInfoLevel;
  }

  /**
   * 获取当前日志文件名称
   * @return String
   */
  public String getCurFileName()
  {
    // Returns null for stream loggers and after close.
    return !this.isClesed() && this.isFileLog ? this.curFileName : null;
  }

  /**
   * 获取路径
   *
   * @return File
   */
  public File getPath()
  {
    return this.path;
  }

  /**
   * 设置扩展日志输出流对象
   * @param os OutputStream
   */
  public synchronized void setExtendOutputStream(final OutputStream os)
  {
    if (os != null)
    {
      this.extOut = new PrintWriter(os, true);
    }
    else
    {
      this.extOut = null;
    }
  }

  /**
   * 设置扩展日志输出流对象
   * @param writer Writer
   */
  public synchronized void setExtendWriter(final Writer writer)
  {
    if (writer != null)
    {
      // An existing PrintWriter is used as given, keeping its own autoflush setting. Other writers
      // are wrapped with autoflush.
      if (writer instanceof PrintWriter)
      {
        this.extOut = (PrintWriter)writer;
      }
      else
      {
        this.extOut = new PrintWriter(writer, true);
      }
    }
    else
    {
      this.extOut = null;
    }
  }

  /**
   * 获取扩展日志输出流对象
   * @return PrintWriter
   */
  public PrintWriter getExtendWriter()
  {
    return this.extOut;
  }

  protected void append(final String event,
                        final Throwable t,
                        final int level)
  {
    // A rollover failure is reported on System.err. The line is still written to the previously
    // open file.
    if (this.isFileLog)
    {
      try
      {
        this.rollOver();
      }
      catch (final IOException e)
      {
        System.err.println("日志对象\"" + this.name + "\"日期滚动异常");
        e.printStackTrace(System.err);
      }
    }

    this.subAppend(event, t, level);
  }

  protected synchronized void rollOver() throws IOException
  {
    if (this.closed)
    {
      throw new IllegalStateException("日志对象已关闭.");
    }
    if (this.isFileLog)
    {
      this.now.setTime(System.currentTimeMillis());

      // For name "app", separator " ", pattern yyyy-MM-dd and ".log", this gives "app " + the
      // formatted date + ".log".
      final String nowFileName =
          (this.name.length() > 0 ? this.name + this.nameSeparator : "")
          + this.fileNameDateFormat.format(this.now) + this.extName;

      // The file is reopened only when the computed name changes, for example when the day changes
      // under a daily pattern. Append mode means a restart on the same day continues the existing
      // file.
      if (!nowFileName.equals(this.curFileName))
      {
        if (this.out != null)
        {
          this.out.close();
        }

        this.out = new PrintWriter(new FileOutputStream(new File(this.path,
            nowFileName), true), true);
        this.curFileName = nowFileName;
      }
    }
  }

  protected synchronized void subAppend(final String event,
                                        final Throwable t,
                                        final int level)
  {
    // One timestamp is taken per call, so the main line and the extra line show the same time.
    this.now.setTime(System.currentTimeMillis());
    if (this.level <= level)
    {
      if (this.isFileLog)
      {
        // File lines carry only the time because the date is already in the file name. Stream
        // lines use dateTimeFormat.
        this.out.println("[" + this.timeFormat.format(this.now) + "] " +
                         (this.showLogLevel ? getLogLevelString(level) : "") +
                         event);
      }
      else
      {
        this.out.println("[" + this.dateTimeFormat.format(this.now) + "] " +
                         (this.showLogLevel ? getLogLevelString(level) : "") +
                         event);
      }
    }

    // The extra writer is filtered by extendLevel, independently of the main threshold.
    if (this.extOut != null && this.extendLevel <= level)
    {
      this.extOut.println("[" + this.dateTimeFormat.format(this.now) + "] " +
                          (this.showLogLevel ? getLogLevelString(level) : "") +
                          event);
    }

    // The stack trace goes only to the destinations that accepted the line above.
    if (t != null)
    {
      if (this.level <= level)
      {
        t.printStackTrace(this.out);
      }

      if (this.extOut != null && this.extendLevel <= level)
      {
        t.printStackTrace(this.extOut);
      }
    }
  }

  /**
   * 记录错误级别的日志
   * @param msg 日志消息
   */
  public void error(final String msg)
  {
    this.error(msg, null);
  }

  /**
   * 记录错误级别的日志
   * @param msg 日志消息
   * @param t 异常对象
   */
  public void error(final String msg, final Throwable t)
  {
    this.log(msg, t, Logger.LOG_LEVEL_ERROR);
  }

  /**
   * 记录错误级别的日志
   * @param msg 日志消息
   * @param logCallerInfo 是否调用栈信息
   */
  public void error(final String msg, final boolean logCallerInfo)
  {
    this.error(msg, null, logCallerInfo);
  }

  /**
   * 记录错误级别的日志
   * @param msg 日志消息
   * @param t 异常对象
   * @param logCallerInfo 是否调用栈信息
   */
  public void error(final String msg,
                    final Throwable t,
                    final boolean logCallerInfo)
  {
    this.log(msg, t, Logger.LOG_LEVEL_ERROR, logCallerInfo);
  }

  /**
   * 记录警告日志
   * @param msg 日志消息
   */
  public void warn(final String msg)
  {
    this.warn(msg, null);
  }

  /**
   * 记录警告日志
   * @param msg 日志消息
   * @param t 异常对象
   */
  public void warn(final String msg, final Throwable t)
  {
    this.log(msg, t, Logger.LOG_LEVEL_WARN);
  }

  /**
   * 记录警告日志
   * @param msg 日志消息
   * @param logCallerInfo 是否调用栈信息
   */
  public void warn(final String msg, final boolean logCallerInfo)
  {
    this.warn(msg, null, logCallerInfo);
  }

  /**
   * 记录警告日志
   * @param msg 日志消息
   * @param t 异常对象
   * @param logCallerInfo 是否调用栈信息
   */
  public void warn(final String msg,
                   final Throwable t,
                   final boolean logCallerInfo)
  {
    this.log(msg, t, Logger.LOG_LEVEL_WARN, logCallerInfo);
  }

  /**
   * 记录详细信息日志
   * @param msg 日志消息
   */
  public void info(final String msg)
  {
    this.info(msg, null);
  }

  /**
   * 记录详细信息日志
   * @param msg 日志消息
   * @param t 异常对象
   */
  public void info(final String msg, final Throwable t)
  {
    this.log(msg, t, Logger.LOG_LEVEL_INFO);
  }

  /**
   * 记录详细信息日志
   * @param msg 日志消息
   * @param logCallerInfo 是否调用栈信息
   */
  public void info(final String msg, final boolean logCallerInfo)
  {
    this.info(msg, null, logCallerInfo);
  }

  /**
   * 记录详细信息日志
   * @param msg 日志消息
   * @param t 异常对象
   * @param logCallerInfo 是否调用栈信息
   */
  public void info(final String msg,
                   final Throwable t,
                   final boolean logCallerInfo)
  {
    this.log(msg, t, Logger.LOG_LEVEL_INFO, logCallerInfo);
  }

  /**
   * 记录调试日志
   * @param msg 调试消息
   */
  public void debug(final String msg)
  {
    this.debug(msg, null);
  }

  /**
   * 记录调试日志
   * @param msg 调试消息
   * @param t 异常对象
   */
  public void debug(final String msg, final Throwable t)
  {
    this.log(msg, t, Logger.LOG_LEVEL_DEBUG);
  }

  /**
   * 记录调试日志
   * @param msg 调试消息
   * @param logCallerInfo 是否调用栈信息
   */
  public void debug(final String msg, final boolean logCallerInfo)
  {
    this.debug(msg, null, logCallerInfo);
  }

  /**
   * 记录调试日志
   * @param msg 调试消息
   * @param t 异常对象
   * @param logCallerInfo 是否调用栈信息
   */
  public void debug(final String msg,
                    final Throwable t,
                    final boolean logCallerInfo)
  {
    this.log(msg, t, Logger.LOG_LEVEL_DEBUG, logCallerInfo);
  }

  /**
   * 记录日志
   * @param msg String
   * @param t Throwable
   * @param level int
   */
  public void log(final String msg, final Throwable t, final int level)
  {
    // Caller info applies only at or below logCallerInfoLevel. For example, with WARN (2), DEBUG,
    // INFO and WARN lines get it when logCallerInfo is on, and ERROR lines do not.
    this.log(msg, t, level,
             level <= this.logCallerInfoLevel ? this.logCallerInfo : false);
  }

  /**
   * 记录日志
   * @param msg String
   * @param t Throwable
   * @param level int
   * @param logCallerInfo boolean
   */
  public void log(final String msg,
                  final Throwable t,
                  final int level,
                  final boolean logCallerInfo)
  {
    // This check comes before level filtering, so even a suppressed message throws after close.
    if (this.closed)
    {
      throw new IllegalStateException("日志对象已关闭.");
    }

    if (level >= Logger.LOG_LEVEL_OFF)
    {
      return;
    }

    // && binds tighter than ||. The line is built only if the main threshold passes, or the extra
    // threshold passes with an extra writer set. This spares the stack walk when nothing would be
    // written.
    if (this.level <= level || this.extendLevel <= level && this.extOut != null)
    {
      // Caller info is prepended as "<frame> msg".
      this.append(logCallerInfo ? getCallerStack() + " " + msg : msg, t, level);
    }
  }

  /**
   * The label ends in a space so it sits directly before the message. An unknown level yields "".
   */
  private static String getLogLevelString(final int level)
  {
    final String logStr;

    switch (level)
    {
    case Logger.LOG_LEVEL_INFO:
      logStr = "INFO ";
      break;

    case Logger.LOG_LEVEL_WARN:
      logStr = "WARN ";
      break;

    case Logger.LOG_LEVEL_ERROR:
      logStr = "ERROR ";
      break;

    case Logger.LOG_LEVEL_DEBUG:
      logStr = "DEBUG ";
      break;

    default:
      logStr = "";
      break;
    }

    return logStr;
  }

  /**
   * Returns the first frame whose class is not exactly this class, which is the call site of
   * log/info/etc. Returns "" if every frame belongs to this class.
   */
  private static String getCallerStack()
  {
    String caller = "";
    final StackTraceElement[] es = new Throwable().getStackTrace();

    for (int i = 0; i < es.length; i++)
    {
      if (!es[i].getClassName().equals(loggerClassName))
      {
        caller = es[i].toString();
        break;
      }
    }

    return caller;
  }
}
