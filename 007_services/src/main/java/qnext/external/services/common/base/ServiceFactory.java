package qnext.external.services.common.base;

import qnext.services.api.BroadcastNode;
import qnext.services.api.CommonAPI;

/**
 * Makes the client objects of a service for the nodes that connect to it.
 */
public interface ServiceFactory
{
	public KBaseClient newClientObject(CommonAPI api, BroadcastNode node, Object clientData);
}
