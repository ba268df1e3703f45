package qnext.external.services.common.data.send;

import java.util.ArrayList;
import java.util.List;

import qnext.external.services.lib.async.task.result.AsyncResult;

/**
 * A holder whose listener a node and the containers that stand for parts of it share as their
 * sender: it collects every finished node handed to it, where a plain holder keeps the last.
 */
public class DataSendCollector extends SendClassHolder {
	private final List results = new ArrayList();

	protected void collect(AsyncResult result) {
		super.collect(result);
		synchronized (results) {
			results.add(result);
		}
	}

	/**
	 * The finished nodes handed to the listener so far, in order.
	 */
	public List getResults() {
		synchronized (results) {
			return new ArrayList(results);
		}
	}
}
