/*
 * Supplies one shared logger for the common utility package. Its private constructor hands the
 * prefix "CU" and all fifteen category names to the LoggerEx superclass, and getInstance returns
 * the single eagerly built instance typed as ILogger.
 */
package com.zalrelix.commonutil.dev;

public final class CommonUtilLogger extends LoggerEx {

    // ============================ Public static field ============================
    // ------------------------------ Constants ------------------------------
    public static final String FILE = "File";
    /**
     * Each constant is a category name that callers pass as the location of a trace; the monitor
     * collectors use MON this way.
     */
    public static final String COLL = "Coll";
    public static final String STREAM = "Stream";
    public static final String STR = "Str";
    public static final String SYS = "Sys";
    public static final String XML = "Xml";
    public static final String CSV = "Csv";
    public static final String JSON = "Json";
    public static final String IMAGE = "Image";
    public static final String SECURITY = "Security";
    public static final String PROCESS = "Process";
    public static final String PROP = "Prop";
    public static final String NET = "Net";
    public static final String MON = "Mon";
    public static final String MIME = "Mime";

    // ============================ Private static field ============================
    // ------------------------------ Constants ------------------------------
    private static final String[] CATEGORIES = {
        FILE, COLL, STREAM, STR, SYS, XML, CSV, JSON, IMAGE, SECURITY, PROCESS, PROP, NET, MON, MIME
    };
    /**
     * Static fields initialize in textual order, so this must stay below CATEGORIES; placed above
     * it, the constructor would pass a null array to the superclass.
     */
    private static final CommonUtilLogger INSTANCE = new CommonUtilLogger();

    // ============================ Constructors ============================
    private CommonUtilLogger() {
        super("CU", CATEGORIES);
    }

    // ============================ Pubic static methods ============================
    public final static ILogger getInstance() {
        return INSTANCE;
    }

}
