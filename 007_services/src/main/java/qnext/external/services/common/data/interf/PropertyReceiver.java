package qnext.external.services.common.data.interf;

import qnext.external.services.common.data.Duid;
import qnext.external.services.lib.async.task.result.AsyncResult;

/**
 * Takes requests for the properties of one data item: setDuid names the item, request sends the
 * properties asked for (or the properties to store) in an AsyncResult.
 */
public interface PropertyReceiver {
	public void setDuid(Duid duid);

	public void request(AsyncResult request);
}
