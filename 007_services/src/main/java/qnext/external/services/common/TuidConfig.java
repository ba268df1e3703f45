package qnext.external.services.common;

import qnext.external.services.common.data.Tuid;

/**
 * Configuration of a service module; its TUID factory gives the node types of the service their
 * ids.
 */
public abstract class TuidConfig {
	public abstract Tuid.TuidFactory getTuidFactory();
}
