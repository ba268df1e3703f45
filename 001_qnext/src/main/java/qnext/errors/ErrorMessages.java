package qnext.errors;

import java.io.InputStream;
import java.util.Properties;

/**
 * The text shown for each error code of the server layer, read from errors.properties beside
 * this class (one "code=text" line each).
 */
public final class ErrorMessages {

    private static Properties messages = null;

    private ErrorMessages() {
    }

    /**
     * The text for the code, or null for a code without one.
     */
    public static synchronized String getMessage(int code) {
        if (messages == null) {
            messages = new Properties();
            try {
                InputStream in = ErrorMessages.class.getResourceAsStream("errors.properties");
                if (in != null) {
                    try {
                        messages.load(in);
                    } finally {
                        in.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return messages.getProperty(Integer.toString(code));
    }
}
