package qnext.client.url;

/**
 * Qnext Client - Exception thrown if error occurs handling a URL
 *
 */
public class QNURLException extends Exception
{
	/**
	 * Internal error message of this exception
	 */
	private String message = "";

	/**
	 * Constructor
	 *
	 * @param m error message
	 */
	public QNURLException(String m) { message = m; }

	/**
	 * Returns exactly the string given to the constructor.
	 */
	public String getMessage() {
		return message;
	}

}
