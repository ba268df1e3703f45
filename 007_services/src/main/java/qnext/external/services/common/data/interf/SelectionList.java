package qnext.external.services.common.data.interf;

import qnext.external.services.common.data.Duid;
import qnext.external.services.lib.async.task.result.AsyncResult;

/**
 * Takes requests for the children of one data item: setDuid names the item, request sends the
 * names of the properties wanted of each child in an AsyncResult.
 */
public interface SelectionList {
	public void setDuid(Duid duid);

	public void request(AsyncResult request);
}
