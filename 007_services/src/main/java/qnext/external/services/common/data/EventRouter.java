/*
 * Hands each event's command factory to the inherited route method, keyed by that factory's own
 * filter.
 */
package qnext.external.services.common.data;

import qnext.external.services.lib.command.core.CommandFactory;
import qnext.external.services.lib.command.core.Dispatcher;
import qnext.external.services.lib.command.core.Event;

public class EventRouter extends Dispatcher
{
	public void dispatch(Event event)
	{
		CommandFactory command = event.getCommandFactory();
		route(command.getFilter(), command );
	}
}
