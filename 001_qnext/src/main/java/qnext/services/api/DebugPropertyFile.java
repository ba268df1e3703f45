/*
 * Loads a flat key/value file of debug settings named by the caller and answers lookups from it. A
 * static initializer picks one directory, shared by all instances, when the class loads. Each
 * constructor then reads <directory>/<name>.properties once, inside a privileged block, into a
 * per-instance map that getProperty reads. Nothing reloads the file, so edits made after
 * construction are not seen.
 */
package qnext.services.api;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

public final class DebugPropertyFile {
    /**
     * Any of these characters ends a key: space, tab or '='.
     */
    private static final String delimiters = " \t=";
    private static String propertyDirectory;
    private Map properties = new HashMap();

    static {
        // Use the development property folder when it exists, else <qnext.home>/debug
        AccessController.doPrivileged((PrivilegedAction)new PrivilegedAction(){

            public Void run() {
                // Stays the relative path "debug" if reading the home properties below throws.
                String debugDirectory = "debug";
                try {
                    Object userHome;
                    String qnextHome = System.getProperty("qnext.home");
                    // With no qnext.home, the home is the .qnext folder under user.home.
                    if (qnextHome == null) {
                        userHome = System.getProperty("user.home", "");
                        qnextHome = new File((String)userHome, ".qnext").getPath();
                    }
                    debugDirectory = new File(qnextHome, "debug").getPath();
                }
                catch (Throwable throwable) {
                }
                String fallbackDirectory = debugDirectory;
                String directory;
                try {
                    directory = System.getProperty("qnext.dev.prop");
                }
                catch (Throwable throwable) {
                    directory = null;
                }
                // With no override property, the development folder is "dev/prop", relative to the
                // working directory.
                if (null == directory) {
                    directory = "dev/prop";
                }
                try {
                    File file = new File(directory);
                    // The development folder is used only if it exists; otherwise, or on any
                    // error, the debug folder is used.
                    if (!file.exists()) {
                        directory = fallbackDirectory;
                    }
                }
                catch (Throwable throwable) {
                    directory = fallbackDirectory;
                }
                propertyDirectory = directory;
                return null;
            }
        });
    }

    /**
     * Loading runs privileged, so the file read uses this class's permissions rather than the
     * caller's. A missing or unreadable file leaves the map empty or partly filled and does not
     * throw.
     */
    public DebugPropertyFile(final String name) {
        AccessController.doPrivileged((PrivilegedAction)new PrivilegedAction(){

            public Void run() {
                DebugPropertyFile.this.loadProperties(name);
                return null;
            }
        });
    }

    private void loadProperties(String name) {
        RandomAccessFile randomAccessFile = null;
        try {
            File file;
            // Dots, slashes and backslashes are removed so the name stays one file name inside the
            // folder: "a.b/c" reads "abc.properties".
            String fileName = name.replaceAll("[.\\\\/]", "");
            file = new File(propertyDirectory, fileName + ".properties");
            // readLine turns each byte into one char, so only single-byte text reads as written.
            randomAccessFile = new RandomAccessFile(file, "r");
            do {
                String line;
                if ((line = randomAccessFile.readLine()) == null) break;
                int length = line.length();
                // Blank lines and lines that start with '#' are skipped.
                if (length <= 0 || line.startsWith("#")) continue;
                int keyEnd = 0;
                // keyEnd stops at the first delimiter; for "port=80" it is 4.
                while (keyEnd < length && delimiters.indexOf(line.charAt(keyEnd)) < 0) {
                    ++keyEnd;
                }
                // A line with no delimiter has no value and is skipped.
                if (keyEnd < 0 || keyEnd >= length) continue;
                String key = line.substring(0, keyEnd);
                // The value is everything after that one delimiter, trimmed: "port=80" stores port
                // as "80". A later line with the same key replaces the earlier value.
                String value = line.substring(keyEnd + 1);
                value = value.trim();
                this.properties.put(key, value);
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

    /**
     * Null when the key is absent or the file could not be read.
     */
    public String getProperty(String key) {
        return (String)this.properties.get(key);
    }

}
