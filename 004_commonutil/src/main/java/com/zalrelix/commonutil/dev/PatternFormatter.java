/*
 * Formats log records with a MessageFormat pattern in which {0} is the message, {1} the record
 * time as a Date, {2} the level text and {3} onward the record parameters. The constructor scans
 * the pattern once to size a reusable argument array. If the whole pattern is exactly "{0}", that
 * array stays null and the raw message is copied as is. format builds the line, adds a newline,
 * then appends any stack trace. Both the argument array and the Date are reused on every call,
 * which is why format is synchronized.
 */
package com.zalrelix.commonutil.dev;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternFormatter extends Formatter {

    // ------------------------------ Protected static fields ------------------------------
    protected static final String NEWLINE = "\n";

    // ============================ Private static fields ============================
    private static final String PARAM_PATTERN = "\\{(\\d+)(,|\\})";

    // -------------------- Protected constants --------------------
    /** Message index */
    protected static final int MESSAGE_INDEX = 0;
    /** Time index */
    protected static final int TIME_INDEX = 1;
    /** Level index */
    protected static final int LEVEL_INDEX = 2;
    /** Start of user parameters */
    protected static final int PARAMS_START = 3;

    // ============================ Instance fields ============================
    // -------------------- Private finals --------------------
    private final MessageFormat messageFormat;
    /**
     * Holds one slot per index up to the highest in the pattern, reused for every record; null
     * selects raw-message mode.
     */
    private final Object[] args;
    /**
     * A single Date is moved to each record's time with setTime instead of a new object being made
     * per record.
     */
    private final java.util.Date date = new java.util.Date();

    // ============================ Constructors ============================
    public PatternFormatter(/*not-null*/ String pattern) throws IllegalArgumentException {

        // Create format
        messageFormat = new MessageFormat(pattern);

        // Find max parameter
        final Matcher m = Pattern.compile(PARAM_PATTERN).matcher(pattern);
        // For "{1,time} [{2}] {0}" the regex matches "{1,", "{2}" and "{0}", so maxArgs ends at 2,
        // isDate is true and args gets length 3.
        int maxArgs = -1;
        boolean isDate = false;
        while (true == m.find()) {
            final int param = Integer.parseInt(m.group(1));
            if (param > maxArgs)
                maxArgs = param;
            if (TIME_INDEX == param)
                isDate = true;
        }

        // Init
        if (maxArgs < 0)
            throw new IllegalArgumentException("At least one parameter '{X}' should be present in formatPattern" + pattern);
        else if (true == pattern.equals("{" + MESSAGE_INDEX + "}")) {
            // Use Formatter raw message
            args = null;
        } else {
            // Use Formatter message
            args = new Object[maxArgs + 1];
            // The time slot stays null unless {1} occurs, and formatRecord uses that null to skip
            // updating the date.
            if (false != isDate)
                args[TIME_INDEX] = date;
        }
    }

    // -------------------- Public/protected Instance methods --------------------
    /**
     * Format the given messages.
     */
    @Override
    public final synchronized String format(LogRecord record) {
        // Format main message
        final StringBuilder sb = new StringBuilder(256);
        formatRecord(record, sb);

        // Format throwable
        final Throwable thrown = record.getThrown();
        // A newline is left out only when the message is null and there is a throwable that is not
        // an ExceptionStackDump; in that case the stack trace follows the formatted text on the
        // same line.
        if (null != record.getMessage()
         || null == thrown
         || thrown instanceof LoggerEx.ExceptionStackDump)
            sb.append(NEWLINE);

        if (null != thrown)
            appendThrowable(thrown, sb);

        // Done
        return sb.toString();
    }

    // -------------------- Private/protected methods --------------------
    private void formatRecord(LogRecord record, StringBuilder sb) {

        // Collect parts
        final String message = record.getMessage();

        if (null != args && args.length > 0) {

            // Message
            args[MESSAGE_INDEX] = (null != message ? message : "");

            // Date
            if (args.length > TIME_INDEX && null != args[TIME_INDEX])
                date.setTime(record.getMillis());

            // Level
            if (args.length > LEVEL_INDEX)
                args[LEVEL_INDEX] = levelText(record.getLevel());

            // Params
            final Object[] params = record.getParameters();
            // Parameter slots are cleared so that values from the previous record never show up
            // when this record has fewer parameters.
            if (args.length > PARAMS_START)
                Arrays.fill(args, PARAMS_START, args.length, null);
            // Copies up to args.length - 3 parameters; missing ones stay null and extra
            // parameters are ignored.
            if (null != params && args.length >= PARAMS_START)
                System.arraycopy(params, 0, args, PARAMS_START, Math.min(params.length, args.length - PARAMS_START));

            // Format
            sb.append(messageFormat.format(args));

            // Clear to ensure references are not kept away
            args[MESSAGE_INDEX] = null;

        } else if (null != message) {
            // Use Formatter message
            sb.append(message);
        }
    }

    /**
     * The level is written as one more than the number LoggerEx.fromLevel returns, in decimal;
     * subclasses may override this.
     */
    protected String levelText(Level level) {
        return String.valueOf(LoggerEx.fromLevel(level) + 1);
    }

    protected void appendThrowable(Throwable t, StringBuilder sb) {
        try {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            pw.close();
            // Direct access to the StringBuffer
            final StringBuffer errors = sw.getBuffer();
            // The append is the last step, so a failure anywhere above leaves sb unchanged and is
            // only reported through LoggerEx.
            sb.append(errors, 0, errors.length());
        } catch (Throwable e) {
            LoggerEx.traceErrInter(e);
        }
    }

}
