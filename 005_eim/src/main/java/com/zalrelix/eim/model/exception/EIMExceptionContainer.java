package com.zalrelix.eim.model.exception;

/**
 * Error of a contact list container. The code tells what failed: 1 user missing, 2 user present,
 * 11 group missing, 12 group present, 21 relation missing, 22 relation present, 23 source of a
 * relation missing, 51 owner missing; a storage routine may report its own codes. The objects
 * the error concerns (uids, names) are kept for the message.
 */
public class EIMExceptionContainer extends EIMException {

    private final int codeError;
    private final Object first;
    private final Object second;

    public EIMExceptionContainer(int codeError, Object first) {
        this(codeError, first, null);
    }

    public EIMExceptionContainer(int codeError, Object first, Object second) {
        super(buildMessage(codeError, first, second));
        this.codeError = codeError;
        this.first = first;
        this.second = second;
    }

    public EIMExceptionContainer(int codeError, String first, Throwable cause) {
        super(buildMessage(codeError, first, null), cause);
        this.codeError = codeError;
        this.first = first;
        this.second = null;
    }

    private static String buildMessage(int codeError, Object first, Object second) {
        return "Container error " + codeError + ": " + first + (null != second ? ", " + second : "");
    }

    public final int getCodeError() {
        return codeError;
    }

    public final Object getFirst() {
        return first;
    }

    public final Object getSecond() {
        return second;
    }
}
