/*
 * Named ANSI/VT100 escape strings and plain text fragments that callers concatenate into output
 * for a terminal client to set colours and text attributes, clear the screen, move or save the
 * cursor and set line modes.
 */
package cat.net;

/**
 * 定义 Telnet 输出控制
 */
public class TelenetColor {
    public final static String BBLK = "\033[40m";
    public final static String BBLU = "\033[44m";
    public final static String BCYN = "\033[46m";
    public final static String BGRN = "\033[42m";
    public final static String BIGBOT = "\033#4";
    public final static String BIGTOP = "\033#3";
    public final static String BLINK = "\033[5m";
    public final static String BLK = "\033[30m";
    public final static String BLU = "\033[34m";
    public final static String BMAG = "\033[45m";
    public final static String BOLD = "\033[1m";
    public final static String BRED = "\033[41m";

    public static final String BWHT = "\033[47m";
    public final static String BYEL = "\033[43m";
    // 清屏
    public static final String CLR = "\033[2J";

    /**
     * The shared prefix of most of the sequences below, for building sequences with other
     * parameters.
     */
    public static final String CSI = "\033[";
    public final static String CUR256D = "\033[256D";
    public final static String CYN = "\033[36m";
    public final static String DASH_LINE = "------------------------------------------------------------------------";
    public final static String DASH_LINE_LF = DASH_LINE + "\n";
    public final static String DBL = "\033#6";
    public final static String ESC = "\033";
    public final static String FRBOT = "\033[1;24r";
    public final static String FRTOP = "\033[2;25r";
    public final static String GRN = "\033[32m";
    /**
     * The HB* sequences add ";1" (bold) to a background colour, and the HI* sequences put bold in
     * front of a foreground colour, which many terminals show as the bright variant.
     */
    public final static String HBBLU = "\033[44;1m";
    public final static String HBCYN = "\033[46;1m";
    public final static String HBGRN = "\033[42;1m";
    public final static String HBMAG = "\033[45;1m";
    public final static String HBRED = "\033[41;1m";
    public final static String HBWHT = "\033[47;1m";
    public final static String HBYEL = "\033[43;1m";
    public final static String HIB = "\033[1;34m";
    public final static String HIC = "\033[1;36m";
    public final static String HIG = "\033[1;32m";
    public final static String HIM = "\033[1;35m";
    public final static String HIR = "\033[1;31m";
    public final static String HIREV = "\033[1;7m";
    public final static String HIW = "\033[1;37m";
    public final static String HIY = "\033[1;33m";
    public final static String HOME = "\033[H";
    public final static String MAG = "\033[35m";
    /**
     * Resets every attribute; without it, colours and bold carry over into later output.
     */
    public final static String NOR = "\033[0m";
    public final static String RED = "\033[31m";
    /**
     * Clears the screen, then moves the cursor to the top-left, in that order.
     */
    public final static String REF = CLR + HOME;
    /**
     * Restores the cursor position stored by SAVEC, so the two are used as a pair around temporary
     * output.
     */
    public final static String REST = "\033[u";
    public final static String REV = "\033[7m";
    public final static String REVINDEX = "\033M";
    public final static String SAVEC = "\033[s";
    public final static String SINGW = "\033#5";
    /**
     * Sixteen spaces followed by a newline.
     */
    public final static String SPACE_LINE = "                \n";
    public final static String U = "\033[4m";

    /**
     * With no parameters this resets the scrolling region that FRBOT and FRTOP set.
     */
    public final static String UNFR = "\033[r";

    public final static String WHT = "\033[37m";

    public final static String YEL = "\033[33m";
}
