/*
 * Runs a line-oriented command console: run() prints a prompt, reads a line through ConsoleInput
 * and hands it to processInput, which expands %name% variables, splits off the first word as a
 * lowercased command and calls invokeCommand. Commands are CommandItem wrappers around reflected
 * methods. They are looked up first in the user table cmds, then in the built-in sysCmds table
 * filled by init, then in an optional default item, with CmdFuncs.cmdDefault as the final
 * fallback. CmdFuncs is an inner class, so its handlers read and change this console's own fields
 * such as running, isShowPath, envs and cwd. Every constructor ends by calling init, which must
 * run before any other method because it creates the tables, the variables and the logger.
 */
package cat.io;

import cat.util.Entity;
import cat.util.Mapping;
import cat.util.Sorter;
import cat.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * <h2>Console类</h2>
 * <p>控制台工具类</p>
 */
public
class Console extends Entity
{
    /**
     * Handler object for the built-in commands; invokeCommand and processInput also call it
     * directly for unknown commands and for lines starting with '#'.
     */
    private CmdFuncs cmdFuncs;
    /**
     * User command table keyed by the lowercased word that processInput extracts, so a key
     * containing uppercase letters is never reached from typed input. Its insertion order is kept
     * for help, and it is checked before the built-ins, so a user entry can shadow a built-in
     * name.
     */
    protected Map cmds;//命令字表
    /**
     * Console-only current directory used by cd, dir and exec; it is kept canonical and mirrored
     * into the 'cwd' variable, and changing it leaves the JVM's own working directory untouched.
     */
    protected File cwd;
    /**
     * Variables substituted by replaceEnvs and added to child process environments by exec; empty
     * values are never stored because setEnv removes the key instead.
     */
    protected Properties envs;
    /**
     * 默认命令条目
     */
    protected CommandItem defaultCMDItem = null;
    /**
     * 输入流
     */
    protected ConsoleInput consoleInput;
    /**
     * 输出流
     */
    protected ConsoleOutput consoleOutput;
    /**
     * 系统命令字表
     */
    private Map sysCmds;
    /**
     * 输入提示行是否显示路径信息
     */
    private boolean isShowPath = false;
    /**
     * 系统命令是否生效
     */
    private boolean validSysCmd = true;
    /**
     * 才控制台是否正在运行
     */
    private boolean running = false;
    /**
     * 上一操作时间
     */
    private long lastActiveTime = System.currentTimeMillis();
    /**
     * 日志记录器
     */
    protected Logger logger;

    /**
     * Splits on runs of whitespace using StringTokenizer's default delimiters; quotes get no
     * special meaning, so "a b" yields two tokens, and blank input yields an empty array.
     */
    public static String[] parseArguments(String arg)
    {
        StringTokenizer  st = new StringTokenizer(arg.trim());
        List ls = new ArrayList();
        while (st.hasMoreTokens())
        {
            ls.add(st.nextToken());
        }
        String[] args = new String[ls.size()];
        ls.toArray(args);
        return args;
    }

    /**
     * 更据标准输入输出构造控制台操作实例。
     */
    public Console()
    {
        // Reads standard input with a 40960-character buffer, the same size used by the two-stream
        // constructor.
        consoleInput = new ConsoleInput(40960);
        consoleOutput = new ConsoleOutput();
        init();
    }

    /**
     * 更据输入输出流构造控制台操作实例
     *
     * @param cIn ConsoleInput
     * @param cOut ConsoleOutput
     */
    public Console(ConsoleInput cIn, ConsoleOutput cOut)
    {
        // Null streams are rejected before init runs, so a half-built console is never
        // initialised.
        if (cIn == null || cOut == null)
        {
            throw new NullPointerException();
        }
        consoleInput = cIn;
        consoleOutput = cOut;
        init();
    }

    /**
     * 更据输入输出流构造控制台操作实例
     *
     * @param is InputStream
     * @param readBufferSize int
     * @param os OutputStream
     * @param outAutoFlush boolean
     */
    public Console(InputStream is, int readBufferSize, OutputStream os, boolean outAutoFlush)
    {
        consoleInput = new ConsoleInput(is, readBufferSize);
        consoleOutput = new ConsoleOutput(os, outAutoFlush);
        init();
    }

    /**
     * Variant with explicit charset names for both directions; an unknown input charset name
     * surfaces as UnsupportedEncodingException from InputStreamReader.
     */
    public Console(InputStream is, int readBufferSize, String inEncoding, OutputStream os, boolean outAutoFlush, String outEncoding)
        throws UnsupportedEncodingException
    {
        consoleInput = new ConsoleInput(is, readBufferSize, inEncoding);
        consoleOutput = new ConsoleOutput(os, outAutoFlush, outEncoding);
        init();
    }

    /**
     * 更据输入输出流构造控制台操作实例
     *
     * @param is InputStream
     * @param os OutputStream
     */
    public Console(InputStream is, OutputStream os)
    {
        consoleInput = new ConsoleInput(is, 40960);
        consoleOutput = new ConsoleOutput(os);
        init();
    }

    /**
     * 初始化
     */
    protected void init()
    {
        // Called last by every constructor, so consoleOutput already exists when the Logger and
        // any startup stack trace use it.
        envs = new Properties();
        sysCmds = new LinkedHashMap();
        cmds = new LinkedHashMap();
        logger = new Logger(consoleOutput);
        // Starts from the user.dir system property, falling back to '.', and is made absolute even
        // if canonicalisation below fails.
        cwd = new File(System.getProperty("user.dir",".")).getAbsoluteFile();
        try
        {
            // Canonical form resolves '.', '..' and links; on failure the empty catch leaves the
            // absolute path in place.
            cwd = cwd.getCanonicalFile();
        }
        catch (Exception ex)
        {
        }
        // Publishes the start directory so %cwd% can be used in typed lines.
        setEnv("cwd",cwd.getPath());

        try
        {
            // Each entry reflects a public CmdFuncs method taking (Console, String); if a name had
            // no match, the NoSuchMethodException would skip the remaining entries and be printed
            // below.
            cmdFuncs = new CmdFuncs();
            sysCmds.put("cd",new CommandItem(cmdFuncs,"cmdCD","改变当前控制目录（并非工作目录）"));
            sysCmds.put("dir",new CommandItem(cmdFuncs,"cmdDir","列出当前控制目录的所有文件夹和目录,dir与ls等效"));
            // ls shares the same CommandItem object as dir, so help lists both names with one
            // description.
            sysCmds.put("ls",sysCmds.get("dir"));
            sysCmds.put("showpath",new CommandItem(cmdFuncs,"cmdShowPath","输入提示行是否显示路径信息"));
            sysCmds.put("exec",new CommandItem(cmdFuncs,"cmdExec","执行外部应用程序"));
            sysCmds.put("set",new CommandItem(cmdFuncs,"cmdSet","设置环境变量"));
            sysCmds.put("envs",new CommandItem(cmdFuncs,"cmdEnvs","列出当前设置的环境变量"));
            sysCmds.put("pinfo",new CommandItem(cmdFuncs,"cmdPInfo","显示当前JVM进程ID和启动命令行字符串"));
            sysCmds.put("exit",new CommandItem(cmdFuncs,"cmdExit","退出,quit等效"));
            // quit shares exit's CommandItem, so both go through the same confirmation.
            sysCmds.put("quit",sysCmds.get("exit"));
            sysCmds.put("help",new CommandItem(cmdFuncs,"cmdHelp","帮助"));
        }
        catch (Exception ex)
        {
            ex.printStackTrace(consoleOutput);
        }
    }

    /**
     * 返回输入流
     */
    public ConsoleInput getInput()
    {
        return consoleInput;
    }

    /**
     * 返回输出流
     *
     * @return ConsoleOutput
     */
    public ConsoleOutput getOutput()
    {
        return consoleOutput;
    }

    public Logger getLogger()
    {
        return logger;
    }

    /**
     * Time in milliseconds at which run() last printed a prompt, that is, when the console began
     * waiting for the next line.
     */
    public long getLastActiveTime()
    {
        return lastActiveTime;
    }

    /**
     * 返回当前控制台工作目录
     */
    public File getCWD()
    {
        return cwd;
    }

    /**
     * 设置控制台工作目录
     *
     * @param dir String
     */
    public void setCWD(String dir)
        throws IOException
    {
        setCWD(new File(dir));
    }

    /**
     * 设置控制台工作目录
     * 参数可以为相对目录，设置时需要转换成绝对路径
     * @param dir File
     */
    public void setCWD(File dir)
        throws IOException
    {
        // A relative dir is resolved by File against the JVM working directory, not against the
        // console cwd; cmdCD resolves against cwd itself before calling here.
        if (dir == null)
        {
            throw new NullPointerException();
        }
        if (!dir.exists() || !dir.isDirectory())
        {
            throw new IOException(new StringBuffer("目录\"").append(dir).append("\"无效").toString());
        }
        // Stored in canonical form so the prompt and %cwd% never contain '.' or '..' segments.
        this.cwd = dir.getCanonicalFile();
        setEnv("cwd",this.cwd.getPath());
    }

    /**
     * 输入提示行是否显示路径信息
     */
    public void setShowPath(boolean isShowPath)
    {
        this.isShowPath = isShowPath;
    }

    /**
     * 设置是否生效系统命令
     */
    public void validateSysCmd(boolean valid)
    {
        validSysCmd = valid;
    }

    /**
     * 设置环境变量:当name源已经存在，有value更新，
     * '%name%'指定环境变量名
     * @param name String
     * @param value String value为null或空表示清除环境变量name
     */
    public void setEnv(String name,String value)
    {
        // Null or empty values delete the key, so getEnv returns "" for both unset and cleared
        // names and cmdEnvs never lists an empty value.
        if (value == null || value.length() == 0)
        {
            envs.remove(name);
        }
        else
        {
            envs.setProperty(name,value);
        }
    }

    public String getEnv(String name)
    {
        return envs.getProperty(name,"");
    }

    public Map envs()
    {
        return new Mapping(envs);
    }

    /**
     * 设置默认命令处理条目
     *
     * @param src Object 命令处理实例
     * @param method String 命令处理方法名
     */
    public void setDefaultCommand(Object src, String method)
        throws SecurityException, NoSuchMethodException
    {
        // The handler receives the line after variable expansion with the command word lowercased
        // and the rest re-joined with one space, e.g. 'Foo   bar' arrives as 'foo bar'.
        defaultCMDItem = new CommandItem(src, method, "默认命令");
    }

    /**
     * 移除默认命令条目
     */
    public void removeDefaultCommand()
    {
        defaultCMDItem = null;
    }

    /**
     * 添加一个字串命令处理条目
     *
     * @param cmd String
     * @param src Object 命令处理实例
     * @param method String 命令处理方法
     * @throws SecurityException
     * @throws NoSuchMethodException
     */
    public void addCommand(String cmd,Object src,String method)
        throws SecurityException, NoSuchMethodException
    {
        // An empty description makes help show only the name followed by the separator.
        addCommand(cmd,src,method,"");
    }

    /**
     * 添加一个字串命令处理条目
     *
     * @param cmd String
     * @param src Object 命令处理实例
     * @param method String 命令处理方法
     * @param description String 描述
     * @throws SecurityException
     * @throws NoSuchMethodException
     */
    public void addCommand(String cmd,Object src,String method,String description)
        throws SecurityException, NoSuchMethodException
    {
        // The method is resolved here, so a missing handler fails at registration rather than when
        // typed; reusing a key replaces the entry but keeps its original position in the
        // LinkedHashMap.
        cmds.put(cmd,new CommandItem(src,method,description));
    }

    /**
     * 移除一个字串命令处理条目
     *
     * @param cmd String
     */
    public void removeCommand(String cmd)
    {
        cmds.remove(cmd);
    }

    /**
     * 清除所有字串命令条目
     */
    public void clearCommand()
    {
        cmds.clear();
    }

    /**
     * 关闭控制台操作实例
     *
     * @throws IOException
     */
    public void close()
        throws IOException
    {
        consoleInput.close();
        consoleOutput.close();
    }

    /**
     * 执行指定命令
     *
     * @param cmd String
     * @param arg String
     * @throws Exception
     */
    public void invokeCommand(String cmd,String arg)
        throws Exception
    {
        // Lookup order is user table, built-ins, default item, then the built-in unknown-command
        // message.
        if (cmds.containsKey(cmd))
        {
            CommandItem cmdItem = (CommandItem)cmds.get(cmd);
            cmdItem.invoke(this,arg);
        }
        else if (sysCmds.containsKey(cmd) && (validSysCmd || "help".equalsIgnoreCase(cmd)
            ||("exit".equalsIgnoreCase(cmd) || "quit".equalsIgnoreCase(cmd)) && running))
        {
            // Reached only while built-ins are enabled, except that help always works and
            // exit/quit also work when disabled as long as run() is looping; with built-ins
            // disabled and no loop, 'exit' falls through to the default handling.
            CommandItem cmdItem = (CommandItem)sysCmds.get(cmd);
            cmdItem.invoke(this,arg);
        }
        else if (defaultCMDItem != null)
        {
            // Rebuilds the line so the default handler sees the command word too; an empty arg
            // adds no trailing space.
            defaultCMDItem.invoke(this,cmd+(arg.length() > 0 ? ' '+arg : ""));
        }
        else
        {
            cmdFuncs.cmdDefault(this,cmd+(arg.length() > 0 ? ' '+arg : ""));
        }
    }

    /**
     * 对指定的字符串输入实行分解后执行
     * 不是指定形式的字符串输入不处理
     *
     * @param line String 字符串输入
     */
    public boolean processInput(String line)
        throws Exception
    {
        // Returns false only for null or blank lines, which lets run() prompt again without
        // printing an empty line; any line with content returns true even if it matched no
        // command.
        if (line == null)
        {
            return false;
        }
        String trimmed = line.trim();
        if (trimmed.length() == 0)
        {
            return false;
        }
        // Expansion happens before splitting, so a variable's value may supply the command word
        // itself, and an unmatched '%' throws here before anything runs.
        String expanded = replaceEnvs(trimmed);//将trimmed中所有的环境变量用值替换
        // A leading '#' is routed to cmdCommand only while built-ins are enabled; otherwise '#...'
        // is treated as an ordinary command word.
        if (validSysCmd && expanded.startsWith("#"))
        {
            cmdFuncs.cmdCommand(this,expanded.substring(1).trim());
            return true;
        }
        String cmd, arg;
        // Splits at the first space only; tabs are not separators here, so 'cd\tx' becomes a
        // single command word.
        int pos = expanded.indexOf(' ');
        if (pos == -1)
        {
            // Only the command word is lowercased; arg keeps its case, which matters for paths and
            // set values.
            cmd = expanded.toLowerCase();
            arg = "";
        }
        else
        {
            cmd = expanded.substring(0, pos).toLowerCase();
            arg = expanded.substring(pos + 1).trim();
        }
        invokeCommand(cmd,arg);
        return true;
    }

    /**
     * 后台任务
     */
    public void run()
    {
        String line;
        String cwd;
        // Set before the loop so exit/quit become available; cmdExit clears it, and the loop ends
        // after the current line finishes.
        running = true;
        while (running)
        {
            cwd = getCWD().getPath();
            // The prompt is the canonical cwd followed by '>' when showpath is on, otherwise just
            // '>'.
            consoleOutput.print((isShowPath ? cwd : "")+">" );
            lastActiveTime = System.currentTimeMillis();
            try
            {
                // End of input (null) or any read exception ends the loop quietly.
                line = consoleInput.readString();
                if (line == null) break;
            }
            catch(Exception ioe)
            {
                break;
            }
            try
            {
                //若不是指定形式的字符串输入不换行
                if (processInput(line) == false)
                {
                    // Blank line: prompt again without an extra empty line.
                    continue;
                }
            }
            catch (Exception ex)
            {
                // Command failures are printed and the loop continues, so one failing command does
                // not stop the console.
                ex.printStackTrace(consoleOutput);
            }
            // Separates each command's output from the next prompt.
            consoleOutput.println();
        }
    }

    /**
     * 命令处理条目，封装处理方法
     */
    public static class CommandItem
    {
        /**
         * Resolved once by the constructor with getMethod, so only public methods, including
         * inherited ones, can be handlers.
         */
        private Method method;
        /**
         * 是否需要指定Console
         */
        private boolean needConsole;
        /**
         * Target instance, or null when a Class was given so that a static method is called.
         */
        private Object src;
        private String description;

        /**
         * 构造指定命令处理条目
         * 指定的方法，其参数为String一个参数，或String和Console两个参数
         */
        public CommandItem(Object src,String methodName,String description)
            throws SecurityException, NoSuchMethodException
        {
            // A Class argument means the handler is a static method of that class; any other
            // object is the instance to call, and a null src throws NullPointerException at
            // getClass.
            this.description = (description != null ? description : "");
            Class cls;
            if (src instanceof Class)
            {
                cls = (Class)src;
                this.src = null;
            }
            else
            {
                cls = src.getClass();
                this.src = src;
            }

            // The (Console, String) signature is tried first and wins if both overloads exist;
            // only when it is missing is a single-String method looked up, and that lookup's
            // NoSuchMethodException propagates to the caller.
            try
            {
                //其参数为String和Console两个参数
                Class[] argsClass = new Class[2];
                argsClass[0] = Console.class;
                argsClass[1] = String.class;
                method = cls.getMethod(methodName,argsClass);
                needConsole = true;
            }
            catch (Exception ex)
            {
                //其参数为String一个参数
                Class[] argsClass = new Class[1];
                argsClass[0] = String.class;
                method = cls.getMethod(methodName,argsClass);
                needConsole = false;
            }
        }

        public CommandItem(Object src,String method)
            throws SecurityException, NoSuchMethodException
        {
            this(src,method,"");
        }

        /**
         * 执行命令
         *
         * @param cs Console
         * @param arg String
         * @throws Exception
         */
        public void invoke(Console cs,String arg)
            throws Exception
        {
            // Passes the argument list that matches the signature found at construction;
            // exceptions thrown by the handler arrive wrapped in InvocationTargetException.
            if (needConsole)
                method.invoke(src,cs,arg);
            else
                method.invoke(src,arg);
        }

        /**
         * help prints this text after the command name.
         */
        public String toString()
        {
            return description;
        }
    }

    /**
     * 控制台命令处理方法
     */
    public class CmdFuncs
    {
        /**
         * cmd is the rebuilt line from invokeCommand; it is trimmed before printing.
         */
        public void cmdDefault(Console cs,String cmd)
            throws Exception
        {
            consoleOutput.println("无效命令: "+cmd.trim());
            consoleOutput.println("help命令查看帮助");
        }

        /**
         * Built-ins are listed only while enabled; since help stays callable when they are
         * disabled, only user commands are printed in that case.
         */
        public void cmdHelp(Console console,String arg)
        {
            Iterator ite;
            if (validSysCmd)
            {
                ite = sysCmds.entrySet().iterator();
                Map.Entry e;
                String cmd;
                while (ite.hasNext())
                {
                    e = (Map.Entry)ite.next();
                    cmd = (String)e.getKey();
                    // Parsed as (not exit and not quit) or running, so exit and quit are hidden
                    // unless run() is looping.
                    if (!"exit".equalsIgnoreCase(cmd) && !"quit".equalsIgnoreCase(cmd) || running)
                        consoleOutput.println(Strings.fillEndString(cmd,20,' ')+"\t:"+e.getValue().toString());
                }
                consoleOutput.println("--------------------");
            }

            // User commands always follow, in registration order.
            ite = cmds.entrySet().iterator();
            while (ite.hasNext())
            {
                Map.Entry e = (Map.Entry)ite.next();
                consoleOutput.println(Strings.fillEndString(e.getKey()+"",20,' ')+"\t:"+e.getValue().toString());
            }
        }

        /**
         * Accepts 'on' or 'off' in any case; any other argument leaves the setting unchanged
         * without a message.
         */
        public void cmdShowPath(Console console,String arg)
            throws Exception
        {
            if (arg.toLowerCase().trim().equals("on"))
            {
                isShowPath = true;
            }
            if (arg.toLowerCase().trim().equals("off"))
            {
                isShowPath = false;
            }
        }

        /**
         * Prints the runtime name and VM version system properties, or empty text if either is
         * unset.
         */
        public void cmdPInfo(Console console,String arg)
            throws IOException
        {
            consoleOutput.println("JVM    : "+System.getProperty("java.runtime.name",""));
            consoleOutput.println("VER    : "+System.getProperty("java.vm.version",""));
        }

        /**
         * Relative paths are resolved against the console cwd, e.g. with cwd /a, the argument
         * '../b' gives /b after canonicalisation; a missing directory throws IOException, which
         * run() prints.
         */
        public void cmdCD(Console console,String arg)
            throws IOException
        {
            if (arg.length() == 0)
            {
                consoleOutput.println("请指定目录参数");
                return;
            }
            File file = getCWD();
            File dir = new File(arg);
            if (dir.isAbsolute())
            {
                dir = dir.getCanonicalFile();
            }
            else
            {
                dir = new File(file, arg).getCanonicalFile();
            }
            if (!dir.exists() || !dir.isDirectory())
            {
                throw new IOException(new StringBuffer("路径\"").append(dir).append("\"不存在").toString());
            }
            setCWD(dir);
        }

        /**
         * Lists the console cwd and ignores arg; entries come directories first, then by name,
         * with sizes in bytes for files.
         */
        public void cmdDir(Console console,String arg)
        {
            File file = getCWD();
            File[] fs = file.listFiles();
            Sorter.sort(fs, new fileComparator());
            for (int i = 0; i < fs.length; i++)
            {
                if (fs[i].isDirectory())
                {
                    consoleOutput.println(Strings.fillEndString(fs[i].getName(), 20, ' ') + "\t<DIR>");
                }
                else
                {
                    consoleOutput.println(Strings.fillEndString(fs[i].getName(), 20, ' ') + "\t" + fs[i].length() + " bytes");
                }
            }
        }

        /**
         * 'exit y' quits at once; otherwise it asks and reads one more line from the same input,
         * and only 'y' in any case, surrounding spaces allowed, clears running.
         */
        public void cmdExit(Console console,String arg)
            throws IOException
        {
            if (arg.toLowerCase().equals("y"))
            {
                running = false;
            }
            else
            {
                consoleOutput.print("确定要退出本控制台吗？(Y/N)");
                if (consoleInput.readString().trim().toLowerCase().equals("y"))
                    running = false;
            }
        }

        /**
         * 设置环境变量:当name源已经存在，有value更新，
         * '%name%'指定环境变量名
         *
         * @param console Console
         * @param arg String
         */
        public void cmdSet(Console console,String arg)
        {
            // Splits at the first '=' only, so 'a=b=c' sets a to 'b=c' and 'a=' clears a, while an
            // argument without '=' does nothing; spaces around '=' stay part of the name and
            // value.
            int pos = arg.indexOf('=');
            if (pos != -1)
            {
                setEnv(arg.substring(0, pos), arg.substring(pos + 1));
            }
        }

        /**
         * 列出环境变量
         *
         * @param console Console
         * @param arg String
         */
        public void cmdEnvs(Console console,String arg)
        {
            // Prints name=value lines in whatever order the Properties table iterates, which is
            // not insertion order.
            String[] ss = joinEnvs(envs);
            if (ss.length > 0)
            {
                consoleOutput.println("当前环境变量:");
                for (int i = 0; i < ss.length; i++)
                {
                    consoleOutput.println(ss[i]);
                }
            }
            else
            {
                consoleOutput.println("没有设置任何环境变量");
            }
        }

        /**
         * #开通字串命令发送接口
         *
         * @param cs Console
         * @param cmd String
         * @throws Exception
         */
        public void cmdCommand(Console cs,String cmd)
            throws Exception
        {
            // Target of '#'-prefixed lines; it only prints a not-supported message.
            consoleOutput.println("暂时不支持此命令");
        }

        /**
         * The first token is resolved against the console cwd, trying the name as given and then
         * with .com, .bat and .exe appended; if none exists, the token is passed unchanged for the
         * system to resolve. Example: 'exec tool x' with tool.exe in cwd runs <cwd>/tool.exe with
         * argument x.
         */
        public void cmdExec(Console console,String arg)
            throws Exception
        {
            String s = arg.trim();
            if (s.length() != 0)
            {
                String[] args = parseArguments(s);
                File cwd = getCWD();
                File file = new File(cwd, args[0]);
                if (file.exists() || (file = new File(cwd, args[0] + ".com")).exists() ||
                    (file = new File(cwd, args[0] + ".bat")).exists() ||
                    (file = new File(cwd, args[0] + ".exe")).exists())
                {
                    args[0] = file.getAbsolutePath();
                }
                try
                {
                    //系统环境变量加上控制台的环境变量；不读的输出丢弃，输入关闭，子进程不会因管道阻塞
                    ProcessBuilder pb = new ProcessBuilder(args).directory(cwd)
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
                    ((Map)pb.environment()).putAll(envs);
                    // Console variables override JVM variables of the same name; start() returns
                    // without waiting, so exec never reports the child's exit status.
                    pb.start().getOutputStream().close();
                }
                catch (Exception ex)
                {
                    // Start failures, such as an unknown program, are printed here instead of
                    // reaching run().
                    ex.printStackTrace(consoleOutput);
                    consoleOutput.println("执行外部程序失败");
                }
            }
        }
    }

    /**
     * Directories sort before files; within each group names are compared with String.compareTo,
     * which is case-sensitive, so 'B' sorts before 'a'.
     */
    private static class fileComparator
        implements Comparator
    {
        public int compare(Object o1,Object o2)
        {
            File f1 = (File)o1;
            File f2 = (File)o2;
            return f1.isDirectory() && !f2.isDirectory() ? -1 :
                (!f1.isDirectory() && f2.isDirectory() ? 1 :
                 f1.getName().compareTo(f2.getName()));
        }
    }

    /**
     * Builds one 'name=value' string per key for cmdEnvs.
     */
    private static String[] joinEnvs(Properties prop)
    {
        List ls = new ArrayList();
        Iterator ite = prop.keySet().iterator();
        while (ite.hasNext())
        {
            String name = (String)ite.next();
            ls.add(name+"="+prop.getProperty(name,""));
        }
        String[] args = new String[ls.size()];
        ls.toArray(args);
        return args;
    }

    /**
     * Scans '%' pairs from left to right: the trimmed text between them is replaced by its
     * variable, an unknown name stays as the bare name without '%', and an empty pair such as '%%'
     * yields one '%'. Example: with cwd=/home, 'cd %cwd%/x' becomes 'cd /home/x' and 'echo %zz%'
     * becomes 'echo zz'; an odd number of '%' throws.
     */
    private String replaceEnvs(String s)
        throws Exception
    {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        for (int end,pos;start < s.length();start = end+1)
        {
            pos = s.indexOf('%',start);
            if (pos == -1) break;
            end = s.indexOf('%',pos+1);
            if (end == -1)
            {
                throw new Exception("通配符%使用不正确");
            }
            sb.append(s.substring(start,pos));
            String name = s.substring(pos+1,end).trim();
            if (name.length() == 0)
            {
                sb.append('%');
            }
            else
            {
                sb.append(envs.getProperty(name,name));
            }
        }
        // Appends the text after the last pair; skipped when the line ended exactly at a closing
        // '%'.
        if (start < s.length())
        {
            sb.append(s.substring(start));
        }
        return sb.toString();
    }
}
