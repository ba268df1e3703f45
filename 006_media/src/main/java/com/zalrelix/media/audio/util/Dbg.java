/*
 * Static helpers that turn runtime objects into indented, human-readable debug text: system
 * properties, memory figures, data flavors, maps, collections, arrays, enumerations, class
 * members, colors, key bindings and stack traces. Indentation is cut from the shared TABS string
 * by toStringIndent. addLine and addEntries append indented lines that end with the line
 * separator, which is read once when the class loads. For stack text, captureStackTrace captures a
 * probe exception's trace and printStackTrace skips a fixed number of frames, so only the caller's
 * frames appear. traceFile appends one indented line to a file, and checkSwing warns through
 * AudioLogger when it is called off the event dispatch thread.
 */
package com.zalrelix.media.audio.util;

import com.zalrelix.media.audio.codecs.share.AudioLogger;

import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Some debug helper methods.
 */
public final class Dbg {

    /**
     * Every indent is a prefix of this string, so any numTabs passed to toStringIndent, traceFile
     * or the toString overloads must lie between zero and its length, otherwise substring throws.
     */
    private final static String TABS = "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";

    /**
     * Used when the system property cannot be read; every line this class builds ends with this
     * value.
     */
    private static String lineSeparator = "\n";

    static {
        // Reading a system property can throw a SecurityException under a security manager; the
        // catch keeps the newline default so that loading the class does not fail.
        try {
            lineSeparator = System.getProperty("line.separator", "\n");
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private Dbg() {
        super();
    }

    /**
     * Logs a warning instead of throwing, so code called off the event dispatch thread keeps
     * running.
     */
    public static void checkSwing() {
        if (false == SwingUtilities.isEventDispatchThread()) {
            AudioLogger.traceWarn("General", "Not Event Dispatch Thread", true);
        }
    }

    public static void traceFile(
            String str,
            File file,
            int numTabs,
            boolean newLine) {
        // Declared outside the try so that the finally block can close the stream even when
        // building the writer chain failed.
        FileOutputStream fos = null;
        try {
            // The true flag opens the file in append mode, so repeated calls add lines instead of
            // overwriting the file.
            fos = new FileOutputStream(file, true);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
            BufferedWriter out = new BufferedWriter(osw);
            // A numTabs larger than the length of TABS throws here; the catch below turns that,
            // like any I/O failure, into an info log entry rather than an exception for the
            // caller.
            out.write(TABS.substring(0, numTabs) + str);
            if (true == newLine) {
                out.newLine();
            }
            // Closing the buffered writer flushes the text and also closes the wrapped stream.
            out.close();
        } catch (Exception e) {
            AudioLogger.traceInfo("General", e.toString());
        } finally {
            if (null != fos) {
                try {
                    // This second close covers the path where an exception left the writer
                    // unclosed; failures here are dropped.
                    fos.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Properties is a Map, so the Map overload prints one key=value line per property, one tab
     * deeper than the title.
     */
    public static String toStringSystemProps() {
        try {
            Properties props = System.getProperties();
            return Dbg.toString(
                    "JRE Properties:" + lineSeparator,
                    props,
                    1
            );
        } catch (SecurityException e) {
            // Returned as the text instead of being propagated, so debug dumps still work without
            // permission to read properties.
            return "No permissions to access system properties!";
        }
    }

    /**
     * The Runtime figures are read at call time, memory is in bytes, and each value is on its own
     * tab-indented line.
     */
    public static String toStringDynamicParams() {
        Runtime rt = Runtime.getRuntime();
        StringBuffer sb = new StringBuffer();
        sb.append("\tFree memory: ");
        sb.append(rt.freeMemory());
        sb.append(lineSeparator);
        sb.append("\tTotal memory: ");
        sb.append(rt.totalMemory());
        sb.append(lineSeparator);
        sb.append("\tProcessors: ");
        sb.append(rt.availableProcessors());
        sb.append(lineSeparator);
        return sb.toString();
    }

    /**
     * The flavor must be non-null, since its representation class name is read without a check;
     * the output is a single line of semicolon-separated name: value pairs.
     */
    public static String toStringDataFlavor(DataFlavor df) {
        StringBuffer sb = new StringBuffer();
        sb.append("getMimeType: ");
        sb.append(df.getMimeType());
        sb.append("; getHumanPresentableName: ");
        sb.append(df.getHumanPresentableName());
        sb.append("; getRepresentationClass: ");
        sb.append(df.getRepresentationClass().getName());
        sb.append("; isMimeTypeSerializedObject: ");
        sb.append(df.isMimeTypeSerializedObject());
        sb.append("; isRepresentationClassInputStream: ");
        sb.append(df.isRepresentationClassInputStream());
        sb.append("; isRepresentationClassSerializable: ");
        sb.append(df.isRepresentationClassSerializable());
        sb.append("; isRepresentationClassRemote: ");
        sb.append(df.isRepresentationClassRemote());
        sb.append("; isFlavorSerializedObjectType: ");
        sb.append(df.isFlavorSerializedObjectType());
        sb.append("; isFlavorRemoteObjectType: ");
        sb.append(df.isFlavorRemoteObjectType());
        sb.append("; isFlavorJavaFileListType: ");
        sb.append(df.isFlavorJavaFileListType());
        return sb.toString();
    }

    /**
     * Template for the widest result of toHex: the prefix 0x plus eight hex digits, ten characters
     * in all.
     */
    private static final String HEX_ZEROS = "0x00000000";

    /**
     * Return the hex representation of a value, 
     * zero-padded to 4 bytes.
     */
    public static String toHex(int i) {
        // Pads by taking as many leading characters of HEX_ZEROS as the hex text is short of ten.
        // For example, 255 gives FF, so the prefix is 0x000000 and the result is 0x000000FF; a
        // negative int already has eight digits and gets only 0x.
        String str = Integer.toHexString(i).toUpperCase();
        return HEX_ZEROS.substring(0, 10 - str.length()) + str;
    }

    /**
     * Uses the padded upper-case form from toHex, unlike getObjectInstanceName, which prints plain
     * lower-case hex.
     */
    public static String toStringObject(Object o) {
        return '@' + toHex(o.hashCode());
    }

    public static String toStringIndent(int numTabs) {
        return TABS.substring(0, numTabs);
    }

    private static char[] repeatChars(char chr, int numChars) {
        char[] arr = new char[numChars];
        Arrays.fill(arr, chr);
        return arr;
    }

    /**
     * Print object name and hashcode.
     * 
     * @param numSegments number of name segments to get
     * @param withHash
     */
    public static String getObjectInstanceName(
            Object o,
            int numSegments,
            boolean withHash) {
        // A null object yields the text null rather than an exception.
        if (null == o) {
            return "null";
        }

        // numSegments is the number of trailing dot-separated parts of the class name to keep;
        // shortenClassName does the cutting.
        String str = shortenClassName(o.getClass().getName(), numSegments);
        if (true == withHash) {
            return str + '@' + Integer.toHexString(o.hashCode());
        } else {
            return str;
        }
    }

    /**
     * Keeps only the simple class name.
     */
    public static String getObjectInstanceName(Object o, boolean withHash) {
        return getObjectInstanceName(o, 1, withHash);
    }

    public static String getObjectInstanceName(Object o) {
        return getObjectInstanceName(o, 1, true);
    }

    public static String shortenClassName(String clsName, int numSegments) {
        if (null == clsName) {
            return "null";
        }
        String currentClsName = clsName;
        int index = -1;
        // Each pass cuts the working copy back to its last dot. The copy is always a prefix of
        // clsName, so index also marks that dot in the full name. Example: a.b.C gives C with 1
        // segment and b.C with 2. With 3 segments the third pass finds no dot and index becomes
        // -1, so the whole name is returned; numSegments 0 also returns the whole name.
        for (int i = 0; i < numSegments; i++) {
            index = currentClsName.lastIndexOf('.');
            // Stops when there is no dot or only a leading dot, which leaves index at -1 or 0.
            if (index <= 0 || index >= currentClsName.length()) {
                break;
            }
            currentClsName = currentClsName.substring(0, index);
        }

        String name;
        // With no dot found, or a dot at the very end, the full name is kept.
        if (index < 0 || index >= clsName.length() - 1) {
            name = clsName;
        } else {
            name = clsName.substring(index + 1);
        }
        return name;
    }

    /**
     * Shorten a class name String.
     * 
     * @param clsName
     * @return shortened name
     */
    public static String shortenClassName(String clsName) {
        return shortenClassName(clsName, 1);
    }

    /**
     * Never thrown; an instance is created only so that its constructor records the current stack.
     */
    public static class StackProbe extends Exception {
        // nothing
    }

    /**
     * Frame 0 of the returned trace is this method, frame 1 is stackTraceText, and frame 2 is the
     * public getter that called it.
     */
    private static StackTraceElement[] captureStackTrace() {
        return (new StackProbe()).getStackTrace();
    }

    /* 
     * Print part of a stack trace, where:
     * - offset is the index of the first element to print
     * - maxNumElements limits the number of printed elements
     */
    private static void printStackTrace(
            StackTraceElement[] st,
            PrintWriter writer,
            int offset,
            int maxNumElements,
            boolean shortened,
            boolean showRemains) {
        // Prints from offset up to offset plus maxNumElements, clipped at the end of the trace; i
        // keeps its final value for the remains count below.
        int i;
        for (i = offset; i < st.length
                && i < offset + maxNumElements; i++) {
            // The shortened form writes every frame as simple-class.method followed by a comma and
            // space on one line, the last frame included.
            if (shortened) {
                writer.print(shortenClassName(st[i].getClassName()));
                writer.print('.');
                writer.print(st[i].getMethodName());
                writer.print(", ");
            } else {
                writer.print("\tat " + st[i]);
                // no line break after the last printed element
                if (i < st.length - 1 && i < offset + maxNumElements - 1) {
                    writer.println();
                }
            }
        }
        // Reports the frames left unprinted. For example, a 10-frame trace with offset 3 and limit
        // 4 prints frames 3 to 6 and reports 3 remaining.
        if (i < st.length && true == showRemains) {
            writer.println();
            writer.print("\t ... remains: ");
            writer.print(st.length - i);
            writer.print(" elements.");
        }
    }

    private static String stackTraceText(
            int offset,
            int maxNumElements,
            boolean shortened,
            boolean showRemains) {
        // The fixed extra 2 skips the frames of this method and of captureStackTrace. Together
        // with the offset 1 passed by the public getters, the first printed frame is the code that
        // called getStackTrace or getStackTraceSimple.
        StackTraceElement[] st = captureStackTrace();
        // The capacity is only a size hint of about 120 characters per frame.
        StringWriter sw = new StringWriter(st.length * 120);
        PrintWriter writer = new PrintWriter(sw);
        // increase offset to NOT see this method
        printStackTrace(
                st,
                writer,
                offset + 2,
                maxNumElements,
                shortened,
                showRemains);
        return sw.toString();
    }

    /** Print stack trace for caller. */
    public static String getStackTrace(int maxNumElements) {
        // Full frames, one per line, followed by a count of any frames beyond maxNumElements.
        return stackTraceText(1, maxNumElements, false, true);
    }

    /** Print <b>shortened</b> stack trace for caller. */
    public static String getStackTraceSimple(int maxNumElements) {
        // Single-line form, without the remains note.
        return stackTraceText(1, maxNumElements, true, false);
    }

    /**
     * Every line built through this helper, titles included, ends with the line separator.
     */
    public static void addLine(StringBuffer sb, String text, int numTabs) {
        sb.append(toStringIndent(numTabs));
        sb.append(text);
        sb.append(lineSeparator);
    }

    /**
     * Elements are joined with a comma and space, with none after the last; an empty iterator
     * gives an empty string.
     */
    public static String toCSV(Iterator it) {
        StringBuffer sb = new StringBuffer();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    /**
     * The title is at numTabs and each entry one tab deeper as key=value, in the order of the
     * map's entry set. Entries are separated by line breaks, with none after the last.
     */
    public static String toString(
            String title,
            Map m,
            int numTabs) {
        Set set = m.entrySet();
        StringBuffer sb = new StringBuffer();
        if (null != title) {
            addLine(sb, title, numTabs);
        }
        Iterator it = set.iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            sb.append(toStringIndent(numTabs + 1));
            sb.append(entry.getKey());
            sb.append('=');
            sb.append(entry.getValue());
            if (it.hasNext()) {
                sb.append(lineSeparator);
            }
        }
        return sb.toString();
    }

    /**
     * A null collection returns the title followed by null, without a line break.
     */
    public static String toString(
            String title,
            Collection c,
            int numTabs) {
        if (null != c) {
            return Dbg.toString(title, c.iterator(), numTabs);
        } else {
            return title + "null";
        }
    }

    /**
     * Unlike the Map overload, entries stay at the title's indent and are numbered from 0. count
     * advances only when another element follows, so the printed numbers 0, 1, 2 stay in step with
     * the elements.
     */
    public static String toString(
            String title,
            Iterator it,
            int numTabs) {
        int count = 0;
        StringBuffer sb = new StringBuffer();
        if (null != title) {
            addLine(sb, title, numTabs);
        }
        while (it.hasNext()) {
            sb.append(toStringIndent(numTabs));
            sb.append(count);
            sb.append('=');
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(lineSeparator);
                count++;
            }
        }

        return sb.toString();
    }

    /**
     * A title raises the entries' indent by one tab, and a null array yields a single line of the
     * title followed by null. Each entry is written as index=value with its own trailing
     * separator.
     */
    private static void addEntries(
            StringBuffer sb,
            String title,
            Object[] array,
            int numTabs) {
        if (null != array) {
            if (null != title) {
                addLine(sb, title, numTabs);
                numTabs++;
            }
            for (int i = 0; i < array.length; i++) {
                addLine(sb, i + "=" + array[i], numTabs);
            }
        } else {
            addLine(sb, title + "null", numTabs);
        }

    }

    public static String toString(
            String title,
            Object[] array,
            int numTabs) {
        StringBuffer sb = new StringBuffer();
        addEntries(sb, title, array, numTabs);
        return sb.toString();
    }

    /**
     * Each element line has the form elem=n; value=v at the title's indent and ends with a
     * separator, so the result ends with one too.
     */
    public static String toString(
            String title,
            Enumeration enu,
            int numTabs) {
        StringBuffer sb = new StringBuffer();
        addLine(sb, title, numTabs);
        int count = 0;
        while (enu.hasMoreElements()) {
            sb.append(toStringIndent(numTabs));
            sb.append("elem=");
            sb.append(count);
            sb.append("; value=");
            sb.append(enu.nextElement());
            sb.append(lineSeparator);
            count++;
        }

        return sb.toString();
    }

    /**
     * Shows the declared constructors, methods and fields of every access level, not only the
     * public ones.
     */
    public static String toString(
            String title,
            Class cls,
            int numTabs) {
        return toString(title, cls, false, true, true, true, numTabs);
    }

    /**
     * The title is written directly before the class name line, with no break between them. Each
     * member group gets a heading with its count one tab past numTabs, and its entries sit one tab
     * further.
     */
    public static String toString(
            String title,
            Class cls,
            boolean publicOnly,
            boolean showConstructors,
            boolean showMethods,
            boolean showFields,
            int numTabs) {
        StringBuffer sb = new StringBuffer();
        if (null != title) {
            sb.append(title);
        }
        addLine(
                sb,
                cls.getName() + " (" + toHex(cls.hashCode()) + ")",
                numTabs);
        // A SecurityException from reflection is logged, and the text gathered up to that point is
        // returned.
        try {
            if (true == showConstructors) {
                Constructor[] ca;
                String title2;
                if (true == publicOnly) {
                    ca = cls.getConstructors();
                    title2 = "Public Constructors ";
                } else {
                    ca = cls.getDeclaredConstructors();
                    title2 = "All Constructors ";
                }
                addEntries(
                        sb,
                        title2 + ca.length,
                        ca,
                        numTabs + 1
                );
            }

            if (true == showMethods) {
                Method[] ma;
                String title2;
                if (true == publicOnly) {
                    ma = cls.getMethods();
                    title2 = "Public Methods ";
                } else {
                    ma = cls.getDeclaredMethods();
                    title2 = "All Methods ";
                }
                addEntries(
                        sb,
                        title2 + ma.length,
                        ma,
                        numTabs + 1
                );
            }

            if (true == showFields) {
                Field[] fa;
                String title2;
                if (true == publicOnly) {
                    fa = cls.getFields();
                    title2 = "Public Fields ";
                } else {
                    fa = cls.getDeclaredFields();
                    title2 = "All Fields ";
                }
                addEntries(
                        sb,
                        title2 + fa.length,
                        fa,
                        numTabs + 1
                );
            }
        } catch (SecurityException e) {
            AudioLogger.traceWarn("Util", e);
        }
        return sb.toString();
    }

    /**
     * Formats as [red,green,blue,alpha]; for example, opaque red gives [255,0,0,255].
     */
    public static final String toString(Color color) {
        return new StringBuffer()
                .append('[').append(color.getRed())
                .append(',').append(color.getGreen())
                .append(',').append(color.getBlue())
                .append(',').append(color.getAlpha())
                .append(']')
                .toString();
    }

    /**
     * With allAncestors true, bindings from parent maps are listed as well. Each key stroke is
     * printed with the action key it maps to, one per line.
     */
    public static String toString(
            String title,
            InputMap map,
            int numTabs,
            boolean allAncestors) {
        KeyStroke[] ks;
        if (true == allAncestors) {
            ks = map.allKeys();
        } else {
            ks = map.keys();
        }
        StringBuffer sb = new StringBuffer(ks.length * 30);
        if (null != title) {
            addLine(sb, title, numTabs);
            numTabs++;
        }
        for (int i = 0; i < ks.length; i++) {
            sb.append(toStringIndent(numTabs));
            sb.append(ks[i]);
            sb.append('=');
            sb.append(map.get(ks[i]));
            sb.append(lineSeparator);
        }
        return sb.toString();
    }

}
