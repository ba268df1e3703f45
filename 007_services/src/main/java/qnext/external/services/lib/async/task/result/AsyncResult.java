package qnext.external.services.lib.async.task.result;

/**
 * The value an asynchronous operation hands to its receivers.
 */
public class AsyncResult {
	private final Object value;

	public AsyncResult(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public String toString() {
		return "AsyncResult[" + value + "]";
	}
}
