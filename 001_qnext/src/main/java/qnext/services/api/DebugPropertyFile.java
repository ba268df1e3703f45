package qnext.services.api;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads key/value pairs from <name>.properties in a shared debug folder. If the file is missing or
 * unreadable, no properties are loaded and every lookup returns null.
 */
public final class DebugPropertyFile {
    private static final String delimiters = " \t=";
    private static String propertyDirectory;
    private Map properties = new HashMap();

    static {
        // Use the development property folder when it exists, else <qnext.home>/debug
        AccessController.doPrivileged((PrivilegedAction)new PrivilegedAction(){

            public Void run() {
                String string = "debug";
                try {
                    Object object;
                    String string2 = System.getProperty("qnext.home");
                    if (string2 == null) {
                        object = System.getProperty("user.home", "");
                        string2 = new File((String)object, ".qnext").getPath();
                    }
                    string = new File(string2, "debug").getPath();
                }
                catch (Throwable throwable) {
                }
                // Fallback folder is <qnext.home>/debug, or <user.home>/.qnext/debug when
                // qnext.home is unset. If reading the properties throws, the fallback is a
                // relative "debug".
                String string3 = string;
                String string5;
                try {
                    string5 = System.getProperty("qnext.dev.prop");
                }
                catch (Throwable throwable) {
                    string5 = null;
                }
                if (null == string5) {
                    string5 = "dev/prop";
                }
                // The dev folder (qnext.dev.prop, default relative "dev/prop") is chosen only when
                // it exists on disk.
                try {
                    File file = new File(string5);
                    if (!file.exists()) {
                        string5 = string3;
                    }
                }
                catch (Throwable throwable) {
                    string5 = string3;
                }
                propertyDirectory = string5;
                return null;
            }
        });
    }

    public DebugPropertyFile(final String string) {
        // Privileged, so the file read uses this class's permissions rather than the caller's.
        AccessController.doPrivileged((PrivilegedAction)new PrivilegedAction(){

            public Void run() {
                DebugPropertyFile.this.loadProperties(string);
                return null;
            }
        });
    }

    private void loadProperties(String string) {
        RandomAccessFile randomAccessFile = null;
        try {
            File file;
            // Dots and slashes are stripped, so the name stays one file name inside
            // propertyDirectory: "../a.b" becomes "ab".
            String string2 = string.replaceAll("[.\\\\/]", "");
            file = new File(propertyDirectory, string2 + ".properties");
            randomAccessFile = new RandomAccessFile(file, "r");
            do {
                String string3;
                // RandomAccessFile.readLine maps each byte to one char, so multi-byte text is not
                // decoded.
                if ((string3 = randomAccessFile.readLine()) == null) break;
                int n2 = string3.length();
                if (n2 <= 0 || string3.startsWith("#")) continue;
                int n3 = 0;
                // The key ends at the first space, tab or '='. That one character is dropped and
                // the rest is trimmed: "level=3" gives "level" and "3".
                while (n3 < n2 && delimiters.indexOf(string3.charAt(n3)) < 0) {
                    ++n3;
                }
                // A line with no delimiter is skipped.
                if (n3 < 0 || n3 >= n2) continue;
                String string4 = string3.substring(0, n3);
                String string5 = string3.substring(n3 + 1);
                string5 = string5.trim();
                // A repeated key keeps the value from its last line.
                this.properties.put(string4, string5);
            } while (true);
        }
        catch (Throwable throwable) {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                }
                catch (Throwable throwable2) {
                }
            }
        }
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
            }
            catch (Throwable throwable) {
            }
        }
    }

    public String getProperty(String string) {
        return (String)this.properties.get(string);
    }

}
